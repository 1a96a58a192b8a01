/*
 * Context2Action subclass that turns icon drawing off and provides no help context.
 */
package org.taldavik.ibe.seqcore.actions;

import org.openide.util.HelpCtx;
import org.valnetra.modules.corelite.contextmenus.Context2Action;

public class SeqTypeSetterAction extends Context2Action {

    @Override
    protected boolean isIconDrawn () {
        return false;
    }

    public HelpCtx getHelpCtx () {
        return null;
    }
}
