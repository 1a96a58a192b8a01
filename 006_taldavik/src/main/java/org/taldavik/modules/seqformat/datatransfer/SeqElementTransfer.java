package org.taldavik.modules.seqformat.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.biojava.bio.seq.Sequence;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.ErrorManager;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.MultiTransferObject;

/**
 * Transfer for SeqElement for ExTransferable.
 */
public class SeqElementTransfer {

    /** Drag and drop allow none */
    public static final int DND_NONE = DnDConstants.ACTION_NONE;
    /** Drag and drop allow copy */
    public static final int DND_COPY = DnDConstants.ACTION_COPY;
    /** Drag and drop allow move */
    public static final int DND_MOVE = DnDConstants.ACTION_MOVE;
    /** Drag and drop allow copy or move */
    public static final int DND_COPY_OR_MOVE = DnDConstants.ACTION_COPY_OR_MOVE;
    /** Drag and drop allow link */
    public static final int DND_LINK = 0x40000000;
    /**
     * Shares its value with DND_LINK, so a mask cannot tell a link from a reference.
     */
    public static final int DND_REFERENCE = 0x40000000;

    /** Reasonable value for an action when an operation is performed by copy. */
    public static final int CLIPBOARD_COPY = 1;
    /** Reasonable value for an action when an operation is performed by cut. */
    public static final int CLIPBOARD_CUT = 4;

    /** Reasonable value for an action when an operation is performed by copy. */
    public static final int COPY = CLIPBOARD_COPY | DND_COPY;
    /** Reasonable value for an operation. */
    public static final int MOVE = CLIPBOARD_CUT | DND_MOVE;
    /** Reasonable value for an operation. */
    public static final int COPY_OR_MOVE = COPY | MOVE;

    private SeqElementTransfer() {
    }
    /** Mime type format of the flavor; {0} is the operation mask.
     */
    private static final MessageFormat flavorFormat =
            new MessageFormat("application/x-java-seqformat-seqtransfer;class=org.mellavio.modules.seqformat.source.SeqElement;mask={0}");

    /** Creates the flavor for given operation mask. */
    private static java.awt.datatransfer.DataFlavor createFlavor(int operation) {
        try {
            // Loading through the SeqElement class loader lets the representation class be
            // resolved in the module system.
            return new DataFlavor(flavorFormat.format(new Object[]{operation}), null, SeqElement.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // Representation class is SeqElement itself, so failing to find it is treated as a
            // broken setup, not a user error.
            throw new IllegalStateException(ex);
        }
    }

    /** Creates transferable for given SeqElement
     */
    public static ExTransferable.Single createTransferable(final SeqElement element, int operation) {
        return new ExTransferable.Single(createFlavor(operation)) {

            public final Object getData() {
                return element;
            }
        };
    }

    /**
     * Extract action mask from Transferable.
     * @param t the transferable
     * @return the action saved in this flavor or DND_NONE if none is included
     */
    public static int getAction(Transferable t) {
        DataFlavor[] arr = t.getTransferDataFlavors();
        if (arr == null) {
            return DND_NONE;
        } else {
            for (int i = 0; i < arr.length; i++) {
                // Flavors of another MIME type are skipped, so only seq-transfer flavors are read.
                if (!arr[i].getSubType().equals("x-java-seqformat-seqtransfer")
                        || !arr[i].getPrimaryType().equals("application")) {
                    continue;
                }

                try {

                    // The first seq-transfer flavor with a parseable mask wins; a malformed mask
                    // is reported and the search continues.
                    return Integer.valueOf(arr[i].getParameter("mask")).intValue();
                } catch (NumberFormatException ex) {

                    reportError(ex);
                } catch (ClassCastException ex) {

                    reportError(ex);
                }
            }
            return DND_NONE;
        }
    }

    /** Extracts the SeqElement from the specified transferable and given
     * operations.
     *
     * @param t the transferable to work with
     * @param ops a number of operations the transferable should be allowed
     *   to execute in form of expression operation1 | operation2 | ...
     * @return the element described in the transferable or null if none is included
     */
    public static SeqElement getElement(Transferable t, int ops) {
        DataFlavor[] arr = t.getTransferDataFlavors();
        if (arr == null) {
            return null;
        } else {
            for (int i = 0; i < arr.length; i++) {
                if (!arr[i].getSubType().equals("x-java-seqformat-seqtransfer")
                        || !arr[i].getPrimaryType().equals("application")) {
                    continue;
                }

                try {
                    // do the flags from ops intersect the ones
                    // saved within the data flavor ?
                    int mask = Integer.valueOf(arr[i].getParameter("mask")).intValue();
                    // A flavor is used only when its mask shares at least one bit with ops: mask 1
                    // (copy) passes ops 7 but fails ops 6.
                    if ((mask & ops) == 0) {
                        // no, try different flavor

                        continue;
                    }

                    // Data fetched from a flavor is cast directly; a non-SeqElement payload is
                    // reported and the next flavor is tried.
                    return (SeqElement) t.getTransferData(arr[i]);
                } catch (NumberFormatException ex) {

                    reportError(ex);
                } catch (ClassCastException ex) {

                    reportError(ex);
                } catch (UnsupportedFlavorException iormex) {

                    reportError(iormex);
                } catch (IOException ex) {
                }
            }
            return null;
        }
    }

    private static void reportError(Exception ex) {
        ErrorManager em = ErrorManager.getDefault();
        // INFORMATIONAL level logs the exception without showing it to the user.
        em.notify(ErrorManager.INFORMATIONAL, ex);
    }

    /** Test for presence of this flavor in the data flavors
     *  of passed transferable.
     *  @param t Transferable to scan for specified flavor
     *  @return <code>true</code> if the <code>t</code> contains
     *                                       the specified flavor;
     *          <code>false</code> otherwise
     */
    public static boolean isSeqElementFlavorSupported(Transferable t) {
        // Unlike getAction and getElement, a null flavor array is not handled here.
        DataFlavor[] flavors = t.getTransferDataFlavors();
        for (DataFlavor f : flavors) {
            if (isSeqElementFlavor(f)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches on primary and subtype only, so any mask parameter is accepted.
     */
    public static boolean isSeqElementFlavor(DataFlavor flavor) {
        if (flavor.getSubType().equals("x-java-seqformat-seqtransfer")
                && flavor.getPrimaryType().equals("application")) {
            return true;
        }
        return false;
    }

    /**
     * Special SeqType format check.
     * This method also handles extracting seqs from MultiTransferObject.
     * @return the SeqType format shared by all sequences, or 0 if none or mixed
     */
    public static int getSequenceFormat(Transferable t) {
        org.biojava.bio.seq.Sequence[] seqs = null;

        // A multi-selection is flattened: only elements that are RichSeqElements contribute their
        // sequence, others are silently ignored.
        if (t.isDataFlavorSupported(ExTransferable.multiFlavor)) {
            List<Sequence> seql = new Vector<Sequence>();
            // MultiTransferObject
            MultiTransferObject mto;
            try {
                mto = (MultiTransferObject) t.getTransferData(ExTransferable.multiFlavor);
            } catch (UnsupportedFlavorException ex) {
                return 0;
            } catch (IOException ex) {
                return 0;
            };
            for (int i = 0; i < mto.getCount(); i++) {
                Transferable t1 = mto.getTransferableAt(i);
                // COPY_OR_MOVE accepts any element whose mask has a copy or move bit.
                SeqElement e = getElement(t1, COPY_OR_MOVE);
                if (e instanceof RichSeqElement) {
                    seql.add(((RichSeqElement) e).getSequence());
                }
            }
            seqs = seql.toArray(new org.biojava.bio.seq.Sequence[seql.size()]);
        } else {
            SeqElement e = getElement(t, COPY_OR_MOVE);
            // This also rules out null: a missing element gives no sequences and so format 0.
            if (e instanceof SeqElement) {
                SeqProvider p = e.getCookie(SeqProvider.class);
                if (p != null) {
                    seqs = p.getSequences();
                }
            }
        }

        // Format 0 means no sequences were found as well as a mixed selection.
        if (seqs == null || seqs.length == 0) {
            return 0;
        }

        // The first sequence sets the expected format; any differing later one makes the result 0.
        int sc = SeqType.getFormatFromAlphabet(seqs[0].getAlphabet());
        for (int i = 1; i < seqs.length; i++) {
            int sc1 = SeqType.getFormatFromAlphabet(seqs[i].getAlphabet());
            if (sc1 != sc) {
                return 0;
            }
        }

        return sc;
    }
}
