/*
 * Input that is not exactly one SelectionSequence gives a beep, and a parent that is not
 * Originable is left alone. Otherwise the parent gets its new origin inside one atomic edit run
 * through SeqEditSupport. An IOException from that edit is logged at INFO with the sequence name
 * and answered with a beep.
 */
package org.taldavik.modules.seqviewer.actions;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.actions.SeqNucleicAction;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqviewer.ViewerCookie;
import org.taldavik.modules.seqformat.source.SeqEditSupport;
import org.taldavik.modules.seqviewer.SequenceViewerSupport;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Sets the origin of a single selected sequence to the start of its selection.
 */
public class SetOriginAction
extends SeqNucleicAction {
    private static final Logger logger =
            Logger.getLogger(SetOriginAction.class.getName());
    public String getName() {
        return NbBundle.getMessage(SetOriginAction.class, "LBL_setorigin");
    }
    public org.openide.util.HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    protected int mode() {
        return 7;
    }
    protected int getMinLength() {
        return 0;
    }
    protected int getMaxLength() {
        return 1;
    }
    protected void performSeqAction(final org.openide.nodes.Node node,
            Sequence[] seqs, boolean reversed) {
        // Null, empty and multi-sequence input are all rejected here with a beep.
        if(seqs == null || seqs.length <= 0 || seqs.length > 1) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        final Sequence seq = seqs[0];
        if(!(seq instanceof SelectionSequence)) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        final RichSequence richSequence =
                (RichSequence) ((SelectionSequence) seq).getParent();
        final RichLocation location =
           (RichLocation) ((SelectionSequence) seq).getSelectionLocation();
        // The viewer support may be absent; the runnable then skips the caret reset and still sets
        // the origin.
        final SequenceViewerSupport support = (SequenceViewerSupport) node
                   .getLookup().lookup(ViewerCookie.class);

        if(!(richSequence instanceof Originable)) { return; }
        final Originable originable = (Originable) richSequence;
        SeqEditSupport.BioExceptionalRunnable runnable = new SeqEditSupport.BioExceptionalRunnable() {
            public final void run() {
                // Checked inside the atomic edit so the length is read as it stands when the edit
                // runs; a selection starting past the end leaves the sequence unchanged.
                if (location.getMin() > richSequence.length()) { return; }
                if(support != null) {
                    ViewerDocument viewerDocument = (ViewerDocument)
                            support.getDocument();
                    // Called before setOrigin so the request to reset the caret is in place when
                    // that edit happens.
                    viewerDocument.resetCaretAfterNextEdit(2);
                }
                originable.setOrigin(location.getMin());
            }
        };
        try {
            SeqEditSupport.invokeAtomicOnSequence(richSequence, runnable);
        } catch (IOException ex) {
            logger.log(Level.INFO, seq.getName(), ex);
            Toolkit.getDefaultToolkit().beep();
        }
    }

}
