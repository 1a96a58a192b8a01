package org.mellavio.modules.biocore.actions;

import org.openide.util.HelpCtx;
import org.valnetra.modules.corelite.contextmenus.Context2Action;

/**
 * Context submenu of the sequence analyses; its icon is drawn and it supplies no help context.
 */
public class SequenceAnalysisContextAction extends Context2Action {

    @Override
    protected boolean isIconDrawn() {
        return true;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }
}
