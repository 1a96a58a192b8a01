/*
 * Presents a FASTA file as a sequence source that parses lazily and caches the parsed sequences
 * until they are reset. The format code in sformat picks a DNA, RNA or protein FASTA reader from
 * BioJava's IOTools. When the code is 0, parseSequences tries DNA, then RNA, then protein,
 * rereading the file from its start each time, and stores the code of the first reader that
 * succeeds. The parse state is read and written under seqlock. resetParsing, called by both
 * setSequenceFormat and primaryFileChanged, drops the cache so the next call reads the file again.
 */
package org.mellavio.modules.biocore.seqfiles.fasta;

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
import org.biojavax.bio.seq.RichSequence.IOTools;
import org.biojavax.bio.seq.RichSequenceIterator;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiFileLoader;

public class SimpleFastaDataObject extends SimpleSeqDataObject implements SequenceCookie {

    static final long serialVersionUID = 1L;

    private static final Logger LOGGER
            = Logger.getLogger(SimpleFastaDataObject.class.getName());

    /**
     * Format code, where 0 means not yet known; only 131072/131074, 262144/262146 and
     * 524288/524290 select a reader, and any other nonzero value yields no sequences.
     */
    private int sformat = 0;

    /**
     * Set when a parse fails; while it is set and no change is pending, parseSequences returns a
     * new empty array without opening the file.
     */
    private boolean noParsing = false;

    /**
     * Set by resetParsing to force the next parseSequences call to read the file, and cleared by
     * each parse that gets past the noParsing check.
     */
    private volatile boolean modified = false;

    /**
     * Cached result of the last parse; transient, so it is not serialized and is rebuilt by
     * parsing.
     */
    private transient RichSequence[] seqs;

    /**
     * Guards sformat, noParsing, modified and seqs; each method here that reads or writes them,
     * other than the modified field's declaration, holds this lock.
     */
    private final Object seqlock = new Object();

    public SimpleFastaDataObject(final FileObject primaryFile,
            final MultiFileLoader loader)
            throws DataObjectExistsException, IOException {
        super(primaryFile, loader);
    }

    @Override
    public int getSequenceFormat() {
        synchronized (seqlock) {
            // 0 means the format is not known yet; parsing detects it
            if (sformat == 0) {
                getSequences();
            }
            return sformat;
        }
    }

    @Override
    public boolean canSetFormat() {
        return true;
    }

    /**
     * Forces the given code and drops the cache, so the next parse uses the matching reader
     * instead of detection; noEventFiring is not used here.
     */
    @Override
    public void setSequenceFormat(final int format, final boolean noEventFiring) {
        synchronized (seqlock) {
            sformat = format;
            resetParsing();
        }
    }

    /**
     * When canParse() is false, returns a streaming reader over the file chosen by sformat, or an
     * empty iterator for any other code including 0, and nothing is cached; otherwise returns an
     * iterator over the cached or freshly parsed array.
     */
    @Override
    public SequenceIterator getSequenceIterator() throws IOException, BioException {
        synchronized (seqlock) {
            if (!canParse()) {
                BufferedReader br = null;
                FileObject file = getPrimaryEntry().getFile();
                try {
                    br = new BufferedReader(new InputStreamReader(file.getInputStream()));
                } catch (FileNotFoundException ex) {
                    throw new IOException("FASTA file not found: " + ex, ex);
                }

                RichSequenceIterator rit;
                if (sformat == 131072 || sformat == 131074) {
                    rit = IOTools.readFastaDNA(br, RichObjectFactory.getDefaultNamespace());
                } else if (sformat == 524288 || sformat == 524290) {
                    rit = IOTools.readFastaProtein(br, RichObjectFactory.getDefaultNamespace());
                } else if (sformat == 262144 || sformat == 262146) {
                    rit = IOTools.readFastaRNA(br, RichObjectFactory.getDefaultNamespace());
                } else {
                    // The iterator should be empty
                    rit = new RichSequenceArrayIterator(new RichSequence[0]);
                }
                return rit;
            }
            RichSequence[] ars = parseSequences();
            return new RichSequenceArrayIterator(ars);
        }
    }

    /**
     * After resetParsing, modified is true, so the first call reparses and clears it; a second
     * call with nothing changed returns the same seqs array.
     */
    @Override
    protected RichSequence[] parseSequences() throws IOException, BioException {
        synchronized (seqlock) {
            if (noParsing && !modified) {
                return new RichSequence[0];
            }

            final boolean wasModified = modified;
            modified = false;
            if (!wasModified && seqs != null) {
                return seqs;
            }

            BufferedReader br = null;
            FileObject file = getPrimaryEntry().getFile();
            try {
                br = new BufferedReader(new InputStreamReader(file.getInputStream()));
            } catch (FileNotFoundException ex) {
                throw new IOException("FASTA file not found: " + ex, ex);
            }
            // fasta file can contain multiple sequences in one file
            List<RichSequence> lrseq = new ArrayList<RichSequence>();

            RichSequenceIterator rit = null;

            // A known format uses only its own reader; a read error marks the file unparseable,
            // closes the reader and passes the BioException on to the caller.
            if (sformat != 0) {
                if (sformat == 131072 || sformat == 131074) {
                    rit = IOTools.readFastaDNA(br, RichObjectFactory.getDefaultNamespace());
                } else if (sformat == 524288 || sformat == 524290) {
                    rit = IOTools.readFastaProtein(br, RichObjectFactory.getDefaultNamespace());
                } else if (sformat == 262144 || sformat == 262146) {
                    rit = IOTools.readFastaRNA(br, RichObjectFactory.getDefaultNamespace());
                }

                if (rit == null) {
                    LOGGER.info("The format of this sequence does not make sense");
                } else {
                    try {
                        while (rit.hasNext()) {
                            lrseq.add(rit.nextRichSequence());
                        }
                    } catch (NoSuchElementException ex) {
                        noParsing = true;
                    } catch (BioException bex) {
                        noParsing = true;
                        br.close();
                        throw bex;
                    }
                }
            } else {
                // try dna
                rit = IOTools.readFastaDNA(br, RichObjectFactory.getDefaultNamespace());
                // A BioException from one reader moves on to the next; success records that
                // reader's code, so a file that fails as DNA but reads as RNA ends with sformat
                // 262144.
                try {
                    while (rit.hasNext()) {
                        lrseq.add(rit.nextRichSequence());
                    }
                    sformat = 131072;
                } catch (NoSuchElementException ex) {
                    noParsing = true;
                } catch (BioException bex1) {
                    // try rna, reading the file from the start again
                    br.close();
                    br = new BufferedReader(new InputStreamReader(file.getInputStream()));
                    lrseq.clear();
                    rit = IOTools.readFastaRNA(br, RichObjectFactory.getDefaultNamespace());
                    try {
                        while (rit.hasNext()) {
                            lrseq.add(rit.nextRichSequence());
                        }
                        sformat = 262144;
                    } catch (NoSuchElementException ex) {
                        noParsing = true;
                    } catch (BioException bex2) {
                        // try protein, reading the file from the start again
                        br.close();
                        br = new BufferedReader(new InputStreamReader(file.getInputStream()));
                        lrseq.clear();
                        rit = IOTools.readFastaProtein(br, RichObjectFactory.getDefaultNamespace());
                        try {
                            while (rit.hasNext()) {
                                lrseq.add(rit.nextRichSequence());
                            }
                            sformat = 524288;
                        } catch (NoSuchElementException ex) {
                            noParsing = true;
                        } catch (BioException bex3) {
                            // probably not a sequence file
                            sformat = 0;
                            // sformat returns to 0, and noParsing blocks further reads until
                            // resetParsing; whatever the protein reader added before failing is
                            // still cached below.
                            noParsing = true;

                        }
                    }
                }
            }
            // Every path that did not throw closes the reader once here; the DNA and RNA readers
            // replaced above were closed before each retry.
            br.close();
            // convert to the array
            RichSequence[] ars = new RichSequence[lrseq.size()];
            // The cache is set even when the list is empty, so an empty result is not reparsed
            // until a reset.
            seqs = lrseq.toArray(ars);
            return seqs;
        }
    }

    @Override
    protected void primaryFileChanged() {
        // Drops the parse state so the next access reads the file's current contents.
        resetParsing();
    }

    @Override
    protected void resetParsing() {
        synchronized (seqlock) {
            noParsing = false;
            modified = true;
            seqs = null;
        }

    }
}
