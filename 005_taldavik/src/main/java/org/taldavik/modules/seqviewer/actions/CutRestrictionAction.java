/*
 * Context action that moves the caret of the last focused sequence editor to the cut position of a
 * selected restriction-site feature. enable accepts exactly one node whose RichFeatureCookie gives
 * a feature from which FeatureUtilities can extract a RestrictionEnzyme. performAction repeats
 * those checks under the ViewerDocument read lock. It computes the cut position from the feature
 * location and the enzyme's downstream cut, and when that position lies inside the parent sequence
 * it schedules the caret move on the event thread.
 */
package org.taldavik.modules.seqviewer.actions;

import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.netbeans.api.editor.EditorRegistry;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

/**
 * Non-Global Action to show/jump to the cutting site of a RestrictionSiteFeature
 *
 */
public class CutRestrictionAction extends CookieAction {

    static final Logger logger = Logger.getLogger(CutRestrictionAction.class.getName());

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{
                    RichFeatureCookie.class
                };
    }

    @Override
    protected boolean asynchronous() {
        // Runs asynchronously, which is why performAction hands the caret change back to the event
        // thread through SwingUtilities.invokeLater.
        return true;
    }

    @Override
    protected int mode() {
        return 7;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return RestrictionLabels.getCutRestrictionLabel();
    }

    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/restrict.gif";
    }

    @Override
    protected boolean enable(Node[] nodes) {
        // With only one node allowed, count below can only be zero or one, so the action is
        // enabled only when that node's feature carries an enzyme.
        if (nodes.length != 1) {
            return false;
        }

        // super.enable first applies the CookieAction mode and cookie-class checks; the enzyme
        // check runs only when they pass.
        boolean ret = super.enable(nodes);
        int count = 0;
        if (ret) {
            for (int i = 0; i < nodes.length; i++) {
                RichFeatureCookie rfCookie =
                        (RichFeatureCookie) nodes[i].getLookup().lookup(RichFeatureCookie.class);
                if (rfCookie == null) {
                    return false;
                }
                RichFeature rFeature = rfCookie.getFeature();

                RestrictionEnzyme restrictionEnzyme =
                        FeatureUtilities.extractREFromFeature(rFeature);
                if (restrictionEnzyme != null) {
                    count++;
                }
            }
        }
        if (count == 1) {
            return true;
        }
        return false;
    }

    @Override
    protected void performAction(Node[] nodes) {
        if (nodes.length != 1) {
            return;
        }

        JTextComponent comp = EditorRegistry.lastFocusedComponent();
        if (comp == null) {
            return;
        }
        Document docu = comp.getDocument();
        if (docu == null || !(docu instanceof ViewerDocument)) {
            return;
        }
        final ViewerDocument viewerDocument = (ViewerDocument) docu;

        try {
            // The read lock is taken before the feature is read and is released in the finally
            // block on every exit, including the early returns.
            viewerDocument.readLock();
            RichFeatureCookie rfCookie =
                    (RichFeatureCookie) nodes[0].getLookup().lookup(RichFeatureCookie.class);
            if (rfCookie == null) {
                return;
            }
            RichFeature rFeature = rfCookie.getFeature();

            RestrictionEnzyme restrictionEnzyme =
                    FeatureUtilities.extractREFromFeature(rFeature);
            if (restrictionEnzyme == null) {
                return;
            }

            RichLocation rLocation = (RichLocation) rFeature.getLocation();
            // On the positive strand, or for a palindromic enzyme, the cut is counted from the
            // feature start: for example, min 100 with downstream cut {1, 5} gives position 101.
            int position = rLocation.getMin() +
                    restrictionEnzyme.getDownstreamCut()[0];
            if (rLocation.getStrand() == RichLocation.Strand.NEGATIVE_STRAND &&
                    (!restrictionEnzyme.isPalindromic())) {
                // A non-palindromic site on the negative strand is measured back from the feature
                // end: max 105 with downstream cut {1, 5} gives 105 - 5 + 1 = 101.
                position = rLocation.getMax() -
                        restrictionEnzyme.getDownstreamCut()[1] +
                        1;
            }

            final int finalPosition = position;
            Sequence richSeq = (Sequence) rFeature.getParent();

            // only move the caret if the cut position lies within the sequence
            if (finalPosition > 0 && finalPosition <= richSeq.length()) {
                final JTextComponent textComponent = comp;
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        // The nucleotide position is mapped to a document offset only when the
                        // runnable runs on the event thread; setDot followed by moveDot on the
                        // same offset leaves the caret at the cut with no selection.
                        int dot = LineUtilities.getNucleotideOffset(viewerDocument, finalPosition);
                        Caret caret = textComponent.getCaret();
                        caret.setDot(dot);
                        caret.moveDot(dot);
                    }
                });
            }
        } finally {
            viewerDocument.readUnlock();
        }
    }
}
