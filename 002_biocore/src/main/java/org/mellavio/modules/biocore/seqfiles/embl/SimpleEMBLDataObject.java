/*
 * Data object for EMBL files that reads entries as rich DNA sequences through BioJava and caches
 * the parsed array. Under the size limit, parseSequences fills and reuses the cache under seqlock.
 * Above the limit, getSequenceIterator streams entries straight from the file without caching. A
 * failed read sets noParsing; resetParsing, run on file and limit changes, clears the cache and
 * the failure mark so the next call parses again.
 */
package org.mellavio.modules.biocore.seqfiles.embl;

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

public class SimpleEMBLDataObject
    extends SimpleSeqDataObject
    implements SequenceCookie  {

    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(SimpleEMBLDataObject.class.getName());

    /**
     * Set after a read error; while set and no reset has happened, parseSequences returns an empty
     * array.
     */
    private boolean noParsing = false;
    /**
     * Set by resetParsing and consumed by the next parseSequences call, which forces a fresh read
     * even if seqs is filled.
     */
    volatile private boolean modified = false;
    transient private RichSequence[] seqs;
    /**
     * Guards noParsing, modified and seqs so parsing and resetting never interleave.
     */
    private final Object seqlock = new Object();

    public SimpleEMBLDataObject(FileObject pf, MultiFileLoader loader)
        throws DataObjectExistsException, IOException {
        super(pf, loader);

    }


    /**
     * @return 131072
     */
    @Override
    public int getSequenceFormat() {
        // Same code that ListRawDNAAction returns; canSetFormat reports it as fixed.
        return 131072;
    }

    @Override
    public boolean canSetFormat() {
        return false;
    }

    @Override
    public void setSequenceFormat(int format, boolean noEventFiring) {
        // no-op
    }

 
    @Override
    public SequenceIterator getSequenceIterator()
        throws IOException, BioException {
        synchronized (seqlock) {
            // Too large to cache: the returned iterator reads the open reader lazily, and this
            // method does not close it.
            if (!canParse()){
                //get the DNA file
                BufferedReader br = null;
                FileObject file = getPrimaryEntry().getFile();

                try {
                    br = new BufferedReader(new InputStreamReader(
                        file.getInputStream()));
                } catch (FileNotFoundException ex) {
                    throw new IOException("EMBL file not found: " + ex, ex);
                }

                SequenceIterator sit =
                        RichSequence.IOTools.readEMBLDNA(br,
                        RichObjectFactory.getDefaultNamespace());
                return sit;
            }

            RichSequence[] ars = parseSequences();
            return new RichSequenceArrayIterator(ars);
        }
    }
    
    
    @Override
    protected RichSequence[] parseSequences() throws IOException, BioException {
        synchronized (seqlock) {
            if (noParsing && !modified) {
                return new RichSequence[0];
            }

            // Reading and clearing modified together means a reset triggers one re-read, after
            // which the new array is cached.
            boolean wasModified = modified;
            modified = false;
            if (!wasModified && (seqs != null)) {
                return (seqs);
            } else {
                //get the DNA file
                BufferedReader br = null;
                FileObject file = getPrimaryEntry().getFile();

                try {
                    br = new BufferedReader(new InputStreamReader(
                            file.getInputStream()));
                } catch (FileNotFoundException ex) {
                    String err = "EMBL file not found: " + ex;
                    throw new IOException(err, ex);
                }
                
                List<RichSequence> lrseq = new ArrayList<>();
                RichSequenceIterator rit
                        = RichSequence.IOTools.readEMBLDNA(br,
                                RichObjectFactory.getDefaultNamespace());

                try {
                    while (rit.hasNext()) {
                        lrseq.add(rit.nextRichSequence());
                    }
                } catch (NoSuchElementException ex) {
                    // Stops the loop but keeps the sequences read so far, which are still cached
                    // and returned by this call.
                    noParsing = true;
                } catch (BioException bex) {
                    // Marks the failure before rethrowing, so later calls return empty instead of
                    // retrying until a reset.
                    noParsing = true;
                    throw bex;
                } finally {
                    // Closes the file reader on every exit path, including the rethrown error.
                    br.close();
                }

                RichSequence[] ars = new RichSequence[lrseq.size()];
                seqs = lrseq.toArray(ars);
                return (seqs);
            }
        }
    }

    @Override
    protected void primaryFileChanged() {
        // Any content change invalidates the cache so the next request re-reads the file.
        resetParsing();
    }

    @Override
    protected void resetParsing() {
        synchronized(seqlock) {
            noParsing = false;
            modified = true;
            seqs = null;
        }
    }
}
