/*
 * Context2Action subclass that asks for its icon to be drawn and provides no help context.
 */
package org.taldavik.ibe.seqcore.actions;

import org.openide.util.HelpCtx;
import org.valnetra.modules.corelite.contextmenus.Context2Action;

public class ImportSequenceContextAction extends Context2Action {

    @Override
    protected boolean isIconDrawn () {
        return true;
    }

    public HelpCtx getHelpCtx () {
        return null;
    }
}
