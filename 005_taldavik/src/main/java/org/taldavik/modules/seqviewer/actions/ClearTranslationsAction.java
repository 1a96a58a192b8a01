/*
 * Clears translation marks from the sequence shown in the first sequence viewer of the global
 * action context. actionPerformed finds the viewer's ViewerDocument and sequence, and stops
 * quietly when either is missing. It then posts Translatable.Tools.clearTranslation to the default
 * RequestProcessor, so the clearing runs off the invoking thread.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/**
 * Removes translation marks from a sequence.
 *
 * @see Translatable
 */
public class ClearTranslationsAction extends SystemAction {

    /**
     * localized name
     */
    @Override
    public String getName() {
        return NbBundle.getMessage(ClearTranslationsAction.class, "LBL_cleartranslation");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled; whether a viewer and sequence exist is checked only when the action
        // runs.
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SequenceViewerSupport viewer = null;

        // get the viewer
        Lookup ctx = Utilities.actionsGlobalContext();
        Collection viewers = (Collection) ctx.lookupAll(ViewerCookie.class);
        if (viewers.isEmpty()) {
            return;
        }
        Iterator it = viewers.iterator();
        // Only the first viewer is used, and the cast throws ClassCastException if the cookie is
        // some other ViewerCookie.
        viewer = (SequenceViewerSupport) it.next();
        if (viewer == null) {
            return;
        }
        ViewerDocument vDocument = (ViewerDocument) viewer.getDocument();
        final RichSequence sequence = vDocument.getSequence();
        if (sequence == null) {
            return;
        }

        // run in an extra thread
        Runnable threadRun = new Runnable() {

            public final void run() {
                // The cast assumes the viewer's RichSequence also implements Translatable; if it
                // does not, a ClassCastException is raised on the background thread rather than in
                // actionPerformed.
                Translatable.Tools.clearTranslation((Translatable) sequence);
            }
        };

        RequestProcessor.getDefault().post(threadRun);
    }
}
