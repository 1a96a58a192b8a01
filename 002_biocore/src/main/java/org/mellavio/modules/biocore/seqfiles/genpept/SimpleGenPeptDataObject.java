/*
 * Reads protein records in GenBank format from the primary file as BioJava rich sequences. Callers
 * reach them through getSequenceIterator, which returns a lazy file iterator when canParse() is
 * false and otherwise an array iterator over parseSequences. parseSequences reads the file in full
 * only when no cached array exists or the file has changed, keeping its result and the failure
 * flag under seqlock. A file change resets both through resetParsing.
 */
package org.mellavio.modules.biocore.seqfiles.genpept;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.seqfiles.SimpleSeqDataObject;
import org.mellavio.modules.biocore.sequences.RichSequenceArrayIterator;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.SequenceIterator;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiFileLoader;

public class SimpleGenPeptDataObject extends SimpleSeqDataObject implements SequenceCookie {

    static final long serialVersionUID = 1L;
    
    private final static Logger LOGGER = Logger.getLogger(SimpleGenPeptDataObject.class.getName());
    
    private boolean noParsing = false;
    private volatile boolean modified = false;
    /**
     * Array from the last full read, dropped by resetParsing; transient, so it is not serialized
     * with the object.
     */
    private transient RichSequence[] seqs;
    /**
     * All reads and writes of noParsing, modified and seqs happen inside blocks synchronized on
     * this lock.
     */
    private final Object seqlock = new Object();

    public SimpleGenPeptDataObject(FileObject primaryFile, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(primaryFile, loader);
    }

    @Override
    public int getSequenceFormat() {
        // protein sequence format
        return 524288;
    }

    /**
     * Always false: the object reports one fixed format, and setSequenceFormat is a no-op.
     */
    @Override
    public boolean canSetFormat() {
        return false;
    }

    @Override
    public void setSequenceFormat(int format, boolean noEventFiring) {
    }

    @Override
    public SequenceIterator getSequenceIterator() throws IOException, BioException {
        synchronized(seqlock) {
            // This branch opens a fresh reader on each call and bypasses the cached array.
            if(!canParse()) {
                BufferedReader br = null;
                FileObject file = getPrimaryEntry().getFile();
                try {
                    br = new BufferedReader(new InputStreamReader(file.getInputStream()));
                } catch (FileNotFoundException ex) {
                    // A missing file surfaces as an IOException with the original exception as its
                    // cause.
                    throw new IOException("GenPept file not found: "+ex,ex);
                }
                RichSequenceIterator rit = RichSequence.IOTools.readGenbankProtein(br,RichObjectFactory.getDefaultNamespace());
                return rit;
            }
            RichSequence[] ars = parseSequences();
            return new RichSequenceArrayIterator(ars);
        }
    }

    @Override
    protected RichSequence[] parseSequences() throws IOException, BioException {
        synchronized(seqlock) {
            // noParsing without a pending change short-circuits to an empty array, for example
            // after a BioException on the previous read.
            if((noParsing)&&(!modified)) return new RichSequence[0];
            boolean wasModified = modified;
            modified = false;
            // Example: the first call reads the file; the second finds modified false and seqs
            // set, and returns the same array; after resetParsing, modified is true and the file
            // is read again.
            if((!wasModified)&&(seqs!=null)) return seqs;
            BufferedReader br = null;
            FileObject file = getPrimaryEntry().getFile();
            try {
                br = new BufferedReader(new InputStreamReader(file.getInputStream()));
            } catch (FileNotFoundException ex) {
                throw new IOException("GenPept file not found: "+ex,ex);
            }
            List<RichSequence> lrseq = new ArrayList<>();
            RichSequenceIterator rit = RichSequence.IOTools.readGenbankProtein(br,RichObjectFactory.getDefaultNamespace());
            try {
                while(rit.hasNext()) {
                    lrseq.add(rit.nextRichSequence());
                }
            } catch(NoSuchElementException ex) {
                // Iteration stopped early; the records gathered so far become the cache, and
                // noParsing stops further parsing until a reset.
                noParsing = true;
            } catch(BioException bex) {
                // seqs stays as it was, and the exception is rethrown after the reader is closed.
                noParsing = true;
                throw bex;
            } finally {
                br.close();
            }
            RichSequence[] ars = new RichSequence[lrseq.size()];
            seqs = lrseq.toArray(ars);
            return seqs;
        }
    }

    @Override
    protected void primaryFileChanged() {
        resetParsing();
    }

    @Override
    protected void resetParsing() {
        synchronized(seqlock) {
            // Clears the failure flag and the cache and sets modified, so the next parseSequences
            // call reads the file again.
            noParsing = false;
            modified = true;
            seqs = null;
        }
    }

}
