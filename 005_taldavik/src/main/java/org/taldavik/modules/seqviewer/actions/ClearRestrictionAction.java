/*
 * Removes every restriction-site feature from the sequence of the first sequence viewer found in
 * the global action context. actionPerformed works out the viewer, its ViewerDocument and its
 * RichSequence on the calling thread, and returns quietly when any of them is missing. It then
 * posts a task to the RequestProcessor. That task copies the filtered features into a set and
 * removes them one by one inside SeqEditSupport.invokeAtomicOnSequence on that sequence.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteFeatureFilter;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/**
 * Action to clear restriction site features from the active sequence.
 *
 */
public class ClearRestrictionAction extends SystemAction {

    /**
     * Shared logger: vetoed or failed removals and I/O failures from the edit are logged at INFO
     * instead of being shown to the user.
     */
    static final Logger logger = Logger.getLogger(ClearRestrictionAction.class.getName());

    /**
     * Default constr.
     *
     *
     */
    public ClearRestrictionAction() {
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(ClearRestrictionAction.class, "LBL_clearrestriction");
    }

    public void actionPerformed(ActionEvent e) {
        SequenceViewerSupport viewer = null;

        // get the viewer
        Lookup ctx = Utilities.actionsGlobalContext();
        // Only the first ViewerCookie in the context is used, and the cast assumes it is a
        // SequenceViewerSupport; any other cookie type throws ClassCastException.
        Collection viewers = (Collection) ctx.lookupAll(ViewerCookie.class);
        if (viewers.isEmpty()) {
            return;
        }
        Iterator it = viewers.iterator();
        viewer = (SequenceViewerSupport) it.next();
        if (viewer == null) {
            return;
        }
        ViewerDocument vDocument = (ViewerDocument) viewer.getDocument();

        // The sequence is captured as final on the invoking thread, so the background task works
        // on the sequence that was active when the action fired, even if focus moves later.
        final RichSequence rSequence = vDocument.getSequence();
        if (rSequence == null) {
            return;
        }

        // run the clear action in a thread
        Runnable threadRun = new Runnable() {

            public final void run() {
                SeqEditSupport.BioExceptionalRunnable r = new SeqEditSupport.BioExceptionalRunnable() {

                    public final void run() {
                        // get all restriction site features in the sequence
                        RestrictionSiteFeatureFilter restFilter = new RestrictionSiteFeatureFilter();
                        // The filter returns a FeatureHolder that holds only the restriction-site
                        // features; the loop below copies them out before any removal starts.
                        FeatureHolder restFhr = rSequence.filter(restFilter);

                        // get a list of all features <- Features will get changed 
                        // automatically if we do not make a copy.
                        Set<RichFeature> rFeatures = new HashSet<RichFeature>();
                        for (Iterator itr = restFhr.features(); itr.hasNext();) {
                            rFeatures.add((RichFeature) itr.next());
                        }

                        // remove all restriction site features
                        for (RichFeature remover : rFeatures) {
                            // A veto or BioException on one feature is logged and the loop goes
                            // on, so the other restriction sites are still removed.
                            try {
                                rSequence.removeFeature(remover);
                            } catch (ChangeVetoException cve) {
                                logger.log(Level.INFO, "", cve);
                            } catch (BioException be) {
                                logger.log(Level.INFO, "", be);
                            }
                        }

                    }
                };
                try {
                    // An IOException from the wrapped edit is logged under the sequence name and
                    // signalled only by a system beep; no dialog is shown.
                    SeqEditSupport.invokeAtomicOnSequence(rSequence, r);
                } catch (IOException ioe) {
                    // warn the user
                    logger.log(Level.INFO, rSequence.getName(), ioe);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        };

        // Posting to the default RequestProcessor keeps the removal off the calling thread, so
        // actionPerformed returns before any feature is removed.
        RequestProcessor.getDefault().post(threadRun);

    }
}
