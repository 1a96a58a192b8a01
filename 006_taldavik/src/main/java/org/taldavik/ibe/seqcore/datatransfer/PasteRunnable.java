/*
 * Runs on the SequenceTransfer processor to hand one sequence to the paste target's pasteSequence.
 * When that succeeds and mode is 6, it checks that the source element still belongs to its source
 * and then posts a PasteTask on the same processor to remove it. An IOException from pasting shows
 * a status message, is logged, and skips removal.
 */
package org.taldavik.ibe.seqcore.datatransfer;

import java.io.IOException;
import java.util.logging.Level;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.openide.util.NbBundle;

/**A Runnable passed to the SequenceTransfer Request Processor
 * via <CODE>post</CODE>.
 */
final class PasteRunnable implements Runnable {

    private boolean pasteFailed;

    private Sequence sequence = null;

    private int mode;

    final SeqElement element;

    private SeqPasteType owner = null;

    PasteRunnable(SeqPasteType owner, Sequence sequence, int mode,
                  SeqElement element) {
        this.owner = owner;
        this.sequence = sequence;
        this.mode = mode;
        this.element = element;
        this.pasteFailed = false;
    }

    public final void run() {
        try {
            // pasteFailed becomes true when the target returns false, and the mode 6 removal is
            // then skipped.
            pasteFailed = ( ! owner.pasting.pasteSequence(sequence));
        } catch (IOException iOException) {
            Dialogs.notifyStatus(NbBundle.getMessage(SeqPasteType.class, "ERR_seqpasting"));
            SeqPasteType.logger.log(Level.INFO, "Error during pasting of sequence",
                    iOException);
            return;
        }
        if(!pasteFailed && mode == 6) {
            if (element == null) {
                return;
            }
            SrcElement source = element.getSource();
            if (source != null) {
                boolean containsElement = false;                
                // Identity comparison: the element must still be among its source's elements,
                // otherwise it may have been deleted meanwhile.
                for (Element seqElement: source.getAllElements()) {
                    if (seqElement == element) {
                        containsElement = true;
                    }
                }             
                if (!containsElement) {
                    return; /* May have been deleted */
                }
                /* Once the paste action is over, time to remove the element */
                PasteTask cleanup = new PasteTask(this);
                // The processor has throughput 1, so the removal is queued behind this paste
                // rather than run in it.
                SequenceTransfer.getProcessor().post(cleanup);
            }
        }
    }
}
