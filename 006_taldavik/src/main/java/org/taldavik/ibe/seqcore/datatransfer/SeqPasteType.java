/*
 * Builds and runs a paste of biojava Sequences into a SeqPasting target. createPasteType inspects
 * a plain or multi Transferable and returns a SeqPasteType only if it carries a sequence element
 * or the sequence flavor. paste then extracts a Sequence from each transferable, and postSequence
 * queues one PasteRunnable per sequence on the SequenceTransfer processor, so paste returns before
 * anything is pasted. Elements fetched with mode 6 carry that mode to PasteRunnable, which removes
 * the source element after a successful paste.
 */
package org.taldavik.ibe.seqcore.datatransfer;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqformat.datatransfer.SeqElementTransfer;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.util.NbBundle;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.MultiTransferObject;
import org.openide.util.datatransfer.PasteType;

/**Object representing paste of a sequence */
public class SeqPasteType extends PasteType {

    final static Logger logger =
            Logger.getLogger(SeqPasteType.class.getName());
    /**
     * Kept whole; for a multi transfer, paste reads the multiFlavor data again instead of reusing
     * what createPasteType saw.
     */
    private final Transferable transferable;
    /**
     * Package-visible so PasteRunnable can call pasteSequence on it from the processor thread.
     */
    final SeqPasting pasting;
    /**
     * True when the deciding item yielded an element via getElement with 7; paste then reads
     * elements, not the sequence flavor, for every item.
     */
    private final boolean fromElement;
    /** Marks the transferable as multiple-transfer. */
    private boolean multiple;

    /** Creates a paste type for given paste target and transferable.
     * @param pasting the target that receives the sequence
     * @param transferable transferred object
     */
    public static PasteType createPasteType(SeqPasting pasting, final Transferable transferable) {
        // For a multi transfer the first matching item decides both flags, and later items are not
        // examined here.
        if (transferable.isDataFlavorSupported(ExTransferable.multiFlavor)) {
            final MultiTransferObject multi;
            try {
                multi = (MultiTransferObject) transferable.getTransferData(ExTransferable.multiFlavor);
            } catch (UnsupportedFlavorException unsupportedFlavorException) {
                // Unreadable multi data means no paste type is offered.
                return null;
            } catch (IOException iOException) {
                return null;
            }
            for (int i = 0; i < multi.getCount(); i++) {
                final Transferable t = multi.getTransferableAt(i);
                // The element lookup is tried before the sequence flavor, so an item offering both
                // is treated as element-sourced.
                if (SeqElementTransfer.getElement(t, 7) != null) {
                    return new SeqPasteType(pasting, transferable, true, true);
                } else if (t.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
                    return new SeqPasteType(pasting, transferable, true, false);
                }
            }
        } else if (SeqElementTransfer.getElement(transferable, 7) != null) {
            return new SeqPasteType(pasting, transferable, false, true);
        } else if (transferable.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
            return new SeqPasteType(pasting, transferable, false, false);
        }
        // Null means nothing pasteable was found, including a multi transfer where no item
        // matched.
        return (PasteType) null;
    }

    /**
     * Private, so instances come only from createPasteType after a pasteable item has been found.
     */
    private SeqPasteType(SeqPasting pasting, final Transferable transferable,
            boolean multiple, boolean fromElement) {
        this.transferable = transferable;
        this.pasting = pasting;
        this.multiple = multiple;
        this.fromElement = fromElement;
    }

    public String getName() {
        // The display name comes from the bundle key LBL_seqpastype.
        return NbBundle.getMessage(SeqPasteType.class,
                "LBL_seqpastype");
    }

    /** Posts a request for the Sequence Drag and Drop processor to paste
     * the sequence in the background.
     */
    private void postSequence(SeqElement element, Sequence sequence, int mode) {
        // A null sequence, as when an element gave neither a RichSeqElement nor a SeqProvider, is
        // dropped without notice.
        if (sequence == null) {
            return;
        }
        PasteRunnable task = new PasteRunnable(this, sequence, mode, element);
        // Only queued here; the paste and any element removal run later on the processor thread.
        SequenceTransfer.getProcessor().post(task);
    }

    public Transferable paste() throws IOException {
        if (multiple) {
            final MultiTransferObject multi;
            try {
                multi = (MultiTransferObject) transferable.getTransferData(ExTransferable.multiFlavor);
            } catch (UnsupportedFlavorException unsupportedFlavorException) {
                logger.log(Level.INFO, "Error retrieving multitransfer data",
                        unsupportedFlavorException);
                return null;
            } catch (IOException iOException) {
                logger.log(Level.INFO, "Error retrieving multitransfer data",
                        iOException);
                return null;
            }
            // Items are posted from last to first, so on the single-thread processor they are
            // pasted in reverse order; for three items, index 2 goes first, then 1, then 0.
            for (int i = multi.getCount() - 1; i >= 0; i--) {
                Sequence sequence = null;
                SeqElement element = null;
                int mode = 1;
                if (fromElement) {
                    final Transferable t = multi.getTransferableAt(i);
                    // getElement with 6 is tried first and sets mode 6, which marks the element
                    // for removal after pasting; otherwise getElement with 1 is used with mode 1.
                    if ((element = SeqElementTransfer.getElement(t, 6)) == null) {
                        element = SeqElementTransfer.getElement(t, 1);
                        mode = 1;
                    } else {
                        mode = 6;
                    }
                    if (element instanceof RichSeqElement) {
                        sequence = ((RichSeqElement) element).getSequence();
                    } else if (element != null) {
                        SeqProvider provider;
                        if ((provider = element.getCookie(SeqProvider.class))
                                != null) {
                            // Only the provider's first sequence is pasted.
                            sequence = provider.getSequences()[0];
                        }
                    }
                } else {
                    final Transferable t = multi.getTransferableAt(i);
                    try {
                        if (t.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
                            sequence = (Sequence) t.getTransferData(SequenceTransfer.seqFlavor);
                        }
                    } catch (IOException iOException) {
                        logger.log(Level.INFO, "Error retrieving transfer data",
                                iOException);
                        // A read failure stops the loop, but items with higher indexes were
                        // already posted and will still paste.
                        return null;
                    } catch (UnsupportedFlavorException unsupportedFlavorException) {
                        logger.log(Level.INFO, "Error retrieving transfer data",
                                unsupportedFlavorException);
                        return null;
                    }
                }
                postSequence(element, sequence, mode);
            }
        } else {
            Sequence sequence;
            sequence = null;
            SeqElement element;
            int mode;
            element = null;
            mode = 1;
            if (fromElement) {
                // The same mode choice as for each multi item: mode 6 when getElement with 6
                // succeeds, otherwise mode 1 with getElement with 1.
                if ((element = SeqElementTransfer.getElement(transferable, 6)) == null) {
                    element = SeqElementTransfer.getElement(transferable, 1);
                    mode = 1;
                } else {
                    mode = 6;
                }

                if (element instanceof RichSeqElement) {
                    sequence = ((RichSeqElement) element).getSequence();
                } else {
                    SeqProvider provider;
                    if ((provider = element.getCookie(SeqProvider.class))
                            != null) {
                        // As in the multi branch, only the first sequence from the provider is
                        // used.
                        sequence = provider.getSequences()[0];
                    }
                }
            } else {
                try {
                    if (transferable.isDataFlavorSupported(SequenceTransfer.seqFlavor)) {
                        sequence = (Sequence) transferable.getTransferData(SequenceTransfer.seqFlavor);
                    }
                } catch (IOException iOException) {
                    logger.log(Level.INFO, "Error retrieving transfer data",
                            iOException);
                    // No sequence is posted when the transfer data cannot be read.
                    return null;
                } catch (UnsupportedFlavorException unsupportedFlavorException) {
                    logger.log(Level.INFO, "Error retrieving transfer data",
                            unsupportedFlavorException);
                    return null;
                }
            }
            postSequence(element, sequence, mode);
        }
        // Returns null on every path, before any queued paste has run.
        return null;
    }

    /** An interface which paste targets must implement in order to
     * receive a pasted sequence.
     */
    public interface SeqPasting {
        /** Paste the desired sequence.
         * @param seq the sequence to be pasted.
         * @return <CODE>true</CODE> if the sequence was pasted
         */
        boolean pasteSequence(Sequence seq) throws IOException;
    }
}
