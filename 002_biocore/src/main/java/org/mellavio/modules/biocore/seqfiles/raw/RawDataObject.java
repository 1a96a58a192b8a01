/*
 * Represents a raw sequence file as a single sequence. parseFile reads the primary file with
 * RawFormat, first with a DNA parser and, if that raises a BioException, again with a protein
 * parser, then caches the sequence and its format code. A weakly attached listener marks the cache
 * stale when the file changes and re-attaches itself when the primary file is moved or renamed.
 * The cookie set serves this object as SequenceCookie and SeqProvider, and lazily creates one
 * RawEditorSupport for editing and Save As.
 */
package org.mellavio.modules.biocore.seqfiles.raw;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.RichSequenceArrayIterator;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;
import org.biojavax.bio.seq.io.RichSequenceBuilderFactory;
import org.biojavax.bio.seq.io.RichSequenceFormat;
import org.biojavax.bio.seq.io.RichStreamReader;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.SaveAsCapable;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

public class RawDataObject extends MultiDataObject implements CookieSet.Factory, SequenceCookie, SeqProvider {
    
    private final static Logger LOGGER = Logger.getLogger(RawDataObject.class.getName());

    static final long serialVersionUID = 1L;
    
    private transient FileChangeListener fileChangeListener;
    /**
     * Strong reference to the listener; the weak wrapper in fileChangeListener alone would not
     * keep it from being garbage collected.
     */
    private transient FileChangeListener fileChangeListenerHook;
    /**
     * Set last in init; listener callbacks ignore events that arrive before it is true.
     */
    private transient boolean initialized;
    private transient RichSequence seq;
    private volatile boolean modified = false;

    public RawDataObject(FileObject primaryFile, RawDataLoader loader) throws DataObjectExistsException {
        super(primaryFile, loader);
        init();
    }
    
    private void init() {
        CookieSet set = getCookieSet();
        // Registers this object as the factory, so createCookie builds the editor support only
        // when it is first looked up.
        set.add(RawEditorSupport.class, this);
        set.assign(SaveAsCapable.class, new SaveAsCapable() {
            @Override
            public void saveAs(FileObject folder, String fileName) throws IOException {
                // Save As is delegated to the editor support found in this object's lookup.
                RawEditorSupport es = getLookup().lookup(RawEditorSupport.class);
                es.saveAs(folder, fileName);
            }
        });
        PrimaryFileListener fl = new PrimaryFileListener();
        addPropertyChangeListener(fl);
        fileChangeListenerHook = fl;
        fileChangeListener = FileUtil.weakFileChangeListener(fileChangeListenerHook, getPrimaryEntry().getFile());
        // Null means there is no earlier file to detach from.
        addFileChangeListener(null);
        initialized = true;
    }

    void addFileChangeListener(FileObject previousPrimaryFile) {
        // Detaching from the old file first keeps the listener attached only to the current
        // primary file.
        if (previousPrimaryFile != null) {
            previousPrimaryFile.removeFileChangeListener(fileChangeListener);
        }
        getPrimaryEntry().getFile().addFileChangeListener(fileChangeListener);
    }

    protected void primaryFileMoved(FileObject oldFile, FileObject newFile) {
        addFileChangeListener(oldFile);
    }

    protected void primaryFileChanged() {
        // Only marks the cache stale; the file is re-read on the next parseFile call.
        modified = true;
    }

    private class PrimaryFileListener extends FileChangeAdapter implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (!RawDataObject.this.initialized) {
                return;
            }
            String propName = evt.getPropertyName();
            if (null != propName) switch (propName) {
                case DataObject.PROP_PRIMARY_FILE:
                    RawDataObject.this.primaryFileMoved((FileObject) evt.getOldValue(), (FileObject) evt.getNewValue());
                    break;
                case DataObject.PROP_NAME:
                    // A rename passes the same file as old and new, so the listener is removed
                    // from it and added back.
                    RawDataObject.this.primaryFileMoved(RawDataObject.this.getPrimaryFile(), RawDataObject.this.getPrimaryFile());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void fileChanged(FileEvent e) {
            if (!RawDataObject.this.initialized) {
                return;
            }
            RawDataObject.this.primaryFileChanged();
        }
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    
    @Override
    protected Node createNodeDelegate() {
        return new RawNode(this);
    }

    /**
     * Stays 0 until a parse succeeds; it becomes 131072 after a DNA read and 524288 after a
     * protein read.
     */
    private int sformat = 0; // undefined yet
    
    @Override
    public int getSequenceFormat() {
        // Parses on demand to learn the format; if parsing fails, this still returns 0.
        if(sformat==0) getSequences();
        return sformat;
    }

    @Override
    public boolean canSetFormat() {
        return false;
    }

    @Override
    public void setSequenceFormat(int format, boolean noEventFiring) {
        LOGGER.info("Attempt to set the sequence format in raw sequence file");
    }

    @Override
    public int getSeqPosition() {
        return 0;
    }

    @Override
    public Sequence[] getSequences() {
        // The result holds at most one sequence: none when parseFile returns null, otherwise the
        // parsed one.
        RichSequence rseq = parseFile();
        if(rseq==null) {
            return new Sequence[0];
        }
        return new Sequence[]{rseq};
    }

    @Override
    public SequenceIterator getSequenceIterator() {
        Sequence[] seqarray = getSequences();
        RichSequence[] richarray = new RichSequence[seqarray.length];
        for(int i=0;i<seqarray.length;i++) {
            // enrich converts each plain Sequence so that it fits the rich array iterator.
            richarray[i] = RichSequence.Tools.enrich(seqarray[i]);
        }
        return new RichSequenceArrayIterator(richarray);
    }
    
    private boolean noParsing = false;
    
    /**
     * Synchronized on this object, so concurrent callers share one read and one cache.
     */
    private synchronized RichSequence parseFile() {
        // After a failure, returns null without touching the file until the file changes.
        if((noParsing)&&(!modified)) return null;
        boolean wasModified = modified;
        modified = false;
        noParsing = false;
        // Cache hit: nothing has changed since the last successful read.
        if((!wasModified)&&(seq!=null)) return seq;
        DataInputStream is = null;
        // first try DNA format
        RichSequenceFormat format = new RawFormat();
        String name = getPrimaryFile().getName();
        // Spaces in the file name become underscores, so "my seq" becomes "my_seq", and the result
        // is the name given to RawFormat.
        name = name.replace(' ', '_');
        ((RawFormat)format).setName(name);
        try {
            is = new DataInputStream(getPrimaryFile().getInputStream());
                RichSequenceIterator seqit = new RichStreamReader(
                    new BufferedReader(new InputStreamReader(is)),
                    format,
                    RichSequence.IOTools.getDNAParser(),
                    RichSequenceBuilderFactory.FACTORY,
                    null);
            // Only the first record is taken, even if the file holds more.
            if(seqit.hasNext()) {
                seq = (RichSequence)seqit.nextRichSequence();
                sformat = 131072;
            }
        } catch (NoSuchElementException | IOException ex) {
            // A read error or a missing record sets noParsing, so later calls return null until
            // the file changes.
            noParsing = true;
        } catch (BioException ex) {
            // now try PROTEIN format
            try {
                // A BioException from the DNA parser triggers a second pass: the stream is
                // reopened from the start and parsed with the protein parser, using the same
                // RawFormat.
                is.close();
                is = new DataInputStream(getPrimaryFile().getInputStream());
                RichSequenceIterator seqit = new RichStreamReader(
                        new BufferedReader(new InputStreamReader(is)),
                        format,
                        RichSequence.IOTools.getProteinParser(),
                        RichSequenceBuilderFactory.FACTORY,
                        null);
                if(seqit.hasNext()) {
                    seq = (RichSequence)seqit.nextRichSequence();
                    sformat = 524288;
                }
            } catch (BioException|IOException ex2) {
                // Both formats failed, so parsing stays off until the next change.
                noParsing = true;
            }
        } finally {
            // Closes whichever stream was opened last; a failed close is logged and also turns
            // parsing off.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                LOGGER.log(Level.INFO, null, ex);
                noParsing = true;
            }
        }
        return seq;
    }

    @Override
    public Lookup getLookup() {
        return getCookieSet().getLookup();
    }

    @Override
    public <T extends Node.Cookie> T createCookie(Class<T> klass) {
        // Serves this object itself for SequenceCookie, SeqProvider and their subtypes.
        if (SequenceCookie.class.isAssignableFrom(klass)) {
            return klass.cast(this);
        }
        if (SeqProvider.class.isAssignableFrom(klass)) {
            return klass.cast(this);
        }
        // This test runs the other way: any class that RawEditorSupport can be assigned to, such
        // as OpenCookie or EditorCookie, yields the shared editor support.
        if (klass.isAssignableFrom(RawEditorSupport.class)) {
            return klass.cast(getRawEditorSupport());
        }
        return null;
    }

    // EditorSupport
    private RawEditorSupport rawEditorSupport;

    /**
     * Created once on first request and then reused; synchronized so that two lookups cannot
     * create two instances.
     */
    private synchronized RawEditorSupport getRawEditorSupport() {
        if (rawEditorSupport == null) {
            rawEditorSupport = new RawEditorSupport(this);
        }
        return rawEditorSupport;
    }

    /**
     * Package-level access to the protected cookie set, used by RawEditorSupport to add and remove
     * its SaveCookie.
     */
    CookieSet getCookieSet0() {
        return getCookieSet();
    }
    
}
