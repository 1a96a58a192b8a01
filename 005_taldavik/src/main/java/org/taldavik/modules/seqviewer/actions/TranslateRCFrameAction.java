/*
 * Translates the first given sequence in one frame, computed from the end of the location, through
 * Translatable.Tools.translateSequence. For a SelectionSequence it works on the parent sequence
 * over the selection's location; otherwise it covers the whole sequence. Nothing happens when
 * there is no sequence, when the item is not a RichSequence, or when the resolved sequence is not
 * Translatable.
 */
package org.taldavik.modules.seqviewer.actions;

import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

public class TranslateRCFrameAction extends ViewerDNAAction {

    static private final Logger logger = Logger.getLogger(TranslateRCFrameAction.class.getName());

    protected int getMinLength(){
        return 1;
    }

    protected int mode(){
        return 1 | 2 | 4;
    }

    public HelpCtx getHelpCtx(){
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName(){
        return NbBundle.getMessage(TranslateRCFrameAction.class, "LBL_translatercf");
    }

    @Override
    protected void performSeqAction(Node source, Sequence[] sequences, boolean selectionOnly) {
        if (sequences.length==0)
            return;
        
        Object obj = sequences[0];
        if (obj instanceof RichSequence){
            RichSequence rs = (RichSequence) obj;

            RichLocation rl;
            if (rs instanceof SelectionSequence){
                SelectionSequence selSeq = (SelectionSequence)rs;
                rs = (RichSequence) selSeq.getParent();
                rl = selSeq.getSelectionLocation();
            } else {
                // Positions are 1-based and inclusive: a sequence of length 120 gives the location
                // 1..120.
                rl = new SimpleRichLocation(new SimplePosition(1),
                        new SimplePosition(rs.length()), 0);
            }
            if (rs==null || !(rs instanceof Translatable))
                return;
            Translatable trs = (Translatable)rs;
            // The frame number depends on the location's end, modulo 3, and always falls in 4..6:
            // an end of 120 gives 0+1+3 = 4, 121 gives 5, and 122 gives 6.
            int frames[] = { (rl.getMax()%3)+1+3 };
            Translatable.Tools.translateSequence(trs, rl, frames);
        }
    }
}
