/*
 * Removes a pasted source element as a follow-up job posted by PasteRunnable, wrapping
 * removeSeqElement in SrcEditSupport.invokeAtomicAsUser on that element. An IOException from the
 * atomic edit shows a status message and is logged at INFO, and the element may stay in place.
 */
package org.taldavik.ibe.seqcore.datatransfer;

import java.io.IOException;
import java.util.logging.Level;

import org.mellavio.modules.seqformat.source.SrcEditSupport;
import org.mellavio.modules.seqformat.source.SrcException;
import org.taldavik.ibe.taldavik.dialogs.Dialogs;
import org.openide.util.NbBundle;

final class PasteTask implements Runnable {

    final PasteRunnable pasteTask;

    PasteTask(PasteRunnable r) {
        this.pasteTask = r;
    }

    public final void run() {
        try {
            SrcEditSupport.invokeAtomicAsUser(pasteTask.element,
                    new SrcEditSupport.ExceptionalRunnable() {

                        public final void run() throws SrcException {
                            // getSource() is read again here; PasteRunnable only checked that it
                            // was non-null before posting.
                            pasteTask.element.getSource().
                                    removeSeqElement(pasteTask.element);
                        }
                    });
        } catch (IOException iOException) {
            /* An exception here means that the element may not have
             * been removed as required.
             */
            Dialogs.notifyStatus(NbBundle.getMessage(SeqPasteType.class,
                    "ERR_seqremove"));
            SeqPasteType.logger.log(Level.INFO, "Cannot remove sequence",
                    iOException);
        }
    }
}
