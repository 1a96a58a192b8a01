/*
 * Deletes restriction-site features from the parent sequence of a nucleotide selection.
 * performSeqAction takes the first given sequence and, when it is a SelectionSequence, runs one
 * atomic edit on its parent that finds the features passing both a restriction-site filter and a
 * location filter built from the selection, then removes each of them.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.Sequence;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.modules.seqcore.sequences.features.FeatureLocationFilter;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteFeatureFilter;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class RemoveRestrictionAction extends ViewerDNAAction {

    private static final Logger logger = Logger.getLogger(RemoveRestrictionAction.class.getName());

    protected int getMinLength() {
        return 1;
    }

    protected int mode() {
        return 7;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(RemoveRestrictionAction.class, "LBL_removerestriction");
    }

    /**
     * Only seqs[0] is used; an empty array or a non-selection sequence does nothing.
     */
    protected void performSeqAction(Node node, final Sequence[] seqs, boolean isShowing) {
        if (seqs.length == 0) {
            return;
        }

        Sequence seq = seqs[0];
        if (!(seq instanceof SelectionSequence)) {
            return;
        }

        SelectionSequence selSeq = (SelectionSequence) seq;
        final RichSequence richSequence = selSeq.getParent();
        // Captured as final before the edit starts so the runnable can use the selection location.
        final RichLocation selectionLocation = selSeq.getSelectionLocation();

        SeqEditSupport.BioExceptionalRunnable atomic;

        atomic = new SeqEditSupport.BioExceptionalRunnable() {

            public void run() {

                FeatureFilter restFilt;
                restFilt = new FeatureLocationFilter.byMin(selectionLocation);
                FeatureFilter restSiteFilt = new RestrictionSiteFeatureFilter();
                // A feature is removed only when it passes both filters.
                FeatureFilter featFilt = new FeatureFilter.And(restSiteFilt, restFilt);
                FeatureHolder features = richSequence.filter(featFilt);

                // The matches are copied into a set first, so removeFeature never runs while the
                // iterator over the filtered holder is still in use.
                Set<RichFeature> featsToRemoves = new HashSet<RichFeature>();
                Iterator enzs = features.features();
                while (enzs.hasNext()) {
                    RichFeature feature = (RichFeature) enzs.next();
                    featsToRemoves.add(feature);
                }

                // Each removal failure is logged and skipped, so one vetoed feature does not stop
                // the rest.
                for (RichFeature richFeature : featsToRemoves) {
                    try {
                        richSequence.removeFeature(richFeature);
                    } catch (ChangeVetoException ex) {
                        logger.log(Level.INFO, "", ex);
                    } catch (BioException ex) {
                        logger.log(Level.INFO, "", ex);
                    }
                }
            }
        };

        try {
            // An IOException from the atomic edit is logged with the sequence name and beeps.
            SeqEditSupport.invokeAtomicOnSequence(richSequence, atomic);
        } catch (IOException ex) {
            logger.log(Level.INFO, richSequence.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }

    }
}
