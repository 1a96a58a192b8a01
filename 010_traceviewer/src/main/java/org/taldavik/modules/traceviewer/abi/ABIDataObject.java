/*
 * Represents an ABI trace file as a sequence data object. The trace is read once with ABITraceX,
 * and parseSequences turns its base calls into a single cached RichSequence, trimmed to the
 * cutoffs and optionally reverse complemented. seqlock guards the cache, the trace and the parse
 * flags. resetParsing marks the cache stale, and both setCutoffs and setReverseComplement reparse
 * at once and fire a "selected" event with the new sequence before their own property event.
 * Opening goes through a lazily created ABIEditorSupport, and the node adds string and sequence
 * flavors to clipboard copies.
 */
package org.taldavik.modules.traceviewer.abi;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.seqfiles.SimpleSeqDataObject;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceArrayIterator;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.biojava.bio.BioException;
import org.biojava.bio.program.abi.ABITrace;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.symbol.SymbolList;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.datatransfer.SequenceTransfer;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.Children;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.datatransfer.ExTransferable;

public class ABIDataObject extends SimpleSeqDataObject implements SequenceCookie {

    public final static String PROP_REVERSECOMPLEMENT = "reversecomplementt";

    public final static String PROP_CUTOFFS = "cutoffs";

    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(ABIDataObject.class.getName());

    /**
     * Format code that getSequenceFormat returns unchanged; setSequenceFormat never alters it.
     */
    private final static int sformat = 131072;

    /**
     * Set after the trace file fails to load, so parseSequences returns an empty array without
     * retrying until resetParsing runs.
     */
    private boolean noParsing = false;

    /**
     * True once resetParsing has run; parseSequences reads and clears it to decide whether the
     * cached array may be reused.
     */
    private volatile boolean modified = false;

    /**
     * Cached result of parseSequences, a one-element array, or null after resetParsing.
     */
    private transient RichSequence[] seqs;

    /**
     * Read from the primary file on the first successful parse and kept across resetParsing, so
     * later rebuilds start from this same trace.
     */
    private transient ABITraceX trace;

    /**
     * Lock for seqs, trace, noParsing and modified; the two setters synchronize on the object
     * itself and reach this lock through resetParsing and parseSequences.
     */
    private final Object seqlock = new Object();

    private boolean reversecomplement;

    /**
     * Number of leading symbols trimmed off, 0 meaning no low cutoff; the parsed sequence starts
     * at lowCutoff + 1.
     */
    int lowCutoff;

    /**
     * Last symbol kept, 0 meaning no high cutoff, so the sequence runs to its end.
     */
    int highCutoff;

    public ABIDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(pf, loader);
        init();
    }

    private void init() {
        CookieSet cookies = getCookieSet();
        Node.Cookie c = cookies.getCookie(OpenCookie.class);
        // Drops the inherited OpenCookie so that opening is handled by the ABIEditorSupport the
        // factory supplies.
        cookies.remove(c);
        cookies.add(ABIEditorSupport.class, factory);
    }

    private ABIEditorSupport editor = null;

    private final CookieSet.Factory factory = new CookieSet.Factory() {

        @Override
        public <T extends Node.Cookie> T createCookie(Class<T> klass) {
            // The editor is created on the first request, and the same instance is returned
            // afterwards.
            if (editor == null) {
                editor = new ABIEditorSupport(ABIDataObject.this);
            }

            // Answers any requested cookie type the editor can be assigned to, such as OpenCookie
            // or ABIEditorSupport itself, and null for others.
            if (klass.isAssignableFrom(editor.getClass())) {
                return klass.cast(editor);
            } else {
                return null;
            }
        }
    };

    @Override
    protected Node createNodeDelegate() {
        return new ABINode(this);
    }

    /**
     * Get the format this DataObject is using to parse sequences
     *
     * @return a format constant from SequenceImpl
     */
    public int getSequenceFormat() {
        return sformat;
    }

    /**
     * Can this mime send an external program to convert formats. Always false
     * since there's only one format.
     *
     * @return can set format
     */
    public boolean canSetFormat() {
        return false;
    }

    /**
     * The format of an ABI file can't be changed, so this call is ignored.
     *
     * @param format the format to use or ignored
     * @param noEventFiring if should no event be fired
     */
    public void setSequenceFormat(int format, boolean noEventFiring) {
        //
    }

    @Override
    public Sequence[] getSequences() {
        return super.getSequences();
    }

    /**
     * Get a SequenceIterator over the sequences contained in this data object
     * or an empty iterator if it can't be parsed.
     *
     * @return a suitably initialized SequenceIterator over sequences
     * @throws java.io.IOException
     * @throws org.biojava.bio.BioException
     */
    public SequenceIterator getSequenceIterator() throws IOException, BioException {
        synchronized (seqlock) {
            // When canParse reports false, an empty iterator is returned instead of parsing.
            if (!canParse()) {
                return new RichSequenceArrayIterator(new RichSequence[0]);
            }
            RichSequence[] ars = parseSequences();
            return new RichSequenceArrayIterator(ars);
        }
    }

    @Override
    protected RichSequence[] parseSequences() throws IOException, BioException {
        synchronized (seqlock) {
            // After a failed load, nothing is retried until resetParsing sets modified.
            if (noParsing && !modified) {
                return new RichSequence[0];
            }
            // modified is consumed here, so the first parse after a reset rebuilds the array and
            // later calls return the cache.
            boolean wasModified = modified;
            modified = false;
            if (!wasModified && (seqs != null)) {
                return seqs;
            }

            FileObject file = getPrimaryEntry().getFile();

            if (trace == null) {
                try {
                    trace = new ABITraceX(FileUtil.toFile(file));
                } catch (IOException ex) {
                    // seqs and trace stay null here, so getTrace also returns null for this file.
                    noParsing = true;
                    LOGGER.info("Exception during parsing of ABI file");

                    return new RichSequence[0];
                }
            }

            // Each rebuild starts again from the trace's sequence, and trimming reassigns only the
            // local sym, so an earlier trim is not applied twice.
            SymbolList sym = trace.getOriginalSequence();

            RichIdentifier rid = RichIdentifier.createFromName(file.getName());

            int[] cuts = getCutoffs();
            // Trims only when at least one cutoff is set. For length 500, low 10, high 0: start
            // 11, end 500, subList(11, 500), name gets "[11-500]".
            if ((cuts[0] != 0) || (cuts[1] != 0)) {
                int start = cuts[0] == 0 ? 1 : cuts[0] + 1;
                // With low 0 and high 450 on 500 symbols, start is 1 and end is 450, and the name
                // gets "[1-450]".
                int end = cuts[1] == 0 ? sym.length() : cuts[1];
                sym = sym.subList(start, end);
                String name = rid.getName();
                name = name + "[" + start + "-" + end + "]";
                rid.setName(name);
            }

            // Reverse complementing comes after trimming, so the kept window is the same stretch
            // of the trace, read from the other strand.
            if (reversecomplement) {
                sym = DNATools.reverseComplement(sym);
            }

            RichSequence rseq = RichSequenceFactory.createSimpleRichSequence(rid, sym);
            // The new array replaces the cache and is returned directly, so later calls share it
            // until the next reset.
            seqs = new RichSequence[1];
            seqs[0] = rseq;

            return seqs;
        }

    }

    public ABITrace getTrace() {
        synchronized (seqlock) {
            // Starts a parse through getSequences when nothing has been read yet; trace is
            // assigned only in parseSequences, so this still returns null if the file failed to
            // load.
            if (trace == null) {
                getSequences();
            }
        }
        return trace;
    }

    @Override
    protected void primaryFileChanged() {
        resetParsing();
    }

    protected void resetParsing() {
        // Invalidates the cache but keeps the trace. Clearing noParsing and setting modified makes
        // the next parseSequences rebuild, and it retries loading after an earlier failure.
        synchronized (seqlock) {
            noParsing = false;
            modified = true;
            seqs = null;
        }
    }

    /**
     * @return the reversecomplement
     */
    public boolean isReverseComplement() {
        return reversecomplement;
    }

    /**
     * @param rc the reversecomplement to set
     */
    public synchronized void setReverseComplement(boolean rc) {
        // Only a real change resets, reparses and fires events; the old value in the property
        // event is the negation of the new one.
        if (reversecomplement != rc) {
            try {
                reversecomplement = rc;
                resetParsing();
                // Reparses at once so the "selected" event carries the rebuilt sequence; on an
                // IOException or BioException neither event fires.
                RichSeqElement rel = new RichSeqElement(parseSequences()[0]);
                firePropertyChange("selected", null, rel);
                firePropertyChange(PROP_REVERSECOMPLEMENT, !reversecomplement, reversecomplement);

            } catch (IOException | BioException ex) {
            }
        }
    }

    /**
     * @return the cutoffs
     */
    public int[] getCutoffs() {
        // Returns a new array of low and high, so changing it does not affect the stored cutoffs.
        return new int[] {lowCutoff, highCutoff};
    }

    /**
     * Set symbol cutoffs in the sequence. A value of 0 clears the cutoff,
     * a value of -1 leaves it unchanged.
     *
     * @param seqLow sequence index to cutoff to the low
     * @param seqHigh sequence index to cutoff to the high
     */
    public synchronized void setCutoffs(final int seqLow, final int seqHigh) {
        // Snapshot used both to detect a change and as the old value in the PROP_CUTOFFS event.
        int[] oldcutoffs = {lowCutoff, highCutoff};

        if (seqLow == 0) {
            lowCutoff = 0;
        } else if ((seqLow != -1) && ((highCutoff == 0) || (seqLow <= highCutoff - 1))) {
            lowCutoff = seqLow;
        }
        if (seqHigh == 0) {
            highCutoff = 0;
        }
        // Runs after the low cutoff is updated, so both values of one call are checked against
        // each other. A high cutoff must exceed low + 1: with low 10, a high of 11 is ignored and
        // 12 is taken, keeping symbols 11 to 12.
        if ((seqHigh != -1) && ((lowCutoff == 0) || (seqHigh > lowCutoff + 1))) {
            highCutoff = seqHigh;
        }

        int[] newcutoffs = {lowCutoff, highCutoff};

        // Reparsing and both events happen only when a value actually changed; rejected or
        // repeated requests do nothing.
        if (oldcutoffs[0] != newcutoffs[0] || oldcutoffs[1] != newcutoffs[1]) {
            try {
                resetParsing();
                RichSeqElement rel = new RichSeqElement(parseSequences()[0]);

                firePropertyChange("selected", null, rel);
                firePropertyChange(PROP_CUTOFFS, oldcutoffs, newcutoffs);

            } catch (IOException | BioException ex) {
            }
        }
    }

    /**
     * Leaf node for the file; its clipboard copy carries the first sequence both as text and as a
     * sequence transfer.
     */
    private static class ABINode extends DataNode {

        public ABINode(ABIDataObject aThis) {
            super(aThis, Children.LEAF);
        }

        private Transferable prepareClipboard(ExTransferable trans, int action) throws IOException {
            SeqProvider sp = getDataObject().getLookup().lookup(SeqProvider.class);

            Sequence[] seqs = null;
            if (sp != null) {
                seqs = sp.getSequences();
                // An empty provider falls back to the node's default copy without the extra
                // flavors.
                if (seqs == null || seqs.length == 0) {
                    return super.clipboardCopy();
                }
            }
            final Sequence seq = seqs[0];

            // plain string flavor
            trans.put(new ExTransferable.Single(DataFlavor.stringFlavor) {

                @Override
                protected Object getData() {
                    return seq.seqString();
                }
            });

            // plain sequence transfer 
            ExTransferable.Single tseq = SequenceTransfer.createTransferable(getDataObject().getLookup().lookup(SeqProvider.class)) ;
            trans.put(tseq);
                    
            return trans;
        }

        @Override
        public Transferable clipboardCopy() throws IOException {
            // Wraps the default copy so the sequence flavors are added alongside the data object's
            // own flavors.
            ExTransferable trans = ExTransferable.create(super.clipboardCopy());
            return prepareClipboard(trans, DnDConstants.ACTION_COPY);
        }
    }
}
