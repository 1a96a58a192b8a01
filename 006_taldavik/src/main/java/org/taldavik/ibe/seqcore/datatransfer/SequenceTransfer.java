package org.taldavik.ibe.seqcore.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.biojava.bio.seq.Sequence;
import org.taldavik.ibe.taldavik.datatransfer.DataExchangeSupport;
import org.taldavik.ibe.taldavik.datatransfer.VisualDataFlavor;
import org.taldavik.modules.seqcore.datatransfer.TransferActionImpl;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.util.datatransfer.MultiTransferObject;

/**
 * Supports use of a class which represents sequences, aka Biojava's
 * Sequence class, in data transfers of various kinds.
 * 
 */
public class SequenceTransfer {

    /**
     * Throughput 1 keeps pastes and element removals in order on one thread.
     */
    private static RequestProcessor processor =
            new RequestProcessor("Sequence-DnD", 1);

    static RequestProcessor getProcessor() {
        return processor;
    }

    private SequenceTransfer() {
    }
    /* Cursor image for visual representation. */
    private static Image cursorImage = null;

    public static boolean isSeqFlavor(DataFlavor flavor) {
        // Identity compare: only the seqFlavor instance itself counts, not an equal flavor.
        return (flavor == seqFlavor)
                ? true
                : false;
    }

    /** 
     * Returns the sequence type of the Transferables being dragged. If all of
     * <CODE>Transferable</CODE>s support sequence flavor, and have the
     * same sequence type, this is the sequence type that is returned; otherwise
     * it is 0.
     */
    public static int getSequenceFormat(Transferable transferable) {
        // Returns 0 on any read error, when no entry has seqFlavor, or when sequences differ in
        // format. For example two DNA entries give the DNA format, while DNA and protein give 0.
        Sequence[] sequences = null;
        if (transferable.isDataFlavorSupported(ExTransferable.multiFlavor)) {
            Sequence aSequence = null;
            List<Sequence> sequenceList =
                    new Vector<Sequence>();
            final MultiTransferObject multi;
            try {
                multi = (MultiTransferObject) transferable.getTransferData(ExTransferable.multiFlavor);
            } catch (UnsupportedFlavorException unsupportedFlavorException) {
                return 0;
            } catch (IOException iOException) {
                return 0;
            }
            for (int i = 0; i < multi.getCount(); i++) {
                final Transferable t = multi.getTransferableAt(i);
                try {
                    // Entries without seqFlavor are skipped, not treated as a mismatch.
                    if (t.isDataFlavorSupported(seqFlavor)) {
                        aSequence = (Sequence) t.getTransferData(seqFlavor);
                        sequenceList.add(aSequence);
                    }
                } catch (UnsupportedFlavorException ex) {
                    return 0;
                } catch (IOException ex) {
                    return 0;
                }
            }
            sequences = sequenceList.toArray(new Sequence[0]);
        } else {
            try {
                if (transferable.isDataFlavorSupported(seqFlavor)) {
                    Sequence aSequence = null;
                    aSequence = (Sequence) transferable.getTransferData(SequenceTransfer.seqFlavor);
                    sequences = new Sequence[]{aSequence};
                }
            } catch (IOException ex) {
                return 0;
            } catch (UnsupportedFlavorException ex) {
                return 0;
            }
        }
        if (sequences == null || sequences.length == 0) {
            return 0;
        }
        int format =
                SeqType.getFormatFromAlphabet(sequences[0].getAlphabet());
        for (int i = 1; i < sequences.length; i++) {
            int tmpFrmt;
            if ((tmpFrmt = SeqType.getFormatFromAlphabet(
                    sequences[i].getAlphabet())) != format) {
                return 0;
            }
        }
        return format;
    }
    /**
     *  Data flavor representing sequence data.
     */
    public static final VisualSeqDataFlavor seqFlavor =
            new VisualSeqDataFlavor(
            "application/x-java-serialized-object; class=org.biojava.bio.seq.Sequence",
            NbBundle.getMessage(SequenceTransfer.class,
            "LBL_flavor_seq"), 1000);


    /**
     *  create sequence transferable from a seqprovider
     */
    public static ExTransferable.Single createTransferable(SeqProvider sequenceProvider) {
        return new SequenceTransferable(sequenceProvider);
    }


    /**
     *  create sequence transferable from a sequence
     */
    public static ExTransferable.Single createTransferable(
            Sequence sequence) {
        return new SequenceTransferable(sequence);
    }

    /**
     *  Transferable for a single sequence, held directly or through a
     *  weakly referenced seqprovider.
     */
    static final class SequenceTransferable extends ExTransferable.Single {

        private Sequence sequence = null;
        /**
         * Weak so a pending transferable does not keep the provider alive; once it is collected
         * getData returns null.
         */
        private Reference<SeqProvider> providerRef = null;

        private SequenceTransferable(SeqProvider sequenceProvider) {
            super(SequenceTransfer.seqFlavor);
            providerRef = new WeakReference<SeqProvider>(sequenceProvider);
        }

        private SequenceTransferable(Sequence sequence) {
            super(SequenceTransfer.seqFlavor);
            this.sequence = sequence;
        }

        /**Overriding getData delays fetching the sequence from the
         * provider until the data is actually requested.*/
        protected final Object getData()
                throws IOException, UnsupportedFlavorException {
            if (sequence != null) {
                return sequence;
            }
            SeqProvider seqProv;
            Sequence[] sequences;
            if (providerRef != null) {
                seqProv = (SeqProvider) providerRef.get();
                // Only the first of the provider's sequences is transferred; an empty provider
                // gives null.
                if (seqProv != null && (sequences = seqProv.getSequences()).length > 0) {
                    return sequences[0];
                }
            }
            return null;
        }
    }

    /**An extended data flavour which can be used to display a visual
     *  representation of a Sequence
     *  when it is dragged and dropped.
     *  @see VisualSeqDataFlavor#getVisualRepresentation
     */
    public static class VisualSeqDataFlavor extends VisualDataFlavor {

        public VisualSeqDataFlavor(String rep, String humanName, int op)
                throws IllegalArgumentException {
            super(rep, humanName, op);
        }

        public VisualSeqDataFlavor(String rep, String humanName,
                ClassLoader location, int op) throws ClassNotFoundException {
            super(rep, humanName, location, op);
        }

        public Image getVisualRepresentation() {
            // Loaded lazily once and shared by all flavors; there is no synchronization, so
            // concurrent first calls may each load it.
            if (cursorImage == null) {
                cursorImage =
                        ImageUtilities.loadImage(
                        "org/taldavik/ibe/seqcore/resources/seqcursor.gif");
            }
            return cursorImage;
        }
    }

    /** A Sequence placed on a Transferable as text.
     */
    public static class Text implements Transferable {

        private Sequence sequence = null;

        public Text(Sequence sequence) {
            this.sequence = sequence;
        }

        public Object getTransferObject() throws IOException {
            return sequence.seqString();
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.stringFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Accepts any text flavor, though getTransferDataFlavors lists only stringFlavor, and
            // always returns the sequence string whatever the flavor's representation class.
            return flavor.isFlavorTextType();
        }

        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException {
            if (flavor.isFlavorTextType()) {
                return getTransferObject();
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }

    //---Interface for actions---
    /** A utility action to allow a paste to be performed.
     *  @see TransferActionImpl.PasteSequenceAction
     */
    public static Action getPasteSequenceAction(
            DataExchangeSupport support, Transferable t) {
        return new TransferActionImpl.PasteSequenceAction(support, t);
    }

    /** A utility action to allow a paste as reverse complement to be performed.
     *  @see TransferActionImpl.PasteRevCompSequenceAction
     */
    public static Action getPasteRevCompSequenceAction(
            DataExchangeSupport support, Transferable t) {
        return new TransferActionImpl.PasteRevCompSequenceAction(support, t);
    }

    /** A utility action to allow a paste of the translation of the sequence to be performed.
     *  
     *  @see TransferActionImpl.PasteTranslationAction
     */
    public static Action getPasteTranslationAction(
            DataExchangeSupport support, Transferable t) {
        return new TransferActionImpl.PasteTranslationAction(support, t);
    }

    /** A utility action to allow a paste into a sequence element 
     * to be performed.
     *  @see TransferActionImpl.PasteSeqElementAction
     */
    public static Action getPasteSeqElementAction(DataExchangeSupport support,
            Transferable t) {
        return new TransferActionImpl.PasteSeqElementAction(support, t);
    }

    /** A utility action to allow a paste as reverse complement into a 
     * sequence element 
     * to be performed.
     *  @see TransferActionImpl.PasteRevCompSeqElementAction
     */
    public static Action getPasteRevCompSeqElementAction(
            DataExchangeSupport support, Transferable t) {
        return new TransferActionImpl.PasteRevCompSeqElementAction(support, t);
    }

    /** A utility action to allow a paste of the translation of the 
     * sequence element  to be performed.
     *  @see TransferActionImpl.PasteSeqElementTranslationAction
     */
    public static Action getPasteSeqElementTranslationAction(
            DataExchangeSupport support, Transferable t) {
        return new TransferActionImpl.PasteSeqElementTranslationAction(support,
                t);
    }

    /** A utility action to allow multiple sequences to be clipboard-pasted
     *  @see TransferActionImpl.PasteMultipleSeqElementAction
     */
    public static Action getPasteMultipleSeqElementAction(
            DataExchangeSupport support, Transferable t) {
        return new TransferActionImpl.PasteMultipleSeqElementAction(
                support, t);
    }
}
