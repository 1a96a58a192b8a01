/*
 * Action that removes translations from a nucleotide sequence. It resolves the chosen sequence to
 * a base sequence and a location, then passes both to Translatable.Tools.untranslateSequence. Its
 * enablement check is inherited from ViewerDNAAction.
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

public class UntranslateFrameAction extends ViewerDNAAction {

    private static final Logger log = Logger.
        getLogger(UntranslateAllFramesAction.class.getName());

    protected int getMinLength() {
        return 1;
    }

    protected int mode() {
        return 7;
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    public String getName() {
        return NbBundle.getMessage(UntranslateFrameAction.class, "LBL_removetransl");
    }

    @Override
    protected void performSeqAction(Node node, Sequence[] seqs, boolean fromPopup) {
        // Only the first sequence is used. An empty array, or a first element that is not a
        // RichSequence, ends the action with no change.
        if (seqs.length == 0 || !(seqs[0] instanceof RichSequence)) {
            return;
        }
        RichLocation relLoc;
        RichSequence baseSeq = (RichSequence) seqs[0];
        // A selection view is unwrapped, so the untranslation applies to its parent sequence over
        // the selected range.
        if (baseSeq instanceof SelectionSequence) {
            SelectionSequence selSeq = (SelectionSequence) baseSeq;
            baseSeq = selSeq.getParent();
            relLoc = selSeq.getSelectionLocation();
        } else {
            // A plain sequence is covered whole, from position 1 to its length, with rank 0.
            relLoc = new SimpleRichLocation(new SimplePosition(1),
                new SimplePosition(baseSeq.length()),0);
        }
        // A parent that is null or not Translatable is skipped without notice.
        if (baseSeq != null && baseSeq instanceof Translatable) {
            Translatable.Tools.untranslateSequence((Translatable) baseSeq,
                relLoc, null);
        }
    }
}
