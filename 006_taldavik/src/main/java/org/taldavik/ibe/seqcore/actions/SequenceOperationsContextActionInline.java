/*
 * Context2Action subclass that switches itself to inline mode when constructed, requests its icon
 * be drawn and provides no help context.
 */
package org.taldavik.ibe.seqcore.actions;

import org.openide.util.HelpCtx;
import org.valnetra.modules.corelite.contextmenus.Context2Action;

public class SequenceOperationsContextActionInline extends Context2Action {

    /** Creates new SequenceOperationsContextActionInline object */
    @SuppressWarnings ("LeakingThisInConstructor")    
    public SequenceOperationsContextActionInline () {
        // Set in the constructor, so every instance is inline from the start.
        setInline(true);
    }

    @Override
    protected boolean isIconDrawn () {
        return true;
    }

    public HelpCtx getHelpCtx () {
        return null;
    }
}
