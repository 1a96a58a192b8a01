/*
 * Context2Action subclass set inline with an inline count limit of 1, no drawn icon and no help
 * context.
 */
package org.taldavik.ibe.seqcore.datatransfer;

import org.openide.util.HelpCtx;
import org.valnetra.modules.corelite.contextmenus.Context2Action;

public class SequencePasteContextActionInline extends Context2Action {

    public SequencePasteContextActionInline () {
        setInline(true);
        setInlineCountMax(1);
    }

    protected boolean isIconDrawn () {
        return false;
    }

    public HelpCtx getHelpCtx () {
        return null;
    }
}
