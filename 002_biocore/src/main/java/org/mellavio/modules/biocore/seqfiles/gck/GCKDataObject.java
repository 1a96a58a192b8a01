/*
 * Represents a GCK file as a source of at most one sequence. parseFile reads it through GCKFormat
 * with a BioJava RichStreamReader and the DNA parser, then caches the sequence it yields. A
 * PrimaryFileListener, attached weakly to the primary file, sets modified when the file changes,
 * so the next getSequences call reparses; it also moves its registration when the file is renamed
 * or replaced. The format is fixed and cannot be set, and createCookie serves this object itself
 * for SequenceCookie and SeqProvider.
 */
package org.mellavio.modules.biocore.seqfiles.gck;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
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
import org.biojavax.bio.seq.RichSequence.IOTools;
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
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

public class GCKDataObject extends MultiDataObject 
    implements CookieSet.Factory, SequenceCookie, SeqProvider {
    private static final Logger LOGGER = Logger.getLogger(
            GCKDataObject.class.getName());

    static final long serialVersionUID = 1L;

    /**
     * Weak wrapper registered on the file; the listener itself is held strongly in
     * fileChangeListenerHook so it is not collected while this object lives.
     */
    private transient FileChangeListener fileChangeListener;

    private transient FileChangeListener fileChangeListenerHook;

    /**
     * False until init finishes, so listener events arriving earlier are ignored.
     */
    private transient boolean initialized;
    
    private transient RichSequence seq;
    
    /**
     * Set on a file change; parseFile reads and clears it to decide whether the cached seq is
     * stale.
     */
    private volatile boolean modified = false;
    
    public GCKDataObject(final FileObject primaryFile,
            final GCKDataLoader loader) throws DataObjectExistsException {
        super(primaryFile, loader);
        init();
    }
    
    /**
     * The hook is stored before the weak wrapper is built around it, and initialized is set only
     * after the wrapper is attached to the current primary file.
     */
    private void init() {
        PrimaryFileListener fl = new PrimaryFileListener();
        addPropertyChangeListener(fl);
        fileChangeListenerHook = fl;
        fileChangeListener =
                FileUtil.weakFileChangeListener(
                    fileChangeListenerHook, getPrimaryEntry().getFile());
        addFileChangeListener(null);
        initialized = true;
    }
    
    /**
     * Detaches the weak listener from the previous primary file, if any, and attaches it to the
     * current one; with null, as from init, it only attaches. For a rename both files are the
     * same, so the listener is removed and added back.
     */
    void addFileChangeListener(FileObject previousPrimaryFile) {
        if (previousPrimaryFile != null) {
            previousPrimaryFile.removeFileChangeListener(fileChangeListener);
        }
        getPrimaryEntry().getFile().addFileChangeListener(fileChangeListener);
    }
    
    protected void primaryFileMoved(FileObject fo, FileObject newFo) {
        addFileChangeListener(fo);
    }
    
    protected void primaryFileChanged() {
        modified = true;
    }
    

    private class PrimaryFileListener extends FileChangeAdapter
            implements PropertyChangeListener {

        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (!initialized) {
                return;
            }

            String propName = evt.getPropertyName();
            // For a replaced primary file, the event's old value tells which file to detach from.
            if (DataObject.PROP_PRIMARY_FILE.equals(propName)) {
                primaryFileMoved((FileObject) evt.getOldValue(),
                        (FileObject) evt.getNewValue());
            } else if (DataObject.PROP_NAME.equals(propName)) {
                primaryFileMoved(getPrimaryFile(), getPrimaryFile());
            }
        }

        @Override
        public void fileChanged(FileEvent e) {
            if (!initialized) {
                return;
            }
            primaryFileChanged();
        }
    }
    
    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected Node createNodeDelegate() {
        return new GCKNode(this);
    }

    /////////////////////////////////////////////////////////////////////////
    //////// Sequence Cookie
    /////////////////////////////////////////////////////////////////////////
    @Override
    public int getSequenceFormat() {
        // Fixed code, the one the FASTA data object maps to its DNA reader; parseFile also uses
        // the DNA parser.
        return 131072;
    }

    @Override
    public boolean canSetFormat() {
        return false;
    }

    @Override
    public void setSequenceFormat(int format, boolean noEventFiring) {
        LOGGER.info("Attempt to set the sequence format in GCK file");
        // do nothing
    }

    @Override
    public int getSeqPosition() {
        return 0;
    }

    @Override
    public Sequence[] getSequences() {
        RichSequence rseq = parseFile();
        if (rseq == null) {
            return new Sequence[0];
        }
        return new Sequence[]{rseq};
    }

    @Override
    public SequenceIterator getSequenceIterator() {
        Sequence[] seqarray = getSequences();
        // must use richsequence
        RichSequence[] richarray = new RichSequence[seqarray.length];
        for (int i = 0; i < seqarray.length; i++) {
            richarray[i] = RichSequence.Tools.enrich(seqarray[i]);
        }
        return new RichSequenceArrayIterator(richarray);
    }
    private boolean noParsing = false;
    
    /**
     * Reads the file only when a change is pending or nothing is cached, and otherwise returns seq
     * unchanged; after a fileChanged event, modified is true, so the stream is reopened and seq is
     * replaced if the reader yields a sequence.
     */
    private RichSequence parseFile() {
        // Once noParsing is set, a file that failed is not reparsed until it changes.
        if (noParsing && !modified) return seq;
        noParsing = false;
        
        final boolean wasModified = modified;
        modified = false;
        if (!wasModified && seq != null) {
            return seq;
        }
        
        DataInputStream is = null;

        try {
            is = new DataInputStream(getPrimaryFile().getInputStream());
            RichSequenceFormat format = new GCKFormat();
            // The name handed to GCKFormat comes from the file name, so a file named my seq is
            // passed on as my_seq.
            String name = getPrimaryFile().getName();
            // Replace possible spaces with underscore
            name = name.replace(' ', '_');
            ((GCKFormat) format).setName(name);

            // One DataInputStream backs both the character reader and the raw stream given to
            // GCKFormat.DataReader, so the single close in finally releases the file stream.
            RichSequenceIterator seqit = new RichStreamReader(
                    new GCKFormat.DataReader(
                    new InputStreamReader(is), is), format,
                    IOTools.getDNAParser(),
                    RichSequenceBuilderFactory.FACTORY, null);

            // Only the first sequence is kept; a file with none leaves seq as it was.
            if (seqit.hasNext()) {
                seq = seqit.nextRichSequence();
            }
        } catch (NoSuchElementException | BioException | IOException ex) {
            // Any read failure sets noParsing, and seq keeps whatever it held before.
            noParsing = true;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.INFO, null, ex);
                    // A failure on close also blocks further parsing until the file changes.
                    noParsing = true;
                }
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
        if (SequenceCookie.class.isAssignableFrom(klass)) {
            return klass.cast(this);
        }
        if (SeqProvider.class.isAssignableFrom(klass)) {
            return klass.cast(this);
        }
        return null;
    }
}
