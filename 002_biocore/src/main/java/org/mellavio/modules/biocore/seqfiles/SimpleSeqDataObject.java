/*
 * Base for file-backed sequence data objects that parse the primary file on demand, but only while
 * it is smaller than a size limit taken from BioSettings. The constructor registers editor support
 * and one listener that watches this object's properties and, through a weak wrapper, the primary
 * file; renames and moves re-attach the file listener, and content changes reach
 * primaryFileChanged. A preference listener refreshes the limit and calls resetParsing so
 * subclasses drop cached results. getSequences turns oversized files and parse errors into an
 * empty array.
 */
package org.mellavio.modules.biocore.seqfiles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import org.mellavio.modules.biocore.options.BioSettings;
import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.mellavio.modules.biocore.sequences.SequenceCookie;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.text.DataEditorSupport;

/**
 * An abstract superclass for weakly-coupled datasets.
 */
public abstract class SimpleSeqDataObject extends MultiDataObject
        implements CookieSet.Factory, SeqProvider {

    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(SimpleSeqDataObject.class.getName());
    /**
     * Static, so one limit is shared by all instances and holds whatever the last constructor or
     * preference listener stored.
     */
    private static int MAXLENGTH;

    transient private FileChangeListener fileChangeListener;
    /**
     * Strong reference to the listener behind the weak file wrapper, so it is not collected while
     * this object lives.
     */
    transient private FileChangeListener fileChangeListenerHook;
    /**
     * Kept in a field because the preference registration is weak; without it the listener could
     * be collected and limit changes lost.
     */
    private PreferenceChangeListener settingListener;
    /**
     * Stays false until init completes; listener callbacks return early before that.
     */
    transient private boolean initialized;

    public SimpleSeqDataObject(FileObject pf, MultiFileLoader loader)
            throws DataObjectExistsException, IOException {
        super(pf, loader);
        init();
    }

    private void init() {
        CookieSet cookies = getCookieSet();
        cookies.add((Node.Cookie) DataEditorSupport.create(this,
                getPrimaryEntry(), cookies));

        PrimaryFileListener primaryListener
                = new PrimaryFileListener();
        addPropertyChangeListener(primaryListener);
        fileChangeListenerHook = primaryListener;

        fileChangeListener
                = FileUtil.weakFileChangeListener(
                        fileChangeListenerHook,
                        getPrimaryEntry().getFile());

        // Null means there is no previous file to detach from, so this only attaches to the
        // current primary file.
        this.addFileChangeListener(null);
        settingListener = new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                if (BioSettings.PROP_PARSING_LIMIT.equals(evt.getKey())) {
                    MAXLENGTH = BioSettings.getDefault().getParsingLimit();
                    resetParsing();
                }
            }
        };
        BioSettings.attachListernerWeakly(settingListener);
        MAXLENGTH = BioSettings.getDefault().getParsingLimit();
        initialized = true;
    }

    protected abstract void resetParsing();

    @Override
    public <T extends Node.Cookie> T createCookie(Class<T> klass) {
        // Both branches return this object itself, so a subclass asked for SequenceCookie must
        // implement it, as SimpleEMBLDataObject does, or the cast throws.
        if (SequenceCookie.class.isAssignableFrom(klass)) {
            return klass.cast(this);
        }

        if (SeqProvider.class.isAssignableFrom(klass)) {
            return klass.cast(this);
        }
        return null;
    }

    /** File is checked only if it is actually called on
     * @return true if size is less than the configured parsing limit
     */
    protected boolean canParse(){
        // The size is read on each call and the comparison is strict: with the default limit of
        // 5000000, a file of exactly that many bytes is not parsed.
        return getPrimaryEntry().getFile().getSize()
                < MAXLENGTH;
    }
    
    @Override
    public int getSeqPosition() {
        return 0;
    }

    @Override
    public Sequence[] getSequences() {
        // Oversized files yield an empty array rather than an error, so callers cannot tell them
        // from files with no sequences.
        if (!canParse())
            return new RichSequence[0];

        try {
            return parseSequences();
        } catch (IOException | BioException ex) {
            // Parse failures are logged at INFO and also end in an empty array.
            LOGGER.log(Level.INFO, "", ex);
        }
        return new RichSequence[0];
    }
    
    protected abstract RichSequence[] parseSequences() throws IOException, BioException;
    
    private void addFileChangeListener(FileObject previousPrimaryFile) {
        if (previousPrimaryFile != null) {
            // Detaching first keeps a single registration; on a rename the old and new file are
            // the same object, so the listener is removed and re-added.
            previousPrimaryFile.removeFileChangeListener(fileChangeListener);
        }
        getPrimaryEntry().getFile().addFileChangeListener(fileChangeListener);
    }

    protected void primaryFileChanged() {
    }

    protected void primaryFileMoved(FileObject oldFile, FileObject newFile) {
        addFileChangeListener(oldFile);
    }

    // Listeners------------------------------------------------------------------
    private class PrimaryFileListener extends FileChangeAdapter
            implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (!initialized) return;
            String propName = evt.getPropertyName();

            if (null != propName) {
                switch (propName) {
                    case MultiDataObject.PROP_PRIMARY_FILE:
                        primaryFileMoved((FileObject) evt.getOldValue(),
                                (FileObject) evt.getNewValue());
                        break;
                    case MultiDataObject.PROP_NAME:
                        // A name change keeps the same primary file, so it is passed as both old
                        // and new to refresh the registration.
                        primaryFileMoved(getPrimaryFile(), getPrimaryFile());
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void fileChanged(FileEvent e) {
            if (!initialized) return;
            primaryFileChanged();
        }

    }
}
