/*
 * Asks Translatable.Tools.translateSequence to translate the first given sequence, passing no
 * explicit frame list. For a SelectionSequence it works on the parent sequence over the
 * selection's location; otherwise it covers the whole sequence. This action also supplies the
 * icon, and the toolbar dropdown uses it as its main action.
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

public class TranslateFrameAction extends ViewerDNAAction {

    static private final Logger logger = Logger.getLogger(TranslateFrameAction.class.getName());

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
        return NbBundle.getMessage(TranslateFrameAction.class, "LBL_translate1xf");
    }

    @Override
    protected String iconResource(){
        return "org/taldavik/modules/seqviewer/resources/translate.gif";
    }

    @Override
    protected void performSeqAction(Node source, Sequence[] sequences, boolean selectionOnly) {
        // Empty input does nothing; any sequences after the first are ignored.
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
            // Stops when the selection has no parent or the resolved sequence is not Translatable.
            if (rs==null || !(rs instanceof Translatable))
                return;
            Translatable trs = (Translatable)rs;
            // Unlike the three- and six-frame actions, this passes null instead of a list of
            // frames, so the choice of frame is left to translateSequence.
            int frames[] = null;
            Translatable.Tools.translateSequence(trs, rl, frames);
        }
    }
}
