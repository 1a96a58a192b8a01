/*
 * Selects the stretch of sequence between the cut sites of two restriction-enzyme features. The
 * action is enabled only when exactly two nodes each carry a RichFeatureCookie whose feature
 * yields an enzyme. Performing it reads both features under the viewer document's read lock and
 * turns each into a cut position. If both positions lie within the sequence, it queues a caret
 * move on the Swing event thread that spans the two positions in the last focused editor.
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
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.netbeans.api.editor.EditorRegistry;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public class SelectRestrictionAction extends CookieAction {
    private static final Logger logger = 
        Logger.getLogger(SelectRestrictionAction.class.getName());
    protected Class<?>[] cookieClasses() {
        return new Class[] {
          RichFeatureCookie.class,
        };
    }
    /**
     * Returning true lets CookieAction run performAction off the event thread, which is why the
     * caret change later goes through invokeLater.
     */
    protected boolean asynchronous() {
      return true;
    }
    protected int mode() { return 7; }
    public org.openide.util.HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    public String getName() {
        return RestrictionLabels.getSelectRestrictionLabel();
    }
    protected String iconResource() {
        return "org/taldavik/modules/seqcore/resources/restrictioncut.gif";
    }
    @Override
    protected boolean enable(org.openide.nodes.Node[] nodes) {
        if(nodes.length != 2) { return false; }
        boolean ok = super.enable(nodes);
        // Counts nodes whose feature yields an enzyme. A node lacking the cookie disables the
        // action at once, and the action is enabled only if both nodes count.
        int count = 0;
        if(ok) {
            for(int i=0; i<nodes.length; i++) {
                RichFeatureCookie richFC = (RichFeatureCookie)
                nodes[i].getLookup().lookup(RichFeatureCookie.class);
                if (richFC == null) {
                    return false;
                }
                RichFeature rf = richFC.getFeature();
                RestrictionEnzyme restrictionEnzyme =
                        FeatureUtilities.extractREFromFeature(rf);
                if (restrictionEnzyme != null) {
                  count++;
                }
            }
        }
        if(count ==2) { return true; } else { return false; }
    }
    @Override
    protected void performAction(org.openide.nodes.Node[] nodes) {
      if(nodes.length != 2) { return ; }
        JTextComponent textComponent =
                EditorRegistry.lastFocusedComponent();
        if (textComponent == null) {
            return;
        }
        Document doc = textComponent.getDocument();
        // The position conversion below needs a ViewerDocument, so any other document ends the
        // action silently.
        if (doc == null || !(doc instanceof ViewerDocument)) {
            return;
        }
        final ViewerDocument viewerDocument = (ViewerDocument) doc;
        try {
            viewerDocument.readLock();
            RichFeatureCookie richFC = (RichFeatureCookie)
            nodes[0].getLookup().lookup(RichFeatureCookie.class);
            if (richFC == null) {
                return;
            }
            RichFeature rf = richFC.getFeature();
            RestrictionEnzyme restrictionEnzyme =
                    FeatureUtilities.extractREFromFeature(rf);
            if (restrictionEnzyme != null) {
                // A cut position is the first downstream cut value added to the feature's lowest
                // location; for example, a feature starting at 100 with a downstream cut of 5
                // gives 105.
                int[] topCut = restrictionEnzyme.getDownstreamCut();
                int location =  rf.getLocation().getMin();
                int from = topCut[0] + location;
                RichFeatureCookie richFC1 = (RichFeatureCookie)nodes[1]
                       .getLookup().lookup(RichFeatureCookie.class);
                if (richFC1 == null) {
                    return;
                }
                RichFeature rf1 = richFC1.getFeature();
                RestrictionEnzyme restrictionEnzyme1 =
                    FeatureUtilities.extractREFromFeature(rf1);
                if (restrictionEnzyme1 != null) {
                    int[] topCut1 = restrictionEnzyme1.getDownstreamCut();
                    int location1 =  rf1.getLocation().getMin();
                    int to = topCut1[0] + location1;
                    final Sequence seq = (Sequence) rf1.getParent();
                    // Ordering the two cuts makes node order irrelevant: cuts at 303 and 105
                    // become xMin 105 and xMax 303. The selection is made only when xMin is above
                    // 0 and xMax does not exceed the length of the second feature's parent
                    // sequence.
                    final int xMin = Math.min(from, to);
                    final int xMax = Math.max(from, to);
                    if ((xMin > 0) && (xMax <= seq.length())) {
                      SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            int min =
                                    LineUtilities.getNucleotideOffset(
                                    viewerDocument,
                                    xMin);
                            int max =
                                    LineUtilities.getNucleotideOffset(
                                    viewerDocument,
                                    xMax);
                            // Setting the dot at the end and then moving it to the start selects
                            // the range and leaves the caret at the lower offset.
                            Caret caret = textComponent.getCaret();
                            caret.setDot(max);
                            caret.moveDot(min);
                      }
                      });
                    }
                }
            }
        } finally {
            // Released in finally so every early return above still frees the read lock.
            viewerDocument.readUnlock();
        }
    }

}
