/*
 * Exposes the DNA records of a GenBank file as BioJava rich sequences. getSequenceIterator either
 * returns a lazy reader over the file, when canParse() is false, or wraps the array from
 * parseSequences, which reads the whole file once and caches it. The cache and the modified and
 * noParsing flags are shared state guarded by seqlock. primaryFileChanged calls resetParsing, so
 * the next parse re-reads the file.
 */
package org.mellavio.modules.biocore.seqfiles.genbank;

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

public class SimpleGenBankDataObject extends SimpleSeqDataObject implements SequenceCookie {

    static final long serialVersionUID = 1L;

    
    private final static Logger LOGGER = Logger.getLogger(SimpleGenBankDataObject.class.getName());

    private boolean noParsing = false;
    private volatile boolean modified = false;
    /**
     * Cached parse result; null until the first successful read, and null again after
     * resetParsing.
     */
    private transient RichSequence[] seqs;
    /**
     * Lock guarding seqs, noParsing and modified across getSequenceIterator, parseSequences and
     * resetParsing.
     */
    private final Object seqlock = new Object();

    public SimpleGenBankDataObject(FileObject primaryFile, MultiFileLoader loader) throws DataObjectExistsException, IOException {
        super(primaryFile, loader);
    }

    @Override
    public int getSequenceFormat() {
        // DNA sequence format
        return 131072;
    }

    /**
     * The format is fixed, so setSequenceFormat below does nothing with its arguments.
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
            // Without canParse() the caller gets a streaming iterator that reads the file as the
            // caller advances it; the cache is neither used nor filled.
            if(!canParse()) {
                BufferedReader br = null;
                FileObject file = getPrimaryEntry().getFile();
                try {
                    br = new BufferedReader(new InputStreamReader(file.getInputStream()));
                } catch (FileNotFoundException ex) {
                    throw new IOException("GenBank file not found: "+ex,ex);
                }
                RichSequenceIterator rit = RichSequence.IOTools.readGenbankDNA(br,RichObjectFactory.getDefaultNamespace());
                return rit;
            }
            RichSequence[] ars = parseSequences();
            return new RichSequenceArrayIterator(ars);
        }
    }

    @Override
    protected RichSequence[] parseSequences() throws IOException, BioException {
        synchronized(seqlock) {
            // After a failed read, calls return an empty array until resetParsing sets modified
            // again.
            if((noParsing)&&(!modified)) return new RichSequence[0];
            boolean wasModified = modified;
            modified = false;
            // The flag is consumed above, so only the first call after a change re-reads; later
            // calls return the cached array.
            if((!wasModified)&&(seqs!=null)) return seqs;
            BufferedReader br = null;
            FileObject file = getPrimaryEntry().getFile();
            try {
                br = new BufferedReader(new InputStreamReader(file.getInputStream()));
            } catch (FileNotFoundException ex) {
                throw new IOException("GenBank file not found: "+ex,ex);
            }
            List<RichSequence> lrseq = new ArrayList<>();
            RichSequenceIterator rit = RichSequence.IOTools.readGenbankDNA(br,RichObjectFactory.getDefaultNamespace());
            try {
                while(rit.hasNext()) {
                    lrseq.add(rit.nextRichSequence());
                }
            } catch(NoSuchElementException ex) {
                // An early end of records keeps what was read so far and caches it, but noParsing
                // makes later calls return an empty array until reset.
                noParsing = true;
            } catch(BioException bex) {
                // The cache is not replaced and the error reaches the caller.
                noParsing = true;
                throw bex;
            } finally {
                // Runs on success and on failure, so the stream is closed either way.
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
            noParsing = false;
            // Setting modified, rather than only clearing seqs, lets the next parseSequences call
            // pass the noParsing check and re-read the file.
            modified = true;
            seqs = null;
        }
    }

}
