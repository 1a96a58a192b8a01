/*
 * Holds one sequence record (identifiers, taxon, description, references, comments, relationships,
 * notes, symbols, features and a second set of extra features for translation frames and colours)
 * and keeps it in step with its RichSeqElementImpl, which supplies the model lock, the created
 * flag and the document rewrite. Each setter branches on isCreated. While the element builds the
 * record, values are stored directly and the shared ChangeHandler is hung on them. Afterwards old
 * and new values are compared, each difference is applied with pre- and post-change events, and
 * setModified(true) commits to the element. Symbol edits move, shrink or drop locations and
 * rebuild translation and colour features.
 */
package org.taldavik.modules.seqformat.model;

import java.beans.PropertyChangeEvent;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;
import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.seqformat.source.SrcException;
import org.biojava.bio.Annotatable;
import org.biojava.bio.Annotation;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeForwarder;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.Namespace;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RankedDocRef;
import org.biojavax.RichAnnotation;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.biojavax.bio.taxa.NCBITaxon;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.ibe.seqcore.sequences.WriteLockable;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureComparator;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import org.biojavax.CrossRef;
import org.biojavax.DocRef;
import org.biojavax.SimpleComment;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqformat.Util;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.Location;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.EmptyRichLocation;
import org.taldavik.ibe.seqcore.editing.EditableAsUser;
import org.openide.cookies.EditCookie;
import java.util.List;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.ontology.Term;
import org.biojava.utils.ChangeType;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRichAnnotation;
import org.taldavik.ibe.taldavik.util.Debug;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.FeatureLocationFilter;
import org.openide.util.Exceptions;
import java.awt.Toolkit;
import java.util.Collections;
import org.mellavio.modules.biocore.sequences.NoteUtil;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.SimpleFeatureHolder;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.ontology.InvalidTermException;
import org.biojavax.bio.seq.RichFeatureRelationship;
import org.biojavax.bio.seq.SimpleRichFeature;
import org.biojavax.ontology.ComparableTerm;
import org.openide.awt.StatusDisplayer;
import org.mellavio.modules.seqformat.parser.ParsingSupport;
import org.openide.loaders.DataObject;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * The Biojava object wrapper for a RichSequence.
 * It is closely interlocked with its RichSeqElementImpl.
 * <p>
 * Sequence model implementation based on BioJavaX, with features handling, origin and several internal state
 * checks.
 * <p>
 * Its symbol list is guarded against direct changes; it is changed through setSymbolList or edit, which also
 * re-anchor the references, features and translation or colour features that an edit touches.
 * <p>
 * Next to the parsed features it keeps a separate set of extra features for translation frames and colors, and
 * tracks edits to decide whether the parsed annotations are still valid. Every mutator takes the write lock first
 * and releases it in a finally block.
 */
final class RichSequenceImpl extends AbstractChangeable implements SelectionSequence, BioEntry, RichSequence, AtomicModifiable, Colorable, ExtraFeatureHolder, Locatable, Orderable, Originable, Translatable, SequenceSelector, FeatureSelector{

    private static final Logger logger = Logger.getLogger(RichSequenceImpl.class.getName());
    /**
     * The owning element. Every lock, the created flag, commit and the push of a changed record
     * back into the document go through it, so this object is never used without one.
     */
    private RichSeqElementImpl seqElement;
    /**
     * Set by lockLocation. While it is true, setLocation returns without changing the identifier,
     * and NoteChangeListener stops rebuilding note sets when only a note's rank changes.
     */
    private boolean locationLocked = false;
    /**
     * The one ChangeHandler registered on this sequence's own change types and on every held doc
     * ref, cross ref, comment, feature, extra feature and note. A single postChange therefore sees
     * changes from all of them.
     */
    private ChangeHandler listener;
    /**
     * Built in setNoteSet on the creation path. Until then getNoteSet, getAnnotation and
     * getRichAnnotation return null.
     */
    private AnnotationHolder annotation;
    /**
     * Stays null until setComments runs during creation. getComments may later replace it with a
     * rebuilt set.
     */
    private Set<Comment> comments;
    private Set<RankedCrossRef> crossRefs;
    private Set<RankedDocRef> docRefs;
    private Set<BioEntryRelationship> relationships;
    private String description;
    private String division;
    private String identifier;
    private String name = "";
    private String accession = "";
    /**
     * Holds the entry version. getVersion returns it, and equals, hashCode and compareTo use it as
     * their last key.
     */
    private int depth = 0;
    private NCBITaxon taxon;
    private Namespace namespace;
    /**
     * Parsed features, kept in a synchronized TreeSet ordered by featureComparator. initFeatures
     * creates it, and orderFeatures replaces it with a new set.
     */
    private SortedSet<RichFeature> features;
    /**
     * Translation-frame and colour features. The creation branch of reconcileExtraFeatures creates
     * the set, and getComments writes the set's contents into the comment text.
     */
    private SortedSet<RichFeature> extraFeatureSet;
    /**
     * Starts at 0.0. setSeqVersion compares it with equals, so assigning an equal Double is a
     * no-op.
     */
    private Double seqVersion = 0.0;
    private boolean circular = false;
    /**
     * Null until setSymbolList or restoreSymbolList runs. After that it carries an ALWAYS_VETO
     * listener, which applyEdit lifts only for the duration of one edit.
     */
    private SymbolList symbolList;

    /**
     * Stores only the element and the handler. Every collection field stays null until the element
     * calls the matching setter while isCreated is true; each setter initializes its own set on
     * that path.
     */
    public RichSequenceImpl(RichSeqElementImpl seqElement) {
        this.seqElement = seqElement;
        listener = new ChangeHandler();
    }

    /**
     * True while the element is still building this record. The setters use it to choose between
     * direct assignment and a compared, event-firing update.
     */
    final boolean isCreated() {
        return seqElement.isCreated();
    }

    // Node methods

    /**
     * Returns this sequence if it is of the requested type, otherwise
     * looks the cookie up from the sequence element.
     */
    @Override
    public final <T extends Node.Cookie> T getCookie(Class<T> type) {
        // A cookie type that this class implements, or a supertype of it such as SequenceSelector,
        // is answered with this object. Any other type is looked up on the element.
        if (type.isAssignableFrom(this.getClass())) {
            return type.cast(this);
        }
        return seqElement.getCookie(type);
    }

    // BioEntry

    /**
     * A RichSequence is always a parent of itself
     */
    @Override
    public final RichSequence getParent() {
        return this;
    }

    @Override
    public final RichLocation getSelectionLocation() {
        // The location spans the whole sequence, 1 to length(). For a circular sequence of 300
        // symbols it is 1..300 with circular length 300; a linear sequence keeps circular length
        // 0.
        RichLocation loc = new SimpleRichLocation(new SimplePosition(1), new SimplePosition(length()), 0);
        if (getCircular()) {
            loc.setCircularLength(length());
        }
        return loc;
    }

    @Override
    public final void setSelectedSequence(RichLocation loc) {
        // The selection is not stored, only broadcast. With no SELECTION listeners no event is
        // built at all. The location passes through LocationUtil.cloneLocation before it is handed
        // to listeners.
        synchronized(selectionLock) {
            if (hasListeners(SequenceSelector.SELECTION)) { // optimization!
                ChangeEvent ev;
                ev = new ChangeEvent(this,
                        SequenceSelector.SELECTION, LocationUtil.cloneLocation(loc), null);
                ChangeSupport cs = getChangeSupport(SequenceSelector.SELECTION);
                synchronized (cs) {
                    // Both events fire back to back under the ChangeSupport monitor. There is no
                    // state change between them for a listener to veto.
                    cs.firePreChangeEvent(ev);
                    cs.firePostChangeEvent(ev);
                }
            }
        }
    }

    @Override
    public final boolean isModified() {
        return modified;
    }

    @Override
    public final void setModified(boolean b) {
        // The write lock wraps both branches, so the flag and the push to the element change under
        // the same lock as the mutation that called this method.
        Object token = writeLock();
        try {
            // Clearing the flag fires only a pre-change MODIFIED event, and only when changes are
            // not suspended. With changes suspended, the flag is still cleared, but the call is
            // logged instead.
            if (!b) {
                modified = false;
                if (!isChangeSuspended()) {
                    if (hasListeners(AtomicModifiable.MODIFIED)) {
                        ChangeSupport cs = getChangeSupport(AtomicModifiable.MODIFIED);
                        synchronized (cs) {
                            cs.firePreChangeEvent(new ChangeEvent(this, AtomicModifiable.MODIFIED, null, null));
                        }
                    }
                } else {
                    logger.severe("Attempting to unmodified a modified sequence without firing event");
                }
            } else {
                // Every call that sets the flag also commits to the element. The element is only
                // rewritten on a call that finds the flag already set. That call runs
                // changeSequence, fires a post-change MODIFIED event and clears the flag in
                // finally. Successive calls therefore alternate between marking and pushing.
                boolean hasSomeModifications = modified;
                modified = true;
                commit();
                if (!isChangeSuspended()) {
                    if (hasSomeModifications) {
                        // RichSequence differs from the datamodel
                        try {
                            // The element is rewritten between suspendDocumentChanges and
                            // resumeDocumentChanges. A SrcException from it reaches callers as a
                            // ChangeVetoException that keeps the original as its cause.
                            seqElement.suspendDocumentChanges();
                            seqElement.changeSequence();
                            seqElement.resumeDocumentChanges();
                            if (hasListeners(AtomicModifiable.MODIFIED)) {
                                ChangeSupport cs = getChangeSupport(AtomicModifiable.MODIFIED);
                                synchronized (cs) {
                                    cs.firePostChangeEvent(new ChangeEvent(this, AtomicModifiable.MODIFIED, null, null));
                                }
                            }
                        } catch (SrcException ex) {
                            ChangeVetoException cve = new ChangeVetoException(ex.getLocalizedMessage());
                            cve.initCause(ex);
                            throw cve;
                        } finally {
                            // Runs whether the push succeeded or threw, so the flag is false after
                            // every push attempt.
                            modified = false;  // reset modification
                        }
                    }
                }
            }
        } finally {
            releaseWriteLock(token);
        }
    }

    /**
     * Pending-change flag, read by isModified and driven by setModified.
     */
    private boolean modified = false;
    /**
     * Written by suspendChanges. While it is true, setModified neither fires MODIFIED events nor
     * pushes the record to the element.
     */
    private boolean changeSuspended = false;

    @Override
    public final boolean isChangeSuspended() {
        return changeSuspended;
    }

    @Override
    public final synchronized void suspendChanges(boolean flag) {
        changeSuspended = flag;
    }


    /**
     * 0 means the parsed annotation still matches the symbols. ChangeHandler raises it through
     * setCorrupted, with a cap of 2, and restore sets it back to 0.
     */
    private int corruptionLevel = 0;
    /**
     * The thread of the last setCorrupted call that got past the same-thread check. Another call
     * from that thread returns at once.
     */
    private Thread corruptingThread;
    /**
     * Once true, the corruption dialog is not shown again for this instance; nothing in this class
     * sets it back to false.
     */
    private boolean corruptionNotified = false;

    /**
     * AtomicModifiable and a ReadLockable implementation
     * Writelock must be handled through this object to maintain atomicity.
     * Synchronized on seqElement.get_ModelLock()
     */
    private int writeLockDepth;

    @Override
    public final Object writeLock() throws ChangeVetoException {
        // Three steps in order: take the element's lock, lock the active document, then count.
        // refreshWriteLockable runs before the increment, so the outermost call still sees depth
        // 0.
        synchronized (seqElement.get_ModelLock()) {
            try {
                Object token = seqElement.take_Lock();
                refreshWriteLockable();
                writeLockDepth++;
                return token;
            } catch (SrcException ex) {
                // The element's SrcException becomes a ChangeVetoException with the cause
                // attached, so callers only deal with the BioJava veto type.
                ChangeVetoException ce = new ChangeVetoException(ex.getLocalizedMessage());
                ce.initCause(ex);
                throw ce;
            }
        }
    }

    /**
     * Synchronized on seqElement.get_ModelLock()
     */
    @Override
    public final void releaseWriteLock(Object token) throws ChangeVetoException {
        // Reverses writeLock: decrement, unlock the active document, then release the element lock
        // with the token that the matching writeLock returned. Each lock call locks the document
        // once and each release unlocks it once, so nested pairs stay balanced.
        synchronized (seqElement.get_ModelLock()) {
            try {
                writeLockDepth--;
                synchronized (seqElement.get_ModelLock()) {
                    if (activeLockable != null) {
                        activeLockable.writeUnlockDocument();
                    }
                }
                seqElement.release_Lock(token);
            } catch (SrcException ex) {
                ChangeVetoException ce = new ChangeVetoException(ex.getLocalizedMessage());
                ce.initCause(ex);
                throw ce;
            }
        }
    }

    @Override
    public final Object masterWriteLock() {
        // Takes the lock by the same steps as writeLock, including the document lock and the depth
        // count. It must be paired with releaseWriteLock in the same way.
        synchronized (seqElement.get_ModelLock()) {
            try {
                Object token = seqElement.take_Lock();
                refreshWriteLockable();
                writeLockDepth++;
                return token;
            } catch (SrcException ex) {
                ChangeVetoException ce = new ChangeVetoException(ex.getLocalizedMessage());
                ce.initCause(ex);
                throw ce;
            }
        }
    }

    @Override
    public final void readLock() {
        // Read locks are delegated to the element alone. No WriteLockable document is touched and
        // the depth count is not changed.
        seqElement.take_ReadLock();
    }

    @Override
    public final void releaseReadLock() {
        seqElement.release_ReadLock();
    }

    @Override
    public final boolean isWriteLocked() {
        // Always throws. The lock state lives in the element and is not queried here.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Writelocks the document represented by this lockable
     * One WriteLockable can be registered per RichSequence
     */
    private WeakReference<WriteLockable> primaryLockable;
    /**
     * A lockable passed to removeWriteLockable that was not the pending primary. At the next
     * outermost lock it is deactivated if it is the active one, then dropped.
     */
    private WeakReference<WriteLockable> secondaryLockable;
    /**
     * The document that every writeLock/releaseWriteLock pair locks and unlocks. Only
     * refreshWriteLockable changes it, and only at depth 0, so a nested pair never unlocks a
     * different document from the one it locked.
     */
    private WriteLockable activeLockable;
    /**
     * Guards primaryLockable and secondaryLockable. addWriteLockable and removeWriteLockable hold
     * only this monitor, not the model lock.
     */
    private final Object lockableMonitor = new Object();

    @Override
    public final void addWriteLockable(WriteLockable lockable) {
        synchronized (lockableMonitor) {
            // A new registration replaces any lockable still pending. It becomes active at the
            // next outermost writeLock, not here. Holding it weakly means a collected document
            // simply never activates.
            primaryLockable = new WeakReference<WriteLockable>(lockable);
        }
    }

    @Override
    public final void removeWriteLockable(WriteLockable lockable) {
        synchronized (lockableMonitor) {
            // Assume primary is being first removed
            if (primaryLockable != null) {
                // A lockable that is still pending as primary is forgotten right away. Any other
                // lockable, including the active one, is queued as secondary for
                // refreshWriteLockable to clear.
                WriteLockable primary = primaryLockable.get();
                if (primary != null) {
                    if (primary == lockable) {
                        primaryLockable = null;
                        return;
                    }
                }
            }
            secondaryLockable = new WeakReference<WriteLockable>(lockable);
        }
    }

    /**
     * Try to dereference writelockables that have been garbage collected
     * or not yet activated
     */
    private void refreshWriteLockable() {
        synchronized (seqElement.get_ModelLock()) {
            // Can only get activate as depth == 0
            if (writeLockDepth == 0) {
                synchronized (lockableMonitor) {
                    // Remove old secondary
                    if (secondaryLockable != null) {
                        // The queued secondary only deactivates the document when it is the one
                        // now active. It is discarded either way.
                        WriteLockable secondary = secondaryLockable.get();
                        if (secondary != null) {
                            if (secondary == activeLockable) {
                                activeLockable = null;
                            }
                        }
                    }
                    secondaryLockable = null;
                    // Put in new primary
                    if (primaryLockable != null) {
                        // If the pending primary has been collected, get() returns null and the
                        // previous active lockable stays in place.
                        WriteLockable primary = primaryLockable.get();
                        if (primary != null) {
                            activeLockable = primary;
                        }
                    }
                    primaryLockable = null;
                }
            }
            // Runs on every lock, nested or not, so each writeLock call is matched by exactly one
            // writeLockDocument and each releaseWriteLock by one writeUnlockDocument.
            if (activeLockable != null) {
                activeLockable.writeLockDocument();    // Writelock active document
            }
        }
    }

    /**
     * Forcefully commits any cached Sequence changes to the SeqElement
     */
    @Override
    public final void commit() {
        // setModified(true) calls this every time it sets the flag, before any push to the
        // element.
        seqElement._commit();
    }

    /**
     * Determine whether the Sequence is being corrupted
     */
    @Override
    public final boolean isCorrupted() {
        synchronized(corruptionLock) {
            return corruptionLevel > 0;
        }
    }

    /**
     * Synchronized on corruptionLock
     */
    @Override
    public final void setCorrupted(boolean b) {
        // Worked run from level 0. true gives level 1 and schedules the notice. true again from
        // another thread gives 2. A third true stays at 2. false only lowers 1 to 0, so level 2
        // stays until restore().
        final int MAX_CORRUPTION_LEVEL = 2;
        synchronized(corruptionLock) {
            // A call from the thread that made the last accepted call is ignored, whether it asks
            // for true or false.
            if (Thread.currentThread() == corruptingThread) {
                return;
            }
            corruptingThread = Thread.currentThread();  // Reset thread
            if (b) {
                // Corruption level starts at 0 - corruption notice is thrown
                // only at first increment from 0 level
                int c = corruptionLevel;
                corruptionLevel++;
                // Allow a very small amount of corruption to occur - say,
                // if a function calls a second corrupting function
                if (corruptionLevel > MAX_CORRUPTION_LEVEL) {
                    corruptionLevel = MAX_CORRUPTION_LEVEL;
                }
                // The notice is tied to the step away from level 0 and to corruptionNotified.
                // Later rises, and rises after a restore, show nothing.
                if (!corruptionNotified && c == 0) {
                    corruptionNotified = true;
                    Runnable r;
                    // The dialog runs later on the event dispatch thread. This call only queues it
                    // while corruptionLock is held.
                    SwingUtilities.invokeLater(r = new Runnable() {
                            @Override
                            public final void run() {
                                String facade = NbBundle.getMessage(RichSequenceImpl.class, "STR_corrupted");
                                NotifyDescriptor descriptor = new NotifyDescriptor.Message(facade, NotifyDescriptor.INFORMATION_MESSAGE);
                                DialogDisplayer.getDefault().notify(descriptor);
                            }
                        });
                }
            } else {
                if (corruptionLevel == 1) {
                    corruptionLevel = 0;
                }
            }
            logger.log(Level.FINE, "Corruption = {0}", corruptionLevel);
        }
    }

    /**
     * Restore document to corruption level 0
     */
    @Override
    public final void restore() {
        // Resets the level without corruptionLock and leaves corruptingThread and
        // corruptionNotified as they are. ChangeHandler calls it once the data object is no longer
        // modified.
        corruptionLevel = 0;
        logger.fine("Restore");
    }

    // Locatable
    private static final Comparator<RichFeature> featureComparator = new FeatureComparator();
    private final Object corruptionLock = new Object();
    private final Object locationLock = new Object();

    @Override
    public final boolean isLocatable() {
        // Are there any external references to document name
        return locationLocked == false;
    }

    @Override
    public final boolean lockLocation() {
        // Always succeeds. From here on setLocation leaves the identifier unchanged.
        synchronized (locationLock) {
            locationLocked = true;
            return true;
        }
    }

    @Override
    public final boolean unlockLocation() {
        synchronized (locationLock) {
            if (!isLocatable()) {
                return false;
            }
            locationLocked = false;
            return true;
        }
    }

    @Override
    public final RichIdentifier getLocation() {
        // Builds a fresh identifier from this record's current namespace, name, accession and
        // version on every call.
        return RichIdentifier.create(this);
    }

    @Override
    public final void setLocation(RichIdentifier identifier) throws ChangeVetoException {
        Object token = writeLock();
        try {
            // A locked location ignores the call without an event or an exception. The finally
            // block still releases the lock.
            if (!isLocatable()) {
                return;
            }
            if (!isCreated()) {
                RichIdentifier old = RichIdentifier.create(this);
                // An identical identifier causes no events, no veto check and no modification.
                if (old.equals(identifier)) {
                    return;
                }
                String name = identifier.getName();
                // Validate name length
                final int MAX_DNAME_LENGTH = 16;
                // Names longer than 16 characters are cut to their first 16. For a 20-character
                // name, characters 1 to 16 are kept. The cut is made on the caller's identifier
                // object and is only logged.
                if (name.length() > MAX_DNAME_LENGTH) {
                    final String NAME_TOO_LONG = "STR_nametoolong";
                    String facade = NbBundle.getMessage(RichSeqElementImpl.class, NAME_TOO_LONG);
                    logger.info(facade);
                    identifier.setName(name.substring(0, MAX_DNAME_LENGTH));
                }
                final ChangeEvent ev = new ChangeEvent(this, Locatable.LOCATION, identifier, old);
                final PropertyChangeEvent pce = new PropertyChangeEvent(ev.getSource(), "seqname", ev.getPrevious(), ev.getChange());
                // Veto check with Node impl
                seqElement.checkVetoablePropertyChange(pce);
                if (hasListeners(Locatable.LOCATION)) {
                    ChangeSupport cs = getChangeSupport(Locatable.LOCATION);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ev);
                        // Set up actual seqName
                        namespace = identifier.getNamespace();
                        this.name = identifier.getName();
                        accession = identifier.getAccession();
                        depth  = identifier.getVersion();
                        seqElement._CheckName(identifier);
                        cs.firePostChangeEvent(ev);
                    }
                } else {
                    namespace = identifier.getNamespace();
                    this.name = identifier.getName();
                    accession = identifier.getAccession();
                    depth  = identifier.getVersion();
                    seqElement._CheckName(identifier);
                }
                logger.log(Level.FINE, "Location change: {0}", identifier == null ? "null" : identifier.toString());
                // Two property events follow on the element. The first is seqname, carrying the
                // old and new identifiers. The second is sequence, carrying the ChangeEvent itself
                // as its new value.
                seqElement.fire_OwnPropertyChange(pce);
                seqElement.fire_OwnPropertyChange(new PropertyChangeEvent(ev.getSource(), "sequence", null, ev));
                setModified(true);
            } else {
                namespace = identifier.getNamespace();
                name = identifier.getName();
                accession = identifier.getAccession();
                depth  = identifier.getVersion();
                seqElement._CheckName(identifier);
            }
        } catch (SrcException ex) {
            ChangeVetoException cve = new ChangeVetoException(ex.getLocalizedMessage());
            cve.initCause(ex);
            throw cve;
        } finally {
            releaseWriteLock(token);
        }
    }

    @Override
    public final Namespace getNamespace() {
        return namespace;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getAccession() {
        return accession;
    }

    @Override
    public final int getVersion() {
        return depth;
    }

    /**
     * Returns a Set of notes about this sequence
     */
    @Override
    public final Set<Note> getNoteSet() {
        // Returns the holder's live note set. It is null until setNoteSet has run on the creation
        // path.
        return annotation.getNoteSet();
    }

    @Override
    public final void setNoteSet(Set<Note> noteSet) throws ChangeVetoException {
        // On the creation path the holder is made once. A Retyper re-fires its ANNOTATION events
        // as ANNOTATION events of this sequence, and this sequence's handler is added for that
        // type, so note changes reach the same postChange as everything else.
        if (seqElement.isCreated()) {
            assert (annotation == null) : "Error: annotations were not null";
            if (annotation == null) {
                annotation = new AnnotationHolder();
                annotationForwarder = new ChangeForwarder.Retyper(this, getChangeSupport(Annotatable.ANNOTATION), Annotatable.ANNOTATION);
                annotation.addChangeListener(annotationForwarder, Annotatable.ANNOTATION);
                this.addChangeListener(listener, Annotatable.ANNOTATION);
            }
        }
        // After creation this call merges the notes (AnnotationHolder.setNoteSet) rather than
        // replacing the set.
        annotation.setNoteSet(noteSet);
    }

    public final Annotation getAnnotation() {
        return getRichAnnotation();
    }

    @Override
    public final RichAnnotation getRichAnnotation() {
        return annotation;
    }

    // Taxon
    @Override
    public final NCBITaxon getTaxon() {
        return taxon;
    }

    @Override
    public final void setTaxon(NCBITaxon taxon) throws ChangeVetoException {
        Object token = writeLock();
        try {
            if (!isCreated()) {
                // The taxon is compared by identity, not with equals. An equal but distinct
                // NCBITaxon object therefore counts as a change, fires TAXON events and marks the
                // record modified.
                if (this.taxon != null && this.taxon == taxon) {
                    return;
                } else if (this.taxon == null && taxon == null) {
                    return;
                }
                if (hasListeners(BioEntry.TAXON)) {
                    ChangeEvent ce = new ChangeEvent(this,
                            BioEntry.TAXON, taxon, this.taxon);
                    ChangeSupport cs = getChangeSupport(BioEntry.TAXON);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        this.taxon = taxon;
                        cs.firePostChangeEvent(ce);
                    }
                } else {
                    this.taxon = taxon;
                }
                logger.log(Level.FINE, "Taxon changed: {0}", this.taxon == null ? "null" : this.taxon.toString());
                setModified(true);
            } else {
                this.taxon = taxon;
            }
        } finally {
            releaseWriteLock(token);
        }
    }

    // Identifier
    @Override
    public final String getIdentifier() {
        return identifier;
    }

    @Override
    public final void setIdentifier(String identifier) throws ChangeVetoException {
        Object token = writeLock();
        try {
            if (!isCreated()) {
                // Null-safe equals comparison. Both null, or equal strings, return before any
                // event or modification.
                if (this.identifier != null && this.identifier.equals(identifier)) {
                    return;
                } else if (this.identifier == null && identifier == null) {
                    return;
                }
                if (hasListeners(BioEntry.IDENTIFIER)) {
                    ChangeEvent ce = new ChangeEvent(this,
                            BioEntry.IDENTIFIER, identifier, this.identifier);
                    ChangeSupport cs = getChangeSupport(BioEntry.IDENTIFIER);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        this.identifier = identifier;
                        cs.firePostChangeEvent(ce);
                    }
                } else {
                    this.identifier = identifier;
                }
                logger.log(Level.FINE, "Identifier changed: {0}", identifier == null ? "null" : identifier);
                setModified(true);
            } else {
                this.identifier = identifier;
            }
        } finally {
            releaseWriteLock(token);
        }
    }

    // Division
    @Override
    public final String getDivision() {
        return division;
    }

    @Override
    public final void setDivision(String division) throws ChangeVetoException {
        Object token = writeLock();
        try {
            if (!isCreated()) {
                // Same null-safe no-op test as setIdentifier. Only a real change fires DIVISION
                // events and marks the record modified.
                if (this.division != null && this.division.equals(division)) {
                    return;
                } else if (this.division == null && division == null) {
                    return;
                }
                if (hasListeners(BioEntry.DIVISION)) {
                    ChangeEvent ce = new ChangeEvent(this,
                            BioEntry.DIVISION, division, this.division);
                    ChangeSupport cs = getChangeSupport(BioEntry.DIVISION);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        this.division = division;
                        cs.firePostChangeEvent(ce);
                    }
                } else {
                    this.division = division;
                }
                logger.log(Level.FINE, "Division changed: {0}", division == null ? "null" : division);
                setModified(true);
            } else {
                this.division = division;
            }
        } finally {
            releaseWriteLock(token);
        }
    }

    // Description
    @Override
    public final String getDescription() {
        return description;
    }

    @Override
    public final void setDescription(String s) throws ChangeVetoException {
        Object token = writeLock();
        // Line breaks are flattened before the comparison. The two-character ";\n" and ";\r" pairs
        // go first, so the semicolon goes with the break. For example "a;\nb\rc" becomes "a b c".
        // A null description is kept as null.
        if (s != null) {
            s = s.replace(";\n", " ");
            s = s.replace(";\r", " ");
            s = s.replace('\n', ' ');
            s = s.replace('\r', ' ');
        }
        try {
            if (!isCreated()) {
                if (this.description != null && this.description.equals(s)) {
                    return;
                } else if (this.description == null && s == null) {
                    return;
                }
                if (hasListeners(BioEntry.DESCRIPTION)) {
                    ChangeEvent ce = new ChangeEvent(this,
                            BioEntry.DESCRIPTION, s, this.description);
                    ChangeSupport cs = getChangeSupport(BioEntry.DESCRIPTION);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        this.description = s;
                        cs.firePostChangeEvent(ce);
                    }
                } else {
                    this.description = s;
                }
                logger.log(Level.FINE, "Description changed: {0}", s == null ? "null" : s);
                setModified(true);
            } else {
                this.description = s;
            }
        } finally {
            releaseWriteLock(token);
        }
    }

    /**
     * Equality is determined by namespace, name, accession and version.
     */
    @Override
    public final boolean equals(Object o) {
        // Matches any BioEntry, not only this class, using namespace, name, accession and version.
        // namespace is dereferenced directly, so it must be set (through setLocation) before
        // equals, compareTo or hashCode is called.
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof BioEntry)) {
            return false;
        }

        BioEntry e = (BioEntry) o;
        if (!this.namespace.equals(e.getNamespace()) ||
                !this.name.equals(e.getName()) ||
                !this.accession.equals(e.getAccession()) ||
                this.depth != e.getVersion()) {
            return false;
        }
        return true;
    }

    public final int compareTo(Object o) {
        // Orders by namespace, then name, then accession, then version. The cast means a
        // non-BioEntry argument throws ClassCastException. For versions 3 and 1 with the other
        // fields equal, the result is 2.
        BioEntry e = (BioEntry) o;
        if (!this.namespace.equals(e.getNamespace())) {
            return this.namespace.compareTo(e.getNamespace());
        }
        if (!this.name.equals(e.getName())) {
            return this.name.compareTo(e.getName());
        }
        if (!this.accession.equals(e.getAccession())) {
            return this.accession.compareTo(e.getAccession());
        }
        return this.depth - e.getVersion();
    }

    @Override
    public final int hashCode() {
        // The usual 17/37 hash over the same four fields as equals, so equal entries hash alike.
        int hashcode = 17;
        hashcode = hashcode * 37 + this.namespace.hashCode();
        hashcode = hashcode * 37 + this.name.hashCode();
        hashcode = hashcode * 37 + this.accession.hashCode();
        hashcode = hashcode * 37 + this.depth;
        return hashcode;
    }

    @Override
    public final String toString() {
        // For namespace ns, name n1, accession a1 and version 2 this gives ns:n1/a1.2.
        return this.getNamespace() + ":" + this.getName() + "/" + this.getAccession() + "." + this.getVersion();
    }

    @Override
    public final Set<RankedDocRef> getRankedDocRefs() {
        // Returns the held TreeSet itself. It is null until setRankedDocRefs has run during
        // creation.
        return docRefs;
    }

    /**
     * The Retyper made in setNoteSet. It passes the holder's ANNOTATION events on as ANNOTATION
     * events of this sequence.
     */
    private ChangeListener annotationForwarder;
    private final Object docRefLock = new Object();
    private final Object commentsLock = new Object();
    private final Object commentLock = new Object();
    private final Object featureLock = new Object();
    private final Object selectionLock = new Object();
    /**
     * Weak references to the features chosen last by setSelectedFeature. That method clears and
     * refills the set, always under selectionLock.
     */
    private Set<WeakReference<RichFeature>> featureRefs = new HashSet<WeakReference<RichFeature>>();
    private final Object extraFeatureLock = new Object();
    private boolean featuresChanged = false;
    private final Object annotationLock = new Object();

    /**
     * After creation this turns the held refs into the incoming ones in one merge walk over two
     * sorted sequences: the held TreeSet and a sorted copy of refs. Held-only refs are removed,
     * incoming-only refs are added, and matched pairs are updated in place. During creation it
     * builds the TreeSet, registers the handler for RANKEDDOCREF and hangs it on every ref, docref
     * and crossref note.
     */
    final void setRankedDocRefs(Set<RankedDocRef> refs) throws ChangeVetoException {
        Object hold = writeLock();
        try {
            if (!seqElement.isCreated()) {
                // Turns ChangeHandler tracking on for the bulk update. The finally block turns it
                // off again on every path, including the creation path.
                setSuspended(false);

                // grab the events
                Set<RankedDocRef> toRemove = new HashSet<>();
                Set<RankedDocRef> toAdd = new HashSet<>();
                Map<RankedDocRef, RankedDocRef> toMod = new HashMap<>();

                // now we can begin
                Iterator<RankedDocRef> ti = getRankedDocRefs().iterator();
                // sort the incoming set into a temporary set
                SortedSet<RankedDocRef> shifted = Util.getTreeSetFromSet(refs);
                Iterator<RankedDocRef> di = shifted.iterator();
                RankedDocRef t = null;
                RankedDocRef d = null;
                boolean tn = true;
                boolean dn = true;
                // Numbers the merged result from 1. Only refs that end up held, matched or added,
                // take a rank, so removed refs leave no gaps.
                int rank = 1;
                int i;
                // Exactly one element per side is pending at a time. tn and dn say whether a side
                // needs a fresh one. The loop stops as soon as a side that needs one has none
                // left.
                while (true) {
                    if (tn) {
                        if (ti.hasNext()) {
                            t = ti.next();
                            tn = false;
                        } else break;
                    }
                    if (dn) {
                        if (di.hasNext()) {
                            d = di.next();
                            dn = false;
                        } else break;
                    }
                    // Worked case: held [p, r], incoming [p, q, r]. p equals p, so p is kept with
                    // rank 1. r is greater than q, so q is added with rank 2 and r stays pending.
                    // r equals r, so r is kept with rank 3. rank ends at 4, and the assertion
                    // checks it against the 3 held refs.
                    i = t.compareTo(d);
                    if (i < 0) {
                        toRemove.add(t);
                        tn = true;
                    } else if (i > 0) {
                        toAdd.add(d);
                        if (d.getRank() != rank) {
                            d.setRank(rank);
                        }
                        rank++;
                        dn = true;
                    } else {
                        if (t.getRank() != rank) {
                            t.setRank(rank);
                        }
                        toMod.put(t, d);
                        rank++;
                        tn = true;
                        dn = true;
                    }
                }
                // After the loop each side can still hold one pending element. A pending held ref
                // and all later held refs are removed. A pending incoming ref and all later
                // incoming refs are added with the next ranks.
                if (!tn) toRemove.add(t);
                while (ti.hasNext()) toRemove.add(ti.next());
                if (!dn) {
                    toAdd.add(d);
                    if (d.getRank() != rank) {
                        d.setRank(rank);
                    }
                    rank++;
                }
                while (di.hasNext()) {
                    d = di.next();
                    toAdd.add(d);
                    if (d.getRank() != rank) {
                        d.setRank(rank);
                    }
                    rank++;
                }

                // Removals run first, then in-place updates, then additions. Each removal and
                // addition goes through the single-item method, which fires events, moves
                // listeners and marks the record modified.
                if (!toRemove.isEmpty()) {
                    for (RankedDocRef t2 : toRemove)
                        removeRankedDocRef(t2);
                }
                if (!toMod.isEmpty()) {
                    for (RankedDocRef ie2 : toMod.keySet()) {
                        RankedDocRef rdr = toMod.get(ie2); // incoming value to compare with
                        // For a matched pair only the docref's crossref, crossref notes and remark
                        // take the incoming values. The held objects, and the listeners on them,
                        // stay in place.
                        DocRef dr = ie2.getDocumentReference();
                        DocRef et = rdr.getDocumentReference();
                        CrossRef c = dr.getCrossref();
                        CrossRef ce = et.getCrossref();
                        // A different crossref, or one newly set or cleared, replaces the held
                        // crossref as a whole. When both sides carry an equal crossref, its notes
                        // are merged instead with the same walk as the refs.
                        if ((c != null && !c.equals(ce)) || (c == null && ce != null)) {
                            // just change the crossref, not the whole docref
                            dr.setCrossref(ce);
                            logger.log(Level.FINE, "RankedDocRef docref crossref modified: {0}{1}", new Object[]{ie2.toString(), String.valueOf(c)});
                            setModified(true);
                        } else if ((c != null) || (ce != null)) {
                            // sort through the notes
                            Set<Note> notes = new HashSet<>(); Set<Note> noteEvents = new HashSet<>(); Map<Note, Note> toModNotes = new HashMap<>();
                            Iterator<Note> ni = c.getNoteSet().iterator();
                            Iterator<Note> nei = ce.getNoteSet().iterator();
                            Note n = null;
                            Note ne = null;
                            int noteRank = 1;
                            while (true) {
                                if (n == null) {
                                    if (ni.hasNext()) {
                                        n = ni.next();
                                    } else break;
                                }
                                if (ne == null) {
                                    if (nei.hasNext()) {
                                        ne = nei.next();
                                    } else break;
                                }
                                i = n.compareTo(ne);
                                if (i < 0) {
                                    notes.add(n);
                                    n = null;
                                } else if (i > 0) {
                                    noteEvents.add(ne);
                                    if (ne.getRank() != noteRank) {
                                        ne.setRank(noteRank);
                                    }
                                    noteRank++;
                                    ne = null;
                                } else {
                                    if (n.getRank() != noteRank) {
                                        n.setRank(noteRank);
                                    }
                                    toModNotes.put(n, ne);
                                    noteRank++;
                                    n = null;
                                    ne = null;
                                }
                            }
                            if (n != null) notes.add(n);
                            while (ni.hasNext()) notes.add(ni.next());
                            if (ne != null) {
                                noteEvents.add(ne);
                                if (ne.getRank() != noteRank) {
                                    ne.setRank(noteRank);
                                }
                                noteRank++;
                            }
                            while (nei.hasNext()) {
                                ne = nei.next();
                                noteEvents.add(ne);
                                if (ne.getRank() != noteRank) {
                                    ne.setRank(noteRank);
                                }
                                noteRank++;
                            }

                            // Notes are removed and added through the crossref's annotation. A
                            // matched note keeps its object and takes the incoming value only when
                            // the value differs, null-safely.
                            if (!notes.isEmpty()) {
                                RichAnnotation ann = (RichAnnotation) c.getAnnotation();
                                for (Note ne2 : notes) {
                                    ann.removeNote(ne2);
                                    logger.log(Level.FINE, "RankedDocRef changed, crossref note removed: {0}: {1}", new Object[]{c.toString(), ne2.toString()});
                                    setModified(true);
                                }
                            }
                            if (!toModNotes.isEmpty()) {
                                String from;
                                String to;
                                for (Note ne2 : toModNotes.keySet()) {
                                    n = toModNotes.get(ne2);
                                    from = ne2.getValue();
                                    to = n.getValue();
                                    if ((from == null && to != null) || (from != null && !from.equals(to))) {
                                        ne2.setValue(to);
                                        logger.log(Level.FINE, "RankedDocRef docref:{0} crossref note changed from: {1} to: {2}", new Object[]{c.toString(), from, to});
                                        setModified(true);
                                    }
                                }
                            }
                            if (!noteEvents.isEmpty()) {
                                RichAnnotation ann = (RichAnnotation) c.getAnnotation();
                                for (Note ne2 : noteEvents) {
                                    ann.addNote(ne2);
                                    logger.log(Level.FINE, "RankedDocRef changed, crossref note added: {0}: {1}", new Object[]{c.toString(), ne2.toString()});
                                    setModified(true);
                                }
                            }
                        }

                        // The remark is compared null-safely and copied only when it differs. Each
                        // such change marks the record modified.
                        String from = dr.getRemark();
                        String to = et.getRemark();
                        if ((from != null && !from.equals(to)) || (from == null && to != null)) {
                            dr.setRemark(to);
                            logger.log(Level.FINE, "RankedDocRef docref remark: {0}: {1}", new Object[]{ie2.toString(), from});
                            setModified(true);
                        }
                    }
                }
                if (!toAdd.isEmpty()) {
                    for (RankedDocRef s : toAdd)
                        addRankedDocRef(s);
                }
                // Checks the merge result: after all removals and additions the held count must
                // equal the number of ranks handed out.
                assert (docRefs.size() == rank - 1) : "Error counting docrefs";
                return;
            }

            // while the sequence is being created: set directly, no events fired
            synchronized (docRefLock) {
                // Creation path: refs are stored directly, with no events, no locale check and no
                // circular-length stamping.
                assert docRefs == null : "Error: rankeddocrefs were not null";
                if (docRefs == null) {
                    docRefs = new TreeSet<>();
                    addChangeListener(listener, BioEntry.RANKEDDOCREF);
                }
            }
            // An empty input still leaves docRefs as an empty TreeSet, so later calls such as
            // updateCircularLengths never meet null.
            if (refs.isEmpty()) return; // nothing to do
            docRefs.addAll(refs);
            for (RankedDocRef rd : docRefs) {
                // The same handler listens on each ref's location and rank, its docref's crossref
                // and remark, and every crossref note. removeRankedDocRef detaches the same set of
                // listeners.
                rd.addChangeListener(listener, RankedDocRef.LOCATION);
                rd.addChangeListener(listener, RankedDocRef.RANK);
                DocRef dr = rd.getDocumentReference();
                dr.addChangeListener(listener, DocRef.CROSSREF);
                dr.addChangeListener(listener, DocRef.REMARK);
                CrossRef cr = dr.getCrossref();
                if (cr != null) {
                    Set<Note> noteset = cr.getNoteSet();
                    for (final Note n : noteset)
                        addNoteListeners(n);
                }
            }
        } finally {
            setSuspended(true);
            releaseWriteLock(hold);
        }
    }

    @Override
    public final void addRankedDocRef(RankedDocRef ref) throws ChangeVetoException {
        Object hold = writeLock();
        try {
            // Not allowed during creation, where setRankedDocRefs fills the set directly.
            if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            if (ref == null) {
                assert false : NbBundle.getMessage(RichSequenceImpl.class, "LBL_docrefnull");
                return;
            }

            // The passed ref's location is stamped with the current length before the duplicate
            // check, so it is stamped even if an equal ref is already held.
            if (getCircular()) ref.getLocation().setCircularLength(length());

            if (docRefs.contains(ref)) return; // already added

            // A location that is not a locale source is vetoed before anything is added.
            checkLocaleLocation(ref.getLocation());
            if (hasListeners(BioEntry.RANKEDDOCREF)) {
                ChangeEvent ce = new ChangeEvent(this, BioEntry.RANKEDDOCREF, ref, null);
                ChangeSupport cs = getChangeSupport(BioEntry.RANKEDDOCREF);
                synchronized (cs) {
                    cs.firePreChangeEvent(ce);
                    docRefs.add(ref);
                    cs.firePostChangeEvent(ce);
                }
            } else docRefs.add(ref);
            ref.addChangeListener(listener, RankedDocRef.LOCATION);
            ref.addChangeListener(listener, RankedDocRef.RANK);
            DocRef dr = ref.getDocumentReference();
            dr.addChangeListener(listener, DocRef.CROSSREF);
            dr.addChangeListener(listener, DocRef.REMARK);
            CrossRef cr = dr.getCrossref();
            if (cr != null) {
                Set<Note> noteset = cr.getNoteSet();
                for (final Note n : noteset)
                    addNoteListeners(n);
            }
            logger.log(Level.FINE, "RankedDocRef added: {0}", ref.toString());
            setModified(true);
        } finally {
            releaseWriteLock(hold);
        }
    }

    public final void removeRankedDocRef(RankedDocRef ref) throws ChangeVetoException {
        Object hold = writeLock();
        try {
            if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            if (ref == null) {
                assert false : NbBundle.getMessage(RichSequenceImpl.class, "LBL_docrefnull");
                return;
            }
            if (!docRefs.contains(ref)) return; // nothing to remove
            if (hasListeners(BioEntry.RANKEDDOCREF)) {
                ChangeEvent ce = new ChangeEvent(this, BioEntry.RANKEDDOCREF, null, ref);
                ChangeSupport cs = getChangeSupport(BioEntry.RANKEDDOCREF);
                synchronized (cs) {
                    cs.firePreChangeEvent(ce);
                    docRefs.remove(ref);
                    cs.firePostChangeEvent(ce);
                }
            } else docRefs.remove(ref);
            // Detaches exactly the listeners that addRankedDocRef attached: ref location and rank,
            // docref crossref and remark, and the crossref's notes.
            ref.removeChangeListener(listener, RankedDocRef.LOCATION);
            ref.removeChangeListener(listener, RankedDocRef.RANK);
            DocRef dr = ref.getDocumentReference();
            dr.removeChangeListener(listener, DocRef.CROSSREF);
            dr.removeChangeListener(listener, DocRef.REMARK);
            CrossRef cr = dr.getCrossref();
            if (cr != null) {
                Set<Note> noteset = cr.getNoteSet();
                for (final Note n : noteset)
                    removeNoteListeners(n);
            }
            logger.log(Level.FINE, "RankedDocRef removed: {0}", ref.toString());
            setModified(true);
        } finally {
            releaseWriteLock(hold);
        }
    }

     // comment tools
    @Override
    public final Set<Comment> getComments() {
        // Rebuilds the comment set on each call. The held comments are first stripped of
        // extra-feature text. If extra features exist and at most one comment remains, the written
        // extra features are appended to that comment, or stand alone if there is none. With two
        // or more comments the extra features are not written. The field is replaced only when the
        // result differs.
        synchronized (commentsLock) {
            Set<Comment> test = FeatureUtilities.removeExtraFeaturesFromComments(this.comments);
            // Needs extraFeatureSet to exist, so reconcileExtraFeatures must have run first;
            // setComments calls it before it fills the comments.
            if (extraFeatureSet.isEmpty() == false) {
                if (test == null || test.size() > 1) {
                    // no single comment to append the extra features to
                } else {
                    String comment = "";
                    Iterator<Comment> i = test.iterator();
                    if (i.hasNext()) {
                        Comment unprocessedComment = i.next();
                        comment = unprocessedComment.getComment();
                    }
                    String extraFeatureComment = FeatureUtilities.writeExtraFeatures(this.extraFeatureSet);
                    // Joining: "abc" gives "abc", a newline, then the extra-feature text. "abc\n"
                    // gets no extra newline. An empty comment is replaced by the extra-feature
                    // text.
                    if (comment.endsWith("\n")) {
                        comment = comment + extraFeatureComment;
                    } else if (comment.length() > 0) {
                        comment = comment + "\n" + extraFeatureComment;
                    } else {
                        comment = extraFeatureComment;
                    }
                    // Generate new set of comments
                    test = new TreeSet<>();
                    // The single rebuilt comment always has rank 1.
                    test.add(new SimpleComment(comment, 1));
                }
            }
            if (!test.equals(this.comments)) {
                this.comments = test;
            }
            return this.comments;
        }
    }

    /**
     * Parses a single incoming comment into extra features and hands them to
     * reconcileExtraFeatures. Then, after creation, it merges the comment set with the same walk
     * as setRankedDocRefs; during creation it stores the set directly. commentsLock is taken
     * before the write lock.
     */
    final void setComments(Set set) throws ChangeVetoException { 
        synchronized (commentsLock) {
            Object hold = writeLock();
            try {
                Set<Comment> comments = Util.castSet(set, Comment.class);
                // An input that castSet cannot turn into comments is only logged. It then reaches
                // the else branch below.
                if (comments == null) {
                    logger.log(Level.INFO, "Comment not found in: {0}", this.toString());
                }
                // Only exactly one comment is parsed. A null, empty or multi-comment input reaches
                // the else branch, which reconciles against an empty set and so removes every
                // extra feature.
                if (comments != null && !comments.isEmpty() && comments.size() <= 1) {
                    Iterator<Comment> i = comments.iterator();
                    Comment firstComment = i.next();
                    String unprocessedComment = firstComment.getComment();
                    // parse into extra features
                    String[] lines = unprocessedComment.split("\\r\\n|\\n|\\r");
                    reconcileExtraFeatures(FeatureUtilities.generateExtraFeaturesFromComment(this, lines));

                    boolean hasNonSpecialLines = false;
                    StringBuffer processedComment = new StringBuffer();
                    for (int index = 0; index < lines.length; index++) {
                        // Lines that start with "FT " carry the extra features. The other lines
                        // are rejoined with LF and the last LF is dropped, so "x\r\nFT a\ny" gives
                        // "x\ny".
                        if (lines[index].startsWith("FT ") == false) {
                            processedComment.append(lines[index]);
                            processedComment.append('\n');
                            hasNonSpecialLines = true;
                        }
                    }
                    if (hasNonSpecialLines) {
                        //remove last newline
                        processedComment = processedComment.deleteCharAt(processedComment.length()-1);
                    }
                    String newComment = processedComment.toString();
                    // the stripped comment is built but not stored
                    Set<Comment> test = new TreeSet<>();
                    test.add(new SimpleComment(newComment, 1));
                } else {
                    //handle null or empty case as this is how commment column is cleared
                    reconcileExtraFeatures(new TreeSet<>());
                }

                if (!seqElement.isCreated()) {
                    setSuspended(false);

                    Set<Comment> toRemove = new HashSet<>();
                    Set<Comment> toAdd = new HashSet<>();

                    // The held side comes from getComments(), so the comparison is against the
                    // comments as getComments presents them.
                    Iterator<Comment> ti = getComments().iterator();
                    // sort the incoming set into a temporary set
                    SortedSet<Comment> shifted = Util.getTreeSetFromSet(set);
                    Iterator<Comment> di = shifted.iterator();
                    Comment t = null;
                    Comment d = null;
                    boolean tn = true;
                    boolean dn = true;
                    int rank = 1;
                    int i;
                    while (true) {
                        if (tn) {
                            if (ti.hasNext()) {
                                t = ti.next();
                                tn = false;
                            } else break;
                        }
                        if (dn) {
                            if (di.hasNext()) {
                                d = di.next();
                                dn = false;
                            } else break;
                        }
                        // A matched comment only has its rank renumbered. Unlike doc refs, there
                        // is no field-by-field update here.
                        i = t.compareTo(d);
                        if (i < 0) {
                            toRemove.add(t);
                            tn = true;
                        } else if (i > 0) {
                            toAdd.add(d);
                            if (d.getRank() != rank) {
                                d.setRank(rank);
                            }
                            rank++;
                            dn = true;
                        } else {
                            if (t.getRank() != rank) {
                                t.setRank(rank);
                            }
                            rank++;
                            tn = true;
                            dn = true;
                        }
                    }
                    if (!tn) toRemove.add(t);
                    while (ti.hasNext()) toRemove.add(ti.next());
                    if (!dn) {
                        toAdd.add(d);
                        if (d.getRank() != rank) {
                            d.setRank(rank);
                        }
                        rank++;
                    }
                    while (di.hasNext()) {
                        d = di.next();
                        toAdd.add(d);
                        if (d.getRank() != rank) {
                            d.setRank(rank);
                        }
                        rank++;
                    }

                    if (!toRemove.isEmpty()) {
                        for (Comment t2 : toRemove)
                            removeComment(t2);
                    }
                    if (!toAdd.isEmpty()) {
                        for (Comment s : toAdd)
                            addComment(s);
                    }
                    assert (this.comments.size() == rank - 1) : "Error counting comments";
                } else {
                    // while the sequence is being created: set directly, no events fired
                    synchronized (commentsLock) {
                        // Creation path: the set is filled directly, and only a RANK listener is
                        // hung on each comment.
                        assert this.comments == null : "Error: comments were not null";
                        if (this.comments == null) {
                            this.comments = new TreeSet<>();
                            addChangeListener(listener, BioEntry.COMMENT);
                        }
                    }
                    if (!set.isEmpty()) {
                        this.comments.addAll(set);
                        for (final Comment c : this.comments) {
                            c.addChangeListener(listener, Comment.RANK);
                        }
                    }
                }
            } finally {
                setSuspended(true);
                releaseWriteLock(hold);
            }
        }
    }

    @Override
    public final void addComment(Comment comment) throws ChangeVetoException {
        Object hold = writeLock();
        synchronized (commentLock) {
            assert comment != null : NbBundle.getMessage(RichSequenceImpl.class, "LBL_commentnull");
            try {
                if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                // An already held comment returns without an event. The write lock is still
                // released in finally.
                if (comments.contains(comment)) return; // already added
                if (hasListeners(BioEntry.COMMENT)) {
                    ChangeEvent ce = new ChangeEvent(this, BioEntry.COMMENT, comment, null);
                    ChangeSupport cs = getChangeSupport(BioEntry.COMMENT);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        comments.add(comment);
                        cs.firePostChangeEvent(ce);
                    }
                } else comments.add(comment);
                // Comments are only watched for rank changes. removeComment detaches the same
                // listener.
                comment.addChangeListener(listener, Comment.RANK);
                logger.log(Level.FINE, "Comment added: {0}", comment.toString());
                setModified(true);
            } finally {
                releaseWriteLock(hold);
            }
        }
    }

    public final void removeComment(Comment comment) throws ChangeVetoException {
        synchronized (commentLock) {
            // A null comment trips the assertion when assertions are on and otherwise returns
            // before any lock is taken.
            if (comment == null) {
                assert false : NbBundle.getMessage(RichSequenceImpl.class, "LBL_commentnull");
                return;
            }
            Object hold = writeLock();
            try {
                if (seqElement.isCreated()) throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                if (!comments.contains(comment)) return; // nothing to remove
                if (hasListeners(BioEntry.COMMENT)) {
                    ChangeEvent ce = new ChangeEvent(this, BioEntry.COMMENT, null, comment);
                    ChangeSupport cs = getChangeSupport(BioEntry.COMMENT);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        comments.remove(comment);
                        cs.firePostChangeEvent(ce);
                    }
                } else comments.remove(comment);
                comment.removeChangeListener(listener, Comment.RANK);
                logger.log(Level.FINE, "Comment removed: {0}", comment.toString());
                setModified(true);
            } finally {
                releaseWriteLock(hold);
            }
        }
    }
    
    /**
     * Creates the relationship set once, during creation, and has this sequence listen for
     * RELATIONS.
     */
    private synchronized void initRelationships() {
        synchronized (commentLock) {
            assert relationships == null : "Error relationships were not null";
            
            if (relationships == null) {
                relationships = new TreeSet();
                addChangeListener(listener, BioEntry.RELATIONS);
            }
        }
    }
    
    @Override
    public final Set<BioEntryRelationship> getRelationships() {
        // Returns the held set itself. It is null until updateRelationships has run during
        // creation.
        synchronized (commentLock) {
            return relationships;
        }
    }
    
    /**
     * Set all relationships at once.
     * 
     * @param relationships
     * @throws org.biojava.utils.ChangeVetoException 
     */
    final void updateRelationships(final Set relationships) throws ChangeVetoException {
        
        // Relationships are compared as plain sets, not by a ranked walk. removed is the held set
        // minus the incoming one, added is the incoming set minus the held one, and no ranks are
        // renumbered.
        synchronized (commentLock) {
            Object prevLock = writeLock();
            Set<BioEntryRelationship> newRels = Util.castSet(relationships,
                    BioEntryRelationship.class);
            
            final RichSequenceImpl thiz = this;

            try {
                if (!seqElement.isCreated()) {
                    
                    thiz.setSuspended(false);
                    
                    Set<BioEntryRelationship> removed;
                    Set<BioEntryRelationship> added;

                    removed = new TreeSet(thiz.relationships);
                    removed.removeAll(newRels);

                    added = newRels;
                    added.removeAll(thiz.relationships);

                    if (!removed.isEmpty()) {
                        for (BioEntryRelationship remRel : removed) {
                            //notify and commit relationship deletion:
                            thiz.removeRelationship(remRel);
                        }
                    }

                    if (!added.isEmpty()) {
                        for (BioEntryRelationship addRel : added) {
                            //notify and commit relationship addition:
                            thiz.addRelationship(addRel);
                        }
                    }
                    
                } else {
                    // Creation path: the set is initialised and filled directly, with no events.
                    thiz.initRelationships();
                    
                    if (!newRels.isEmpty()) {
                        thiz.relationships.addAll(newRels);
                    }
                }
            } finally {
                thiz.setSuspended(true);
                releaseWriteLock(prevLock);
            }
        }
    }
    
    @Override
    public final void addRelationship(BioEntryRelationship relationship) throws ChangeVetoException {
        // Throws during creation. A relationship already held is a no-op. Otherwise it is added
        // between RELATIONS events and the record is marked modified; no listener is hung on the
        // relationship itself.
        synchronized(commentLock) {
            if (relationship == null) {
                assert false: NbBundle.getMessage(RichSequenceImpl.class, "LBL_relationshipnull");
                return;
            }
            ChangeEvent event;
            ChangeSupport changeSupport;
            
            Object prevLock = writeLock();
            BioEntryRelationship rel = relationship;
            
            final RichSequenceImpl thiz = this;
            try {
                if (seqElement.isCreated()) {
                    //no need for instant notifications
                    throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                } else if (relationships.contains(rel)) {
                    return;
                }
                
                if (thiz.hasListeners(BioEntry.RELATIONS)) {
                    event = new ChangeEvent(
                            thiz, BioEntry.RELATIONS, rel,
                            null);
                    changeSupport = thiz.getChangeSupport(BioEntry.RELATIONS);
                    synchronized (changeSupport) {
                        changeSupport.firePreChangeEvent(event);
                        relationships.add(rel);
                        changeSupport.firePostChangeEvent(event);
                    }
                } else {
                    relationships.add(rel);
                }

                logger.log(Level.FINE, "Relationship added: {0}",
                        rel.toString());

                thiz.setModified(true);
            } finally {
                releaseWriteLock(prevLock);
            }
        }
    }
    
    public final void removeRelationship(BioEntryRelationship relationship) throws ChangeVetoException {
        // Mirror of addRelationship. A relationship that is not held returns quietly, and
        // otherwise it is removed between RELATIONS events.
        synchronized(commentLock) {
            if (relationship == null) {
                assert false: NbBundle.getMessage(RichSequenceImpl.class, "LBL_relationshipnull");
                return;
            }
            ChangeEvent event;
            ChangeSupport changeSupport;
            
            Object prevLock = writeLock();
            BioEntryRelationship rel = relationship;
            
            final RichSequenceImpl thiz = this;
            try {
                if (seqElement.isCreated()) {
                    //no need for instant notifications
                    throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                } else if (!thiz.getRelationships().contains(rel)) {
                    return;
                }
                
                if (thiz.hasListeners(BioEntry.RELATIONS)) {
                    event = new ChangeEvent(
                            thiz, BioEntry.RELATIONS,
                            null, rel);
                    changeSupport = thiz.getChangeSupport(BioEntry.RELATIONS);
                    synchronized (changeSupport) {
                        changeSupport.firePreChangeEvent(event);
                        relationships.remove(rel);
                        changeSupport.firePostChangeEvent(event);
                    }
                } else {
                    relationships.remove(rel);
                }

                logger.log(Level.FINE, "Relationship removed: {0}",
                        rel.toString());

                thiz.setModified(true);
            } finally {
                releaseWriteLock(prevLock);
            }
        }
    }
    
    /**
     * Creates the cross-ref set once, during creation, and has this sequence listen for
     * RANKEDCROSSREF.
     */
    private synchronized void initRankedCrossRefs() {
        synchronized (featureLock) {
            assert crossRefs == null : "Error: rankedcrossrefs were not null";
            
            if (crossRefs == null) {
                crossRefs = new TreeSet();
                addChangeListener(listener, BioEntry.RANKEDCROSSREF);
            }
        }
    }
    
    @Override
    public final Set<RankedCrossRef> getRankedCrossRefs() {
        synchronized (featureLock) {
            return crossRefs;
        }
    }

    /**
     * Same merge walk as setRankedDocRefs, over cross refs. Held-only refs are removed through
     * removeRankedCrossRef and incoming-only refs are added through addRankedCrossRef. For a
     * matched pair the held object takes the incoming rank and its crossref notes are merged. The
     * creation path stores refs directly and hangs listeners on their rank, annotation and notes.
     */
    @Override
    public final void setRankedCrossRefs(final Set rankedCrossRefs) throws ChangeVetoException {
        synchronized (featureLock) {
            Object prevLock = writeLock();
            Set<RankedCrossRef> newRefs = rankedCrossRefs;
            final RichSequenceImpl thiz = this;

            try {
                if (!seqElement.isCreated()) {
                    
                    thiz.setSuspended(false);
                    
                    //sorting and in case add
                    Set<RankedCrossRef> removedRefs = new HashSet();
                    Set<RankedCrossRef> addedRefs = new HashSet();
                    //both:
                    Map<RankedCrossRef, RankedCrossRef> edited = new HashMap();
                    // The held side is walked in the held TreeSet's order and the incoming side as
                    // a sorted copy, so equal refs meet at the same step.
                    Iterator<RankedCrossRef> origIter = getRankedCrossRefs().iterator();
                    Iterator<RankedCrossRef> newIter =
                            Util.getTreeSetFromSet(newRefs).iterator();

                    boolean origCheck = true;
                    boolean newCheck = true;

                    RankedCrossRef origRef = null;
                    RankedCrossRef newRef = null;
                    int rankCounter = 1;  //iterating ranks
                    int compare;
                    
                    //iterate over sorted sets
                    while (true) {
                        
                        if (origCheck) {
                            if (origIter.hasNext()) {
                                origRef = origIter.next();
                                origCheck = false;
                            } else {
                                break;
                            }
                        }
                        
                        if (newCheck) {
                            if (newIter.hasNext()) {
                                newRef = newIter.next();
                                newCheck = false;
                            } else {
                                break;
                            }
                        }
                        
                        compare = origRef.compareTo(newRef);

                        if (compare < 0) {
                            removedRefs.add(origRef);
                            origCheck = true;
                        } else if (compare > 0) {
                            addedRefs.add(newRef);
                            if (newRef.getRank() != rankCounter) {
                                newRef.setRank(rankCounter);
                            }
                            rankCounter++;
                            newCheck = true;
                        } else {
                            if (origRef.getRank() != rankCounter) {
                                newRef.setRank(rankCounter);
                            }
                            edited.put(origRef, newRef);
                            rankCounter++;
                            origCheck = true;
                            newCheck = true;
                        }
                    }
                    
                    //The rest fill up removed/added:
                    if (!origCheck) {//pending old ref
                        removedRefs.add(origRef);
                    }

                    while (origIter.hasNext()) {
                        removedRefs.add(origIter.next());
                    }

                    if (!newCheck) {//pending new ref
                        addedRefs.add(newRef);
                        if (newRef.getRank() != rankCounter) {
                            newRef.setRank(rankCounter);
                        }
                        rankCounter++;
                    }

                    while (newIter.hasNext()) {
                        newRef = newIter.next();
                        addedRefs.add(newRef);
                        if (newRef.getRank() != rankCounter) {
                            newRef.setRank(rankCounter);
                        }
                        rankCounter++;
                    }
                    
                    //ready to apply changes:
                    if (!removedRefs.isEmpty()) {
                        for (RankedCrossRef remRef : removedRefs) {
                            //notify and commit crossref deletion:
                            thiz.removeRankedCrossRef(remRef);
                        }
                    }
                    
                    // For each matched pair the held ref is kept. Its rank is taken from the
                    // incoming ref, and the notes of its crossref are merged: removed,
                    // value-updated or added through the crossref's annotation.
                    if (!edited.isEmpty()) {
                        Set<RankedCrossRef> origKeys = edited.keySet();
                        
                        for (RankedCrossRef brokenRef : origKeys) {
                            newRef = edited.get(brokenRef);

                            //Sync rank
                            brokenRef.setRank(newRef.getRank());
                            
                            //Compare notes
                            Set<Note> removedNotes = new HashSet();
                            Set<Note> addedNotes = new HashSet();
                            //both:
                            Map<Note, Note> editedNotes = new HashMap();
                            Iterator<Note> notesOrigIter = brokenRef.
                                    getCrossRef().getNoteSet().iterator();
                            Iterator<Note> notesNewIter = newRef.
                                    getCrossRef().getNoteSet().iterator();

                            boolean notesOrigCheck = true;
                            boolean notesNewCheck = true;

                            Note origNote = null;
                            Note newNote = null;
                            int noteRankCounter = 1;  //iterating note ranks
                            int noteCompare;
                    
                            //iterate over sorted sets
                            while (true) {
                                
                                if (notesOrigCheck) {
                                    if (notesOrigIter.hasNext()) {
                                        origNote = notesOrigIter.next();
                                        notesOrigCheck = false;
                                    } else {
                                        break;
                                    }
                                }
                                
                                if (notesNewCheck) {
                                    if (notesNewIter.hasNext()) {
                                        newNote = notesNewIter.next();
                                        notesNewCheck = false;
                                    } else {
                                        break;
                                    }
                                }

                                noteCompare = origNote.compareTo(newNote);

                                if (noteCompare < 0) {
                                    removedNotes.add(origNote);
                                    notesOrigCheck = true;
                                } else if (noteCompare > 0) {
                                    addedNotes.add(newNote);
                                    if (newNote.getRank() != noteRankCounter) {
                                        newNote.setRank(noteRankCounter);
                                    }
                                    noteRankCounter++;
                                    notesNewCheck = true;
                                } else {
                                    editedNotes.put(origNote, newNote);
                                    if (origNote.getRank() != noteRankCounter) {
                                        newNote.setRank(noteRankCounter);
                                    }
                                    noteRankCounter++;
                                    notesOrigCheck = true;
                                    notesNewCheck = true;
                                }
                            }
                    
                            //The rest fill up removed/added:
                            if (!notesOrigCheck) {//pending old note
                                removedNotes.add(origNote);
                            }

                            while (notesOrigIter.hasNext()) {
                                removedNotes.add(notesOrigIter.next());
                            }

                            if (!notesNewCheck) {//pending new note
                                addedNotes.add(newNote);
                                if (newNote.getRank() != noteRankCounter) {
                                    newNote.setRank(noteRankCounter);
                                }
                                noteRankCounter++;
                            }

                            while (notesNewIter.hasNext()) {
                                newNote = notesNewIter.next();
                                addedNotes.add(newNote);
                                if (newNote.getRank() != noteRankCounter) {
                                    newNote.setRank(noteRankCounter);
                                }
                                noteRankCounter++;
                            }
                            
                            if (!removedNotes.isEmpty()) {
                                RichAnnotation ra = (RichAnnotation) brokenRef.
                                        getCrossRef().getAnnotation();
                                for (Note remNote : removedNotes) {
                                    //notify and commit note deletion:
                                    ra.removeNote(remNote);

                                    logger.log(Level.FINE,
                                            "RankedCrossref changed, crossref note removed: {0}: {1}",
                                            new Object[]{brokenRef.toString(),
                                                remNote.toString()});

                                    thiz.setModified(true);
                                }
                            }

                            if (!editedNotes.isEmpty()) {
                                //notify and commit note modification:
                                for (Map.Entry<Note, Note> notePair : editedNotes.entrySet()) {
                                    origNote = notePair.getKey();
                                    newNote = notePair.getValue();
                            
                                    String oldValue = origNote.getValue();
                                    String newValue = newNote.getValue();

                                    // A note value is replaced when it goes from null to a value,
                                    // or when a non-null value differs from the incoming one.
                                    boolean comesNull = (oldValue == null &&
                                            newValue != null);
                                    if (comesNull || oldValue != null && !oldValue.
                                            equals(newValue)) {
                                        origNote.setValue(newNote.getValue());

                                        logger.log(Level.FINE,
                                            "RankedCrossref changed, crossref note changed: {0}: from:{1} to:{2}",
                                            new Object[]{brokenRef.
                                                    toString(), oldValue,
                                                newValue});

                                        thiz.setModified(true);
                                    }
                                }
                            }

                            if (!addedNotes.isEmpty()) {
                                RichAnnotation ra = (RichAnnotation) brokenRef.
                                        getCrossRef().getAnnotation();
                                for (Note addNote : addedNotes) {
                                    //notify and commit note addition:
                                    ra.addNote(addNote);

                                    logger.log(Level.FINE,
                                            "RankedCrossref changed, crossref note added: {0}: {1}",
                                            new Object[]{brokenRef.toString(),
                                                addNote.toString()});

                                    thiz.setModified(true);
                                }
                            }

                            // After the note merge, the crossref's note count must equal the
                            // number of note ranks handed out.
                            assert brokenRef.getCrossRef().getNoteSet().
                                    size() == (noteRankCounter - 1) : "Error counting crossref notes";
                        }
                    }
                    
                    if (!addedRefs.isEmpty()) {
                        for (RankedCrossRef addRef : addedRefs) {
                            //notify and commit crossref addition:
                            thiz.addRankedCrossRef(addRef);
                        }
                    }
                    
                    assert thiz.crossRefs.size() == (rankCounter - 1) : "Error counting rankedcrossrefs";
                    
                } else {
                    thiz.initRankedCrossRefs();
                    
                    if (!newRefs.isEmpty()) {
                        thiz.crossRefs.addAll(newRefs);

                        for (RankedCrossRef rcr : thiz.crossRefs) {
                            rcr.addChangeListener(thiz.listener, RankedCrossRef.RANK);
                            RichAnnotation ra = (RichAnnotation) rcr.getCrossRef().getAnnotation();
                            // A crossref without an annotation gets no annotation or note
                            // listeners.
                            if (ra != null) {
                                ra.addChangeListener(listener, Annotatable.ANNOTATION);
                                final Set<Note> rcrNoteSet = ra.getNoteSet();
                                for (Note n : rcrNoteSet) {
                                    addNoteListeners(n);
                                }
                            }
                        }
                    }
                }
            } finally {
                thiz.setSuspended(true);
                releaseWriteLock(prevLock);
            }
        }
    }
    
    public final void addRankedCrossRef(RankedCrossRef crossRef) throws ChangeVetoException {
        synchronized(featureLock) {
            if (crossRef == null) {
                assert false: NbBundle.getMessage(RichSequenceImpl.class, "LBL_crossrefnull");
                return;
            }
            ChangeEvent event;
            ChangeSupport changeSupport;
            
            Object prevLock = writeLock();
            RankedCrossRef rcr = crossRef;
            
            final RichSequenceImpl thiz = this;
            try {
                // Throws during creation. An equal ref already held is a no-op. Unlike
                // addRankedDocRef, there is no location or circular-length handling here.
                if (seqElement.isCreated()) {
                    //no need for instant notifications
                    throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                } else if (thiz.crossRefs.contains(rcr)) {
                    return;
                }
                
                if (hasListeners(BioEntry.RANKEDCROSSREF)) {
                    event = new ChangeEvent(
                            thiz, BioEntry.RANKEDCROSSREF, rcr,
                            null);
                    changeSupport = thiz.getChangeSupport(BioEntry.RANKEDCROSSREF);
                    synchronized (changeSupport) {
                        changeSupport.firePreChangeEvent(event);
                        crossRefs.add(rcr);
                        changeSupport.firePostChangeEvent(event);
                    }
                } else {
                    thiz.crossRefs.add(rcr);
                }
            
                // Listeners go on the ref's rank, its crossref's annotation and every note.
                // removeRankedCrossRef detaches the same ones.
                rcr.addChangeListener(listener, RankedCrossRef.RANK);
                RichAnnotation ra = (RichAnnotation) rcr.getCrossRef().getAnnotation();
                if (ra != null) {
                    ra.addChangeListener(listener, Annotatable.ANNOTATION);
                    final Set<Note> rcrNoteSet = ra.getNoteSet();
                    for (Note n : rcrNoteSet) {
                        addNoteListeners(n);
                    }
                }

                logger.log(Level.FINE, "RankedCrossref added: {0}",
                        rcr.toString());

                thiz.setModified(true);
            } finally {
                releaseWriteLock(prevLock);
            }
        }
    }
    
    public final void removeRankedCrossRef(RankedCrossRef crossRef) throws ChangeVetoException {
        synchronized(featureLock) {
            if (crossRef == null) {
                assert false: NbBundle.getMessage(RichSequenceImpl.class, "LBL_crossrefnull");
                return;
            }
            ChangeEvent event;
            ChangeSupport changeSupport;
            
            Object prevLock = writeLock();
            RankedCrossRef rcr = crossRef;
            
            final RichSequenceImpl thiz = this;
            try {
                if (seqElement.isCreated()) {
                    //no need for instant notifications
                    throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                } else if (!thiz.crossRefs.contains(rcr)) {
                    return;
                }
                
                if (thiz.hasListeners(BioEntry.RANKEDCROSSREF)) {
                    event = new ChangeEvent(
                            thiz, BioEntry.RANKEDCROSSREF,
                            null, rcr);
                    changeSupport = thiz.getChangeSupport(BioEntry.RANKEDCROSSREF);
                    synchronized (changeSupport) {
                        changeSupport.firePreChangeEvent(event);
                        thiz.crossRefs.remove(rcr);
                        changeSupport.firePostChangeEvent(event);
                    }
                } else {
                    thiz.crossRefs.remove(rcr);
                }
            
                rcr.removeChangeListener(listener, RankedCrossRef.RANK);
                RichAnnotation ra = (RichAnnotation) rcr.getCrossRef().getAnnotation();
                if (ra != null) {
                    ra.removeChangeListener(listener, Annotatable.ANNOTATION);
                    final Set<Note> rcrNoteSet = ra.getNoteSet();
                    for (Note n : rcrNoteSet) {
                        removeNoteListeners(n);
                    }
                }

                logger.log(Level.FINE, "RankedCrossref removed: {0}",
                        rcr.toString());

                thiz.setModified(true);
            } finally {
                releaseWriteLock(prevLock);
            }
        }
    }

    @Override
    public final Alphabet getAlphabet() {
        // Null until the symbol list exists, and logged as severe.
        if (symbolList == null) {
            logger.severe("Sequence not fully created, alphabet still unknown");
            return null;
        }
        return symbolList.getAlphabet();
    }
    
    @Override
    public final int length() {
        // 0 until the symbol list exists. updateCircularLengths and the feature builders rely on
        // this.
        if (symbolList == null) return 0;
        return symbolList.length();
    }
    
    /**
     * The URN is simply the name.
     */
    public final String getURN() {
        return getName();
    }

    @Override
    public final Double getSeqVersion() {
        return seqVersion;
    }

    @Override
    public final void setSeqVersion(Double seqVersion) throws ChangeVetoException {
        Object prevLock = writeLock();
        Double newVersion = seqVersion;
        final RichSequenceImpl thiz = this;
        try {
            if (!seqElement.isCreated()) {
                
                // Null-safe equals comparison; setting 1.0 over 1.0 is a no-op with no event.
                if ((thiz.seqVersion != null && thiz.seqVersion.equals(newVersion)) ||
                        thiz.seqVersion == null && newVersion == null) {
                    return;
                }
                
                if (hasListeners(RichSequence.SYMLISTVERSION)) {
                    ChangeEvent event = new ChangeEvent(
                            thiz, RichSequence.SYMLISTVERSION, newVersion,
                            thiz.seqVersion);

                    ChangeSupport cs = thiz.getChangeSupport(RichSequence.SYMLISTVERSION);
                    synchronized (cs) {
                        cs.firePreChangeEvent(event);
                        thiz.seqVersion = newVersion;
                        cs.firePostChangeEvent(event);
                    }
                } else {
                    thiz.seqVersion = newVersion;
                }
                
                logger.log(Level.FINE, "Sequence version changed: {0}",
                        String.valueOf(newVersion));
                
                thiz.setModified(true);
            } else {
                thiz.seqVersion = newVersion;
            }
        } finally {
            releaseWriteLock(prevLock);
        }
    }
    
    @Override
    public final boolean getCircular() {
        return circular;
    }
    
    /**
     * Gives every non-empty location newLen: length() when circular, 0 when linear. On a circular
     * sequence of 5000 symbols every location gets 5000, and turning it linear sets them all back
     * to 0. docRefs and both feature sets must already exist, so during creation this must run
     * after they are set.
     */
    private void updateCircularLengths() {
        final int newLen = circular ? length() : 0;
        
        Location origLoc;
        RichLocation rLoc;
        
        for (RankedDocRef dr : docRefs) {
            origLoc = dr.getLocation();
            rLoc = RichLocation.Tools.enrich(origLoc);
            if (!(rLoc instanceof EmptyRichLocation)) {
                if (newLen != rLoc.getCircularLength()) {
                    rLoc.setCircularLength(newLen);
                }
            }
        }
        
        for (Iterator<?> fi = features(); fi.hasNext();) {
            origLoc = ((RichFeature) fi.next()).getLocation();
            rLoc = RichLocation.Tools.enrich(origLoc);
            if (!(rLoc instanceof EmptyRichLocation)) {
                if (newLen != rLoc.getCircularLength()) {
                    rLoc.setCircularLength(newLen);
                }
            }
        }
        
        for (Iterator<RichFeature> fi = extraFeatures(); fi.hasNext();) {
            origLoc = fi.next().getLocation();
            rLoc = RichLocation.Tools.enrich(origLoc);
            if (!(rLoc instanceof EmptyRichLocation)) {
                if (newLen != rLoc.getCircularLength()) {
                    rLoc.setCircularLength(newLen);
                }
            }
        }
    }

    @Override
    public final void setCircular(boolean circular) throws ChangeVetoException {
        Object prevLock = writeLock();
        final RichSequenceImpl thiz = this;
        try {
            if (!seqElement.isCreated()) {
                
                if (thiz.circular != circular) {
                    if (hasListeners(RichSequence.CIRCULAR)) {
                        ChangeEvent event = new ChangeEvent(
                            thiz, RichSequence.CIRCULAR, Boolean.valueOf(circular), Boolean.valueOf(thiz.circular));
                        ChangeSupport cs = thiz.getChangeSupport(RichSequence.CIRCULAR);
                        synchronized (cs) {
                            cs.firePreChangeEvent(event);
                            thiz.circular = circular;
                            cs.firePostChangeEvent(event);
                        }
                    } else {
                        thiz.circular = circular;
                    }
                }
                updateCircularLengths();
                
                logger.log(Level.FINE, "Circular changed: {0}",
                        String.valueOf(circular));

                thiz.setModified(true);
            } else {
                thiz.circular = circular;
                updateCircularLengths();
            }
        } finally {
            releaseWriteLock(prevLock);
        }
    }
    
    @Override
    public final String seqString() {
        // Delegates to BioJava's default RichSequenceHandler, as symbolAt, toList, iterator,
        // subList and subStr below do.
        return RichObjectFactory.getDefaultRichSequenceHandler().seqString(this);
    }
    
    /**
     * The raw list, still guarded by ALWAYS_VETO. Changing it directly is vetoed.
     */
    public final SymbolList getInternalSymbolList() {
        return symbolList;
    }
    
    private boolean isEditable() {
        Node.Cookie ec;
        boolean result = false;
        // Editable only when the element's EditCookie also implements EditableAsUser and says so.
        // Without such a cookie the answer is false.
        if ((ec = getCookie(EditCookie.class)) != null) {
            if (ec instanceof EditableAsUser) {
                result = ((EditableAsUser)ec).isEditableAsUser();
            }
        }
        return result;
    }
    
    /**
     * Sets the symbol list. While the sequence is being created the list is stored
     * and guarded with {@link ChangeListener#ALWAYS_VETO}, so that it is only modified
     * through edit or setSymbolList; afterwards the difference to the new list is
     * applied as a single edit.
     */
    final void setSymbolList(SymbolList sl) throws ChangeVetoException {
      // After creation, the difference between the held and the new list is reduced to one Edit by
      // trimming the common prefix and suffix. That edit is sent through edit(), which moves
      // features, or through applyEdit().
      Object lock = writeLock();
      try {
          if (!seqElement.isCreated()) {
              // Alphabets must be the same object unless either side is the empty alphabet.
              if (symbolList.getAlphabet() != sl.getAlphabet() && symbolList.getAlphabet() != Alphabet.EMPTY_ALPHABET
                      && sl.getAlphabet() != Alphabet.EMPTY_ALPHABET) {
                  throw new IllegalArgumentException("Symbol alphabet does not match");
              }              
              int a = 1;
              int len = this.length();
              int alen = sl.length();
              int lowestLen = Math.min(len, alen);
              // Scans the common prefix. For old ACGTAC and new ACTTAC the loop stops at a = 3,
              // where G meets T, and the decrement leaves a = 2 matching symbols.
              while (a < lowestLen + 1 && symbolList.symbolAt(a) == sl.symbolAt(a)) {
                  a++;
              }
              a--;
              
              // Same length and full prefix match means identical lists, so no edit, no event and
              // no modification.
              if (a == lowestLen && len == alen) {
                      // don't need to do anything
                      return;
              }
              
              // Limits the suffix scan to the symbols not already in the prefix, so prefix and
              // suffix never overlap. In the ACGTAC example ai = 6 - 2 = 4, and the scan matches
              // C, A, T, so s = 3.
              int ai = lowestLen - a;
              int s = 0;
              while (s < ai && symbolList.symbolAt(len - s) == sl.symbolAt(alen - s)) {
                  s++;
              }
              // Length of the new middle part. In the example 6 - 2 - 3 = 1, and sl2 is symbol 3
              // of the new list, T.
              int simreplen = alen - a - s;
              SymbolList sl2;
              if (simreplen == 0) {
                  sl2 = SymbolList.EMPTY_LIST;
              } else {
                  sl2 = sl.subList(a + 1, alen - s);
              }
              // Replaces old positions a+1 onwards, len - a - s symbols. In the example Edit(3, 1,
              // T). For an insertion, old ACGT to new ACXGT gives a = 2, s = 2 and Edit(3, 0, X).
              Edit e = new Edit(a + 1, len - a - s, sl2);
              // When the user may edit, edit() runs the full path that moves, shrinks or drops
              // features. Otherwise applyEdit changes only the symbols and fires EDIT, and the
              // record is marked modified here.
              if (isEditable()) {
                  try {
                      // This is good, we can call edit directly
                      this.edit(e);
                  } catch (IllegalAlphabetException ex) {
                      // Shouldn't ever get here
                  } catch (IndexOutOfBoundsException ex) {
                      // Shouldn't ever get here
                  }
              } else {
                  try {
                      // We can't call edit, but we can do the same thing again
                      this.applyEdit(e);
                  } catch (IndexOutOfBoundsException ex) {
                      // Shouldn't ever get here
                  } catch (IllegalAlphabetException ex) {
                      // Shouldn't ever get here
                  }
                  this.setModified(true);
              }
          } else {
              // Creation path: the list is stored as given. The assertion expects it to be set
              // only once.
              assert symbolList == null : "The symbol list wasn't null";
              symbolList = sl;
              // This sequence's own EDIT events go to ChangeHandler, which uses them to judge
              // whether the parsed annotation is still valid.
              this.addChangeListener(listener, SymbolList.EDIT);
              /* To be on safe side veto any change
               *
               */
              symbolList.addChangeListener(ChangeListener.ALWAYS_VETO, ChangeType.UNKNOWN);
          
          }
      } finally {
          releaseWriteLock(lock);
      }
    }

    @Override
    public final Symbol symbolAt(int index) throws IndexOutOfBoundsException {
        return RichObjectFactory.getDefaultRichSequenceHandler().symbolAt(this, index);
    }

    @Override
    public final List<Symbol> toList() {
        return RichObjectFactory.getDefaultRichSequenceHandler().toList(this);
    }

    @Override
    public final Iterator<Symbol> iterator() {
        return RichObjectFactory.getDefaultRichSequenceHandler().iterator(this);
    }

    @Override
    public final SymbolList subList(int start, int end) throws IndexOutOfBoundsException {
        return RichObjectFactory.getDefaultRichSequenceHandler().subList(this, start, end);
    }

    public final String subStr(int start, int end) throws IndexOutOfBoundsException {
        return RichObjectFactory.getDefaultRichSequenceHandler().subStr(this, start, end);
    }

    // Applies the edit to the symbols, lifting the veto on the symbol list meanwhile
    private void applyEdit(Edit e) throws IndexOutOfBoundsException, 
                        IllegalAlphabetException, ChangeVetoException{
        // The veto is put back in finally, so it returns even when a check below returns early or
        // the handler throws.
        symbolList.removeChangeListener(ChangeListener.ALWAYS_VETO, ChangeType.UNKNOWN);
        try {
            // During creation an edit is logged and dropped.
            if (seqElement.isCreated()) {
                logger.info("Unsupported Operation during sequence creation");
                return ;
            }
            // pos counts from 1, and pos + length may reach length()+1. On 10 symbols, Edit(11, 0,
            // x) appends, while Edit(10, 2, x) is refused. Refusals are logged, not thrown.
            if ((e.pos + e.length > this.length() + 1) || e.pos  <= 0 || e.length < 0) {
                logger.log(Level.INFO, "", new  IndexOutOfBoundsException());
                return ;
            }
            // The replacement's alphabet must be the same object as this sequence's.
            // SymbolList.EMPTY_LIST is exempt, so deletions pass.
            if (e.replacement.getAlphabet() != (this.getAlphabet())
                    && (e.replacement != SymbolList.EMPTY_LIST)) {
                logger.log(Level.INFO, "", new  IllegalAlphabetException());
                return ;
            }

            // EDIT events come from this sequence and wrap the handler's edit, so listeners see
            // the symbols before and after.
            if (this.hasListeners(SymbolList.EDIT)) {
                ChangeEvent cE = new ChangeEvent(this, SymbolList.EDIT, e);
                final ChangeSupport changeSupport =
                                    this.getChangeSupport(SymbolList.EDIT);
                synchronized (changeSupport) {
                    changeSupport.firePreChangeEvent(cE);
                    RichObjectFactory.getDefaultRichSequenceHandler().edit(this, e);
                    changeSupport.firePostChangeEvent(cE);
                }
            } else {
                RichObjectFactory.getDefaultRichSequenceHandler().edit(this, e);
            }
            logger.log(Level.FINE, "Edit: {0}", e.toString());
        } 
        finally {
            symbolList.addChangeListener(ChangeListener.ALWAYS_VETO, ChangeType.UNKNOWN);
        } 
    }
    
    /**
     * Applies the edit to the sequence and moves, shrinks or removes the references,
     * features and extra features that it touches.
     * @param e the edit to apply
     */
    public final void edit(Edit e) throws IndexOutOfBoundsException, 
                                IllegalAlphabetException, ChangeVetoException {
        // Applies the edit, then repositions everything attached to the symbols. Doc refs and
        // features are moved or dropped, translation frames are rebuilt, and features and
        // colour/translation features of a RichSequence replacement are copied in. All of this
        // runs under one write lock.
        Object lock = writeLock();
        try {
            // The circular length before the edit, 0 for a linear sequence. Location arithmetic
            // needs both this and the length after.
            int origLen = this.getCircular() ?  this.length() : 0;
            SymbolList replacement; 
            // The replacement becomes a RichSequence, cloned or wrapped, so its features and
            // comments can be read after the edit.
            if (e.replacement instanceof RichSequence) {
                replacement = RichSequenceFactory.cloneSequence(
                                    (RichSequence) e.replacement);
            } else if (e.replacement instanceof Sequence) {
                replacement = RichSequenceFactory.cloneSequence(
                                    RichSequence.Tools.enrich(
                                        (Sequence) e.replacement));
            } else {
                replacement = RichSequenceFactory.createSimpleRichSequence(
                            RichIdentifier.createFromName("edit"), e.replacement);
        
            }
            
            // A zero-length replacement must be SymbolList.EMPTY_LIST itself. Any other empty list
            // is refused with a log entry.
            if (e.replacement.length() == 0 && e.replacement != SymbolList.EMPTY_LIST) {
                logger.log(Level.INFO, "Cannot edit with emty list not using Symlist.EMPTYLIST");
                return ;
            }
            // Very important, apply the edit
            replacement = e.replacement == SymbolList.EMPTY_LIST ?
                SymbolList.EMPTY_LIST : replacement;
            // The rebuilt edit keeps the caller's props, which decide how each feature is
            // stretched or cut.
            Edit ne = new Edit(e.pos, e.length, replacement, e.props); 
            applyEdit(ne);

            // replacement covers the whole sequence, so just copy over the annotation
            if (ne.pos == 1 && ne.length == this.length()
                    && ne.replacement instanceof RichSequence
                    && ((RichSequence) ne.replacement).getCircular() == this.getCircular()) {
                setSuspended(false);
                this.setRankedDocRefs(((RichSequence) ne.replacement).getRankedDocRefs());
                this.setRankedCrossRefs(((RichSequence) ne.replacement).getRankedCrossRefs());
                this.updateRelationships(((RichSequence) ne.replacement).getRelationships());
                this.setNoteSet(((RichSequence) ne.replacement).getNoteSet());
                this.setComments(((RichSequence) ne.replacement).getComments());
                this.setFeatureSet(((RichSequence) ne.replacement).getFeatureSet());
                setSuspended(true);
                setModified(true);
                return;
            }

            // Worked values: Edit(5, 3, ten symbols) gives min 5, max 8 and diff +7. Edit(20, 4,
            // EMPTY_LIST) gives min 20, max 24 and diff -4.
            int min = ne.pos;
            int max = ne.pos + ne.length;
            int diff = ne.replacement.length() - ne.length;
            int newLen = this.getCircular() ? this.length() : 0;

            // update the references
            Set<RankedDocRef> toDetach = new HashSet<RankedDocRef>();
            for (RankedDocRef ref : docRefs) {
                RichLocation oldLoc = ref.getLocation();
                // Doc refs always use BY_EXCISION. Features below get a method chosen per feature
                // and per props.
                RichLocation loc = 
                        FeatureLocationFilter.Tools.editLocationFeature(oldLoc, 
                                                               origLen,
                                                                newLen, 
                                                                min, 
                                                                max, 
                                                                diff, 
                        FeatureLocationFilter.BY_EXCISION);
                // Refs whose location edits to empty are only collected here and removed after the
                // loop, so docRefs is not changed while it is iterated.
                if (loc instanceof EmptyRichLocation) {
                    toDetach.add(ref);
                } else if (!loc.equals(oldLoc)) {
                    ref.setLocation(loc);
                } else {
                    // An unchanged location still gets the new circular length.
                    oldLoc.setCircularLength(newLen);
                }
            }
            if(!toDetach.isEmpty()) {
                Iterator detachI = toDetach.iterator();
                setSuspended(false);
                while (detachI.hasNext()) {
                    removeRankedDocRef((RankedDocRef)detachI.next()); 
                }
                setSuspended(true);
            }


            // update the features
            Set<RichFeature> toDetachF = new HashSet<RichFeature>();
            for (Iterator i = this.features(); i.hasNext();) {
                RichFeature f = (RichFeature) i.next();
                RichLocation oldLoc = RichLocation.Tools.enrich(f.getLocation());

                RichLocation loc = 
                        FeatureLocationFilter.Tools.editLocationFeature(oldLoc, 
                                                                origLen, 
                                                                newLen, 
                                                                min, 
                                                                max, 
                                                                diff, 
                                            FeatureLocationFilter.Tools.getMethodForFeature(f, e.props));
                if (loc instanceof EmptyRichLocation) {
                    toDetachF.add(f);
                } else if (!loc.equals(oldLoc)) {
                    f.setLocation(loc);
                    // BY_DILATATION is detected by the presence of its key in props, whatever its
                    // value.
                    Boolean isDilate = e.props == null || e.props.get(FeatureLocationFilter.BY_DILATATION) == null ? Boolean.FALSE : Boolean.TRUE;
                    Term t = f.getTypeTerm();
                    // Only CDS features are retranslated, through FeatureUtilities.setTranslation,
                    // on both the dilation and the non-dilation path.
                    if (t.getName().equals("CDS")) {
                        if (!isDilate) {
                            FeatureUtilities.setTranslation(f);
                            if (oldLoc.contains( loc)) {

                            }
                        } else {
                            FeatureUtilities.setTranslation(f);
                        }
                    }
                } else {
                    oldLoc.setCircularLength(newLen);
                }
            }
            // A location that lost a block can pass its neighbours.
            resort(features);
            if(!toDetachF.isEmpty()) {
                Iterator detachF = toDetachF.iterator();
                // ChangeHandler tracking is switched on only around these removals and off again
                // afterwards.
                setSuspended(false);
                while (detachF.hasNext()) {
                    try {
                        this.removeFeature((RichFeature) detachF.next());
                    } catch (BioException ex) {
                        ChangeVetoException cve = new ChangeVetoException(
                                ex.getLocalizedMessage(), ex);
                        logger.log(Level.INFO, "", cve);
                    }
                }
                setSuspended(true);
            }

            // update the extra features
            Set<RichFeature> toDetachS = new HashSet<RichFeature>();
            RichFeature toRecreate[] = null;
            for (Iterator i = this.extraFeatures(); i.hasNext();) {
                RichFeature f = (RichFeature) i.next();
                // Translated extra features are not moved one by one. They are gathered by frame 1
                // to 6 into slot frame-1 and moved together by editTranslatedFeature, which can
                // also give a location to a frame that has no feature yet.
                if (Translatable.Tools.isTranslatedFeature(f)) {
                    int frame = Translatable.Tools.getFrame(f);
                    if (Translatable.Tools.isValidFrame(frame)) {
                        if (toRecreate == null)
                            toRecreate = new RichFeature[6];
                        toRecreate[frame - 1] = f;
                    }
                    continue;
                }

                // For all other extra features
                
                RichLocation oldLoc = RichLocation.Tools.enrich(f.getLocation());
                RichLocation loc = 
                        FeatureLocationFilter.Tools.editLocationFeature(oldLoc, 
                                                               origLen, 
                                                               newLen, 
                                                               min, 
                                                               max, 
                                                               diff, 
                    FeatureLocationFilter.Tools.getMethodForFeature(f, e.props));
                if (loc instanceof EmptyRichLocation) {
                    toDetachS.add(f);
                } else if (!loc.equals(oldLoc)) {
                    f.setLocation(loc);
                } else {
                    oldLoc.setCircularLength(newLen);
                }
            }

            if (toRecreate != null) {
                RichLocation locs[] =
                        Translatable.Tools.editTranslatedFeature(
                                    toRecreate, origLen, newLen, min, max, diff);
                // locs holds one location per frame. Each frame with a feature is updated or
                // dropped like the other extra features.
                for (int i = 0; i < 6; i++) {
                    RichLocation loc = locs[i];

                    if (toRecreate[i] != null) {
                        RichLocation oldLoc =
                                RichLocation.Tools.enrich(
                                            toRecreate[i].getLocation());
                        
                        if (loc instanceof EmptyRichLocation) {
                            toDetachS.add(toRecreate[i]);
                        } else if (!loc.equals(oldLoc)) {
                            toRecreate[i].setLocation(loc);
                        } else {
                            oldLoc.setCircularLength(newLen);
                        }
                    } else {
                            // A frame with no feature but a non-empty location gets a new
                            // translated feature through translateFrame.
                            if (!(loc instanceof EmptyRichLocation)) {
                                this.translateFrame(loc,
                                    Translatable.Tools.frameToQualifier(i+1));
                            }

                    }
                }
            }

            if(!toDetachS.isEmpty()) {
                Iterator detachS = toDetachS.iterator();
                setSuspended(false);
                while (detachS.hasNext()) {
                    try {
                        this.removeExtraFeature((RichFeature) detachS.next());
                    } catch (BioException ex) {
                        ChangeVetoException cve = new ChangeVetoException(
                                ex.getLocalizedMessage(), ex);
                        logger.log(Level.INFO, "", cve);
                    }
                }
                setSuspended(true);
            }
            /* When the replacement is a RichSequence, copy its features and the
             * extra features stored in its comment onto the edited sequence,
             * shifted to the edit position */

            if (ne.replacement instanceof RichSequence) {
                // The replacement's own features are copied onto this sequence, shifted to the
                // edit position.
                RichSequence seq = RichSequenceFactory.cloneSequence(
                                                    (RichSequence) ne.replacement);
                Set<Feature> featureList = seq.getFeatureSet();
                java.util.Iterator<Feature> iterSetFeat = featureList.iterator();
                while (iterSetFeat.hasNext()) {
                    RichFeature currentFeat = (RichFeature) iterSetFeat.next();
                    int featStart = 0;
                    int featEnd = 0;
                    RichLocation currentLocation = (RichLocation) currentFeat.getLocation();
                    int circularLength = currentLocation.getCircularLength();
                    // On a circular replacement, a feature with one block starting at 1 and one
                    // ending at origLen is skipped. origLen is this sequence's circular length
                    // before the edit.
                    if (circularLength != 0) {
                        Iterator iterBlocks = currentLocation.blockIterator();
                        while (iterBlocks.hasNext()) {
                            RichLocation currentBlock = (RichLocation) iterBlocks.next();
                            if (currentBlock.getMin() == 1) {
                                featStart = 1;
                            }
                            if (currentBlock.getMax() == origLen) {
                                featEnd = 1;
                            }
                        }
                        if ((featStart & featEnd) != 0) {
                            // Skip this feature no need to change because this feature extend
                            // from begining to end of the sequence
                            continue;
                        }
                    }
                    // The location gets the new circular length and is shifted by pos - 1. A
                    // feature at 3..8 of a replacement inserted at position 101 lands at 103..108.
                    currentLocation.setCircularLength(newLen);
                    RichLocation locationToSet = LocationUtil.translateLocation(currentLocation, e.pos - 1);
                    RichFeature.Template currentTemplate = new RichFeature.Template();
                    currentTemplate.annotation = currentFeat.getRichAnnotation();
                    currentTemplate.featureRelationshipSet = currentFeat.getFeatureRelationshipSet();
                    currentTemplate.rankedCrossRefs = currentFeat.getRankedCrossRefs();
                    currentTemplate.type = currentFeat.getType();
                    currentTemplate.source = currentFeat.getSource();
                    currentTemplate.location = locationToSet;
                    try {
                        // createFeature gives each copy the next free rank and the default name of
                        // accession, hash sign and rank.
                        this.createFeature(currentTemplate);
                    } catch (BioException ex) {
                        logger.log(Level.INFO, "Exception throw during creating feature from edited sequence replacment", ex);
                    }

                }
                Set comments = seq.getComments();
                // Extra features are read only from a single comment on the replacement. Only
                // translated and colour features are carried over; the others are skipped.
                if (comments != null && comments.size() == 1) {
                    Set<RichFeature> extracted = FeatureUtilities.generateExtraFeaturesFromComment(seq, (Comment) comments.iterator().next());
                    RichFeature[] toRecreateTranslations = null;
                    boolean hasToRecreateTranslations = false;

                    // Collect the translation and colour features of the comment, shifted to the edit position
                    RichFeature colorsFeatureToRecreate[] = null;
                    boolean hasToRecreateColors = false;
                    for (Feature feat : extracted) {
                        RichFeature featRich = (RichFeature) feat;
                        int featStart = 0;
                        int featEnd = 0;
                        RichLocation currentLocation = (RichLocation) featRich.getLocation();
                        int circularLength = currentLocation.getCircularLength();
                        if (circularLength != 0) {
                            Iterator iterBlocks = currentLocation.blockIterator();
                            boolean isFirstFeature = true;
                            while (iterBlocks.hasNext()) {
                                RichLocation currentBlock = (RichLocation) iterBlocks.next();
                                // The scan stops when the first block starts at 1, so such a
                                // feature is kept and shifted.
                                if (isFirstFeature == true) {
                                    isFirstFeature = false;
                                    if (currentBlock.getMin() == 1) {
                                        // first block starts at the sequence start: keep the feature
                                        break;
                                    }
                                }
                                if (currentBlock.getMin() == 1) {
                                    featStart = 1;
                                }
                                if (currentBlock.getMax() == origLen) {
                                    featEnd = 1;
                                }
                            }
                            if ((featStart & featEnd) != 0) {
                                // Skip this feature no need to change because this feature extend
                                // from begining to end of the sequence
                                continue;
                            }
                        }
                        if (Translatable.Tools.isTranslatedFeature(featRich)) {
                            if (toRecreateTranslations == null) {
                                toRecreateTranslations = new RichFeature[6];
                                hasToRecreateTranslations = true;
                            }

                            // The frame is taken after shifting by pos - 1. A result of 0 leaves
                            // the feature out of the frame slots, but it is still relocated below.
                            int frame = Translatable.Tools.translateFrame(
                                featRich, e.pos - 1);
                            if (frame != 0)
                                toRecreateTranslations[frame - 1] = true ? featRich : null;
                        } else if (ColorUtilities.isColorFeature(featRich)) {
                            hasToRecreateColors = true;
                            int color =ColorUtilities.getColorFromFeature(featRich);
                            if (colorsFeatureToRecreate == null) {
                                colorsFeatureToRecreate = new RichFeature[ColorUtilities.MAX_COLORS];
                                hasToRecreateColors = true;
                            }
                            colorsFeatureToRecreate[color-1] = true ? featRich : null;
                        } else {
                            continue;
                        }
                        currentLocation.setCircularLength(newLen);
                        RichLocation  locationToSet = LocationUtil.translateLocation(currentLocation, e.pos - 1);
                        featRich.setLocation(locationToSet);
                        
                    }


                    // Recreate any translation features that got resized and could now extend
                    if (hasToRecreateTranslations == true) {
                        // A carried translation whose frame already has a feature here is joined
                        // into that feature's location. Only the frames left over are created new.
                        for (Iterator i = this.extraFeatures(); i.hasNext();) {
                            RichFeature preCreationFeat = (RichFeature) i.next();


                            if (Translatable.Tools.isTranslatedFeature(preCreationFeat)) {
                                int frame = Translatable.Tools.getFrame(preCreationFeat);
                                if (Translatable.Tools.isValidFrame(frame)) {
                                    if (toRecreateTranslations[frame - 1] != null) {
                                        RichLocation oldLocation1 = RichLocation.Tools.enrich(preCreationFeat.getLocation());
                                        RichLocation oldLocation2 = RichLocation.Tools.enrich(toRecreateTranslations[frame - 1].getLocation());
                                        RichLocation unionLocation = null;
                                        try {
                                            unionLocation = LocationUtil.joinLocation(oldLocation1, oldLocation2);
                                        } catch (BioException ex) {
                                            Exceptions.printStackTrace(ex);
                                            // Should never happen
                                        }
                                        preCreationFeat.setLocation(unionLocation);
                                        toRecreateTranslations[frame - 1] = null;
                                    }

                                }
                            }
                        }

                        // Recreate the remaining removed ones
                        for (int i = 0; i < 6; i++) {
                            if (toRecreateTranslations[i] != null) {
                                RichFeature.Template template = new RichFeature.Template();
                                RichAnnotation ann = new SimpleRichAnnotation();
                                Set tmpSet = ann.getNoteSet();


                                String frameToSet = Translatable.Tools.frameToQualifier(i + 1);
                                // The frame note's rank is 1 plus the size of the annotation's
                                // note set, which is still empty here, so it is 1.
                                ann.addNote(new SimpleNote(RichObjectFactory.getDefaultOntology().getOrCreateTerm("frame"), frameToSet, 1 + tmpSet.size()));
                                template.annotation = ann;
                                template.sourceTerm = SeqUtilities.getTaldavikTerm();
                                template.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm("translated");
                                template.featureRelationshipSet = new TreeSet<>();
                                template.rankedCrossRefs = new TreeSet<RankedCrossRef>();

                                RichLocation loc = RichLocation.Tools.enrich(toRecreateTranslations[i].getLocation());
                                loc.setRank(1);
                                template.location = loc;
                                try {
                                    this.createExtraFeature(template);
                                } catch (BioException ex) {
                                    logger.info("Error while creating translation feature");
                                    // Should never happen
                                }
                            }
                        }
                    }

                    // Recreate any colour features that got resized and could now extend
                    if (hasToRecreateColors == true) {
                        // Same join-or-create step for colours, slot color-1, with ColorUtilities
                        // building the template.
                        for (Iterator i = this.extraFeatures(); i.hasNext();) {
                            RichFeature preCreationFeat = (RichFeature)i.next();

                            if (ColorUtilities.isColorFeature(preCreationFeat)) {
                                int color = ColorUtilities.getColorFromFeature(preCreationFeat);
                                if ( colorsFeatureToRecreate[color-1]!= null) {
                                    RichLocation oldLocation1 = RichLocation.Tools.enrich(preCreationFeat.getLocation());
                                    RichLocation oldLocation2 = RichLocation.Tools.enrich(colorsFeatureToRecreate[color-1].getLocation());
                                    RichLocation unionLocation = null;
                                    try {
                                        unionLocation = LocationUtil.joinLocation(oldLocation1, oldLocation2);
                                    } catch (BioException ex) {
                                        logger.info("Error while creating joined color location feature");
                                        // Should never happen
                                        continue;
                                    }
                                    preCreationFeat.setLocation(unionLocation);
                                    colorsFeatureToRecreate[color-1] = null;
                                }
                            }
                        }

                        // Recreate the remaining colors removed ones
                        for (int i = 0; i < ColorUtilities.MAX_COLORS; i++) {
                            if (colorsFeatureToRecreate[i] != null) {
                                RichLocation loc = RichLocation.Tools.enrich(colorsFeatureToRecreate[i].getLocation());
                                RichFeature.Template template = ColorUtilities.createColorFeatureTemplate(loc, i+1);
                                try {
                                    this.createExtraFeature(template);
                                } catch (BioException ex) {
                                    logger.info("Error while creating color feature");
                                    // Should never happen
                                }
                            }
                        }
                    }

                }

            }

            // colorFeatures(true) merges same-colour features, flips negative-strand colours,
            // fires a SEQUENCE colour event and marks the record modified. setModified then runs
            // once more here.
            colorFeatures(true);
            setModified(true);

        } finally {
            // Runs on every exit path but only with assertions enabled. It checks that every
            // feature's circular length matches the sequence.
            assert Debug.catchAssert(checkFeatureLocations());
            releaseWriteLock(lock);
        }
    }

    private boolean checkFeatureLocations() {
        for (Iterator i = this.features(); i.hasNext();) {
            Feature f =  (Feature) i.next();
            if (f instanceof RichFeature) {
                RichFeature rf = (RichFeature) f;
                RichSequence rs = RichSequence.Tools.enrich(rf.getSequence());
                RichLocation loc = RichLocation.Tools.enrich(rf.getLocation());
                // Each feature is checked against its own parent sequence: its location's circular
                // length must be the parent's length when circular, and 0 otherwise.
                int rsCircLength = rs.getCircular() ? rs.length() : 0;
                if (loc.getCircularLength() !=  rsCircLength) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves the origin of a circular sequence to the given position,
     * translating the locations of references and features.
     * @param newOrigin the position that becomes the first one
     */
    @Override
    public final void setOrigin(int newOrigin) {
        Object writeLock = writeLock();
        try {
            // A linear sequence gets a status message and a beep and stays unchanged.
            if (!getCircular()) {
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(RichSequenceImpl.class, "MES_notcircular"));
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // Origin 1 means no rotation, and an origin beyond the end is ignored.
            if ((newOrigin == 1) || (newOrigin > length())) {
                return;
            }
            int len = this.length();
            SymbolList sub = symbolList.subList(1, newOrigin - 1);
            // The leading symbols are copied into a SimpleSymbolList before they are deleted.
            SimpleSymbolList copyList = new SimpleSymbolList(sub);
            // Rotation by two raw edits. With 10 symbols and origin 4, Edit(1, 3) leaves old
            // 4..10, and Edit(8, 0, copy) appends old 1..3, so old position 4 becomes position 1.
            this.applyEdit(new Edit(1, newOrigin - 1, SymbolList.EMPTY_LIST));
            this.applyEdit(new Edit(len - newOrigin + 2, 0, copyList));
            // Every location is shifted by 1 - newOrigin, which is -3 in the example.
            Iterator iter = docRefs.iterator();
            while (iter.hasNext()) {
                RankedDocRef d = (RankedDocRef) iter.next();
                RichLocation dr = LocationUtil.translateLocation(
                        (RichLocation) d.getLocation(), 1 - newOrigin);
                d.setLocation(dr);
            }
            iter = features();
            while (iter.hasNext()) {
                RichFeature bf = (RichFeature) iter.next();
                RichLocation rl = RichLocation.Tools.enrich(bf.getLocation());
                RichLocation loc = LocationUtil.translateLocation(rl, 1 - newOrigin);
                bf.setLocation(loc);
            }
            // Locations were changed in place, so the sorted set is rebuilt.
            resort(features);
            iter = extraFeatures();
            while (iter.hasNext()) {
                RichFeature bf = (RichFeature) iter.next();
                RichLocation rl = RichLocation.Tools.enrich(bf.getLocation());
                RichLocation loc = LocationUtil.translateLocation(rl, 1 - newOrigin);
                //sort the location
                loc = LocationUtil.orderLocation(loc);
                bf.setLocation(loc);
            }
            resort(extraFeatureSet);
            colorFeatures(true);
            setModified(true);
        } catch (IndexOutOfBoundsException e) {
            throw e;
        } catch (IllegalAlphabetException e) {
            ChangeVetoException cve = new ChangeVetoException(e.getLocalizedMessage());
            cve.initCause(e);
            throw cve;
        } catch (ChangeVetoException e) {
            throw e;
        } finally {
            releaseWriteLock(writeLock);
        }
    }

    /**
     * Puts features moved in place back in the order of their sorted set, so that look-ups find
     * them again.
     */
    private static void resort(SortedSet<RichFeature> set) {
        // A TreeSet places elements at insertion. After locations change in place, lookups through
        // the comparator can miss them; clearing and re-adding restores the order.
        List<RichFeature> moved = new ArrayList<RichFeature>(set);
        set.clear();
        set.addAll(moved);
    }

    /**
     * Initializes the feature SortedSet, if necessary.
     */
    private void initFeatures() {
        // Creates the feature set once, ordered by featureComparator and wrapped by
        // Collections.synchronizedSortedSet, and listens for FEATURES. orderFeatures nulls the
        // field before calling this.
        synchronized (selectionLock) {
            assert features == null : "Error: features were not null";
            if (features == null) {
                //this is thread safe
                features = Collections.synchronizedSortedSet(
                        new TreeSet<RichFeature>(featureComparator));
                addChangeListener(listener, RichSequence.FEATURES);
            }
        }
    }

    /**
     * See org.biojava.bio.seq.FeatureHolder#getFeatureSet()
     * @return a Set containing all Features held by this FeatureHolder
     */
    @Override
    public final Set<Feature> getFeatureSet() {
        // The held features as Feature, through Util.castSet.
        return Util.castSet(features, Feature.class);
    }

    /**
     * Order the features following their position in the sequence
     */
    @Override
    public final void orderFeatures() {
        Object writeLock = writeLock();
        try {
            // Only runs after creation. During creation the call does nothing but still toggles
            // tracking and the lock.
            if (!seqElement.isCreated()) {
                synchronized (selectionLock) {
                    this.setSuspended(false);
                    //order the features and assign the rank
                    SortedSet<Feature> ordered = Collections.synchronizedSortedSet(
                            new TreeSet<Feature>(new FeatureComparator.byLocation()));
                    ordered.addAll(features);
                    // Ranks follow location order from 1. Features at 50, 10 and 30 get ranks 3, 1
                    // and 2.
                    int rank = 1;
                    Iterator<Feature> iter = (Iterator) ordered.iterator();
                    while (iter.hasNext()) {
                        RichFeature rf = (RichFeature) iter.next();
                        rf.setRank(rank++);
                    }
                    //set the sorted features shuffling the previous references
                    features = null;
                    initFeatures();
                    features.addAll((Collection) ordered);
                    setModified(true);
                }
            }
        } finally {
            this.setSuspended(true);
            releaseWriteLock(writeLock);
        }
    }

    @Override
    public final void setFeatureSet(final Set<Feature> fset) throws ChangeVetoException {
        Object writeLock = writeLock();
        // The feature counterpart of the ranked merges: held features are walked against a sorted
        // copy of fset with featureComparator. Held-only features are removed, incoming-only ones
        // are built new, and matched ones have name, location, notes, cross refs and relationships
        // copied onto the held object. The creation path adds features directly.
        final Set<RichFeature> richFset = Util.castSet(fset, RichFeature.class);
        try {
            if (!seqElement.isCreated()) {
                // Incoming features take this program's source term first, so both sides carry the
                // same term when compared.
                ComparableTerm sourceTerm = SeqUtilities.getTaldavikTerm();
                for (RichFeature richFeature : richFset) {
                    if (richFeature.getSourceTerm() != sourceTerm) {
                        richFeature.setSourceTerm(sourceTerm);
                    }
                }
                RichFeature feature, newFeature;
                this.setSuspended(false);
                Set<RichFeature> deleted = new TreeSet<RichFeature>();
                Set<RichFeature> added = new TreeSet<RichFeature>();
                Map<RichFeature, RichFeature> updated = new HashMap<RichFeature, RichFeature>();
                Iterator<RichFeature> aStar, bStar;
                aStar = (Iterator) features();
                TreeSet<RichFeature> ci = Util.getTreeSetFromSet(richFset);
                bStar = ci.iterator();
                boolean aLive = true, bLive = true;
                int currentRank = 1;
                feature = null;
                newFeature = null;
                // Continues while each side has either a pending element or a next one.
                while (((!aLive) || aStar.hasNext())
                        && ((!bLive) || bStar.hasNext())) {
                    //get the feature to analyse
                    if (aLive) {
                        feature = aStar.next();
                        aLive = false;
                    }
                    if (bLive) {
                        newFeature = bStar.next();
                        bLive = false;
                    }
                    //compare them
                    int cmp = featureComparator.compare(feature, newFeature);
                    if (cmp < 0) { //feature has been removed: orphaned
                        deleted.add(feature);
                        aLive = true;
                    } else if (cmp > 0) { //newfeature is the added one
                        added.add(newFeature);
                        //new rank
                        if (newFeature.getRank() != currentRank) {
                            newFeature.setRank(currentRank);
                        }
                        currentRank++;
                        bLive = true;
                    } else { //same location
                        // Same comparator position on another strand: the held feature is
                        // replaced, not updated.
                        if (!(((RichLocation) feature.getLocation()).getStrand()
                                .equals(((RichLocation) newFeature.getLocation()).getStrand()))) {
                            //different strand: replace the feature
                            deleted.add(feature);
                            aLive = true;
                            added.add(newFeature);
                            if (newFeature.getRank() != currentRank) {
                                newFeature.setRank(currentRank);
                            }
                            currentRank++;
                            bLive = true;
                        } else {
                            //new rank
                            if (feature.getRank() != currentRank) {
                                newFeature.setRank(currentRank);
                            }
                            //the tags changes will be handled later
                            updated.put(feature, newFeature);
                            currentRank++;
                            aLive = bLive = true;
                        }
                    }
                }
                //when one iterator gets exausted while the
                //other hasn't manage this evenience
                if (!aLive) {
                    deleted.add(feature);
                }
                while (aStar.hasNext()) {
                    deleted.add(aStar.next());
                }
                if (!bLive) {
                    added.add(newFeature);
                    if (newFeature.getRank() != currentRank) {
                        newFeature.setRank(currentRank);
                    }
                    currentRank++;
                }
                while (bStar.hasNext()) {
                    newFeature = (RichFeature) bStar.next();
                    added.add(newFeature);
                    if (newFeature.getRank() != currentRank) {
                        newFeature.setRank(currentRank);
                    }
                    currentRank++;
                }
                // Deletions go through removeFeature, which detaches listeners and refreshes
                // feature colours.
                if (!deleted.isEmpty()) {
                    Iterator<RichFeature> iter = deleted.iterator();
                    while (iter.hasNext()) {
                        //this will call removeFeatureListeners(feature)
                        removeFeature((RichFeature) iter.next());
                    }
                }
                //sets the feature attributes
                if (!updated.isEmpty()) {
                    Iterator<RichFeature> iter = updated.keySet().iterator();
                    while (iter.hasNext()) {
                        String name;
                        RichFeature oldF = (RichFeature) iter.next();
                        newFeature = updated.get(oldF);
                        // A matched held feature keeps its object and listeners and takes the
                        // incoming rank, name and location.
                        oldF.setRank(newFeature.getRank());
                        name = oldF.getName();
                        if (name != null) {
                            if (!name.equals(newFeature.getName())) {
                                oldF.setName(newFeature.getName());
                                logger.log(Level.FINE, "Changed feature name: {0} : {1}", new Object[]{oldF.toString(), oldF.getName()});
                                setModified(true);
                            }
                        } else {
                            if (newFeature.getName() != null) {
                                oldF.setName(newFeature.getName());
                                logger.log(Level.FINE, "Changed feature name: {0} new name: {1}", new Object[]{oldF.toString(), oldF.getName()});
                                setModified(true);
                            }
                        }
                        if (!oldF.getLocation().equals(newFeature.getLocation())) {
                            oldF.setLocation(newFeature.getLocation());
                            logger.log(Level.FINE, "Changed feature location: {0} new location: {1}", new Object[]{oldF.toString(), oldF.getLocation().toString()});
                            setModified(true);
                        }
                        Set<Note> noteSet1;
                        // Held notes are walked in sorted order. If getNoteSet is not ordered, a
                        // TreeSet copy is walked instead.
                        if (NoteUtil.isNoteSetOrdered(oldF.getNoteSet())) {
                            noteSet1 = oldF.getNoteSet();
                        } else {
                            noteSet1 = new TreeSet<Note>(oldF.getNoteSet());
                        }
                        Set<Note> noteSet2 = newFeature.getNoteSet();
                        Set<Note> toRemove = new HashSet<Note>();
                        Set<Note> toAdd = new HashSet<Note>();
                        Map<Note, Note> updatedNotes = new HashMap<Note, Note>();
                        aStar = (Iterator) noteSet1.iterator();
                        bStar = (Iterator) noteSet2.iterator();
                        aLive = true;
                        bLive = true;
                        Note newNote = null;
                        Note oldNote = null;
                        int noteRank = 1;
                        while (((!aLive) || aStar.hasNext())
                                && ((!bLive) || bStar.hasNext())) {
                            if (aLive) {
                                oldNote = (Note) aStar.next();
                                aLive = false;
                            }
                            if (bLive) {
                                newNote = (Note) bStar.next();
                                bLive = false;
                            }
                            int cmp = oldNote.compareTo(newNote);
                            if (cmp < 0) { //old note has been removed: orphaned
                                toRemove.add(oldNote);
                                aLive = true; //try a new step
                            } else if (cmp > 0) { //new note found
                                toAdd.add(newNote);
                                if (newNote.getRank() != noteRank) {
                                    newNote.setRank(noteRank);
                                }
                                noteRank++;
                                bLive = true;
                            } else { //no difference in feature note
                                if (oldNote.getRank() != noteRank) {
                                    newNote.setRank(noteRank);
                                }
                                //the notes changes will be handled later
                                updatedNotes.put(oldNote, newNote);
                                noteRank++;
                                aLive = bLive = true;
                            }
                        }
                        if (!aLive) {
                            toRemove.add(oldNote);
                        }
                        while (aStar.hasNext()) {
                            toRemove.add((Note) aStar.next());
                        }
                        if (!bLive) {
                            toAdd.add(newNote);
                            if (newNote.getRank() != noteRank) {
                                newNote.setRank(noteRank);
                            }
                            noteRank++;
                        }
                        while (bStar.hasNext()) {
                            newNote = (Note) bStar.next();
                            toAdd.add(newNote);
                            if (newNote.getRank() != noteRank) {
                                newNote.setRank(noteRank);
                            }
                            noteRank++;
                        }
                        if (!toRemove.isEmpty()) {
                            Iterator<Note> iter2 = toRemove.iterator();
                            while (iter2.hasNext()) {
                                Note o = (Note) iter2.next();
                                ((RichAnnotation) oldF.getAnnotation()).removeNote(o);
                                this.removeNoteListeners(o);
                                logger.log(Level.FINE, "Removed feature note: {0} note: {1}", new Object[]{oldF.toString(), o.toString()});
                                setModified(true);
                            }
                        }
                        if (!updatedNotes.isEmpty()) {
                            Iterator<Note> iter2 = updatedNotes.keySet().iterator();
                            while (iter2.hasNext()) {
                                String k = "null";
                                Note o = (Note) iter2.next();
                                Note newO = updatedNotes.get(o);
                                o.setRank(newO.getRank());
                                if (!o.getValue().equals(newO.getValue())) {
                                    k = newO.getValue();
                                    o.setValue(k);
                                    logger.log(Level.FINE, "Feature note value changed: {0} new value: {1}", new Object[]{oldF.toString(), (k == null) ? "null" : k.toString()});
                                    setModified(true);
                                }
                            }
                        }
                        if (!toAdd.isEmpty()) {
                            Iterator<Note> iter2 = toAdd.iterator();
                            while (iter2.hasNext()) {
                                Note o = (Note) iter2.next();
                                ((RichAnnotation) oldF.getAnnotation()).addNote(o);
                                this.addNoteListeners(o);
                                logger.log(Level.FINE, "Added feature note: {0} note: {1}", new Object[]{oldF.toString(), o.toString()});
                                setModified(true);
                            }
                        }
                        //look to Links
                        Set<RankedCrossRef> toRemoveRefs = new TreeSet<RankedCrossRef>(oldF.getRankedCrossRefs());
                        toRemoveRefs.removeAll(newFeature.getRankedCrossRefs());
                        Set<RankedCrossRef> toNewRefs = new TreeSet<RankedCrossRef>(newFeature.getRankedCrossRefs());
                        toNewRefs.removeAll(oldF.getRankedCrossRefs());
                        if (!toRemoveRefs.isEmpty()) {
                            Iterator<RankedCrossRef> iter2 = toRemoveRefs.iterator();
                            while (iter2.hasNext()) {
                                RankedCrossRef o = (RankedCrossRef) iter2.next();
                                oldF.removeRankedCrossRef(o);
                                logger.log(Level.FINE, "Removed feature reference: {0} reference: {1}", new Object[]{oldF.toString(), o.toString()});
                                setModified(true);
                            }
                        }
                        if (!toNewRefs.isEmpty()) {
                            Iterator<RankedCrossRef> iter2 = toNewRefs.iterator();
                            while (iter2.hasNext()) {
                                RankedCrossRef o = (RankedCrossRef) iter2.next();
                                oldF.addRankedCrossRef(o);
                                logger.log(Level.FINE, "Added feature reference: {0} reference: {1}", new Object[]{oldF.toString(), o.toString()});
                                setModified(true);
                            }
                        }
                        //look to relations
                        Set<RichFeatureRelationship> relations1 = new TreeSet<RichFeatureRelationship>(oldF.getFeatureRelationshipSet());
                        relations1.removeAll(newFeature.getFeatureRelationshipSet());
                        Set<RichFeatureRelationship> relations2 = new TreeSet<RichFeatureRelationship>(newFeature.getFeatureRelationshipSet());
                        relations2.removeAll(oldF.getFeatureRelationshipSet());
                        if (!relations1.isEmpty()) {
                            Iterator<RichFeatureRelationship> iter2 = relations1.iterator();
                            while (iter2.hasNext()) {
                                RichFeatureRelationship o = (RichFeatureRelationship) iter2.next();
                                oldF.removeFeatureRelationship(o);
                                logger.log(Level.FINE, "Removed feature relation: {0} relation: {1}", new Object[]{oldF.toString(), o.toString()});
                                setModified(true);
                            }
                        }
                        if (!relations2.isEmpty()) {
                            Iterator<RichFeatureRelationship> iter2 = relations2.iterator();
                            while (iter2.hasNext()) {
                                RichFeatureRelationship o = (RichFeatureRelationship) iter2.next();
                                oldF.addFeatureRelationship(o);
                                logger.log(Level.FINE, "Added feature relation: {0} relation: {1}", new Object[]{oldF.toString(), o.toString()});
                                setModified(true);
                            }
                        }
                    }
                }
                // New features are built from their templates with the name and rank set during
                // the walk.
                if (!added.isEmpty()) {
                    Iterator<RichFeature> iter = added.iterator();
                    while (iter.hasNext()) {
                        feature = (RichFeature) iter.next();
                        //buildFeature can set the feature name
                        buildFeature(feature.makeTemplate(), feature.getName(), feature.getRank());
                    }
                }
                // The held count must equal the number of feature ranks handed out.
                assert features.size() == (currentRank - 1) : "Error counting features";
            } else {
                // Creation path: each feature is given this sequence as parent and the source
                // term, then stored and watched. Parenting errors are only logged.
                initFeatures();
                //copy all the features
                if (!richFset.isEmpty()) {
                    ComparableTerm sourceTerm = SeqUtilities.getTaldavikTerm();
                    Iterator<RichFeature> iter = richFset.iterator();
                    while (iter.hasNext()) {
                        RichFeature richFeature = RichFeature.Tools.enrich((Feature) iter.next());
                        try {
                            richFeature.setParent(this);
                        } catch (ChangeVetoException e) {
                            logger.log(Level.INFO, "AN EXCEPTION GOT THROWN!", e);
                        }
                        if (richFeature.getSourceTerm() != sourceTerm) {
                            richFeature.setSourceTerm(sourceTerm);
                        }
                        features.add(richFeature);
                        addFeatureListeners(richFeature);
                    }
                }
            }
        } catch (BioException e) {
            ChangeVetoException cve = new ChangeVetoException(e.getLocalizedMessage());
            cve.initCause(e);
            throw cve;
        } catch (InvalidTermException e) { //ignored
        } finally {
            this.setSuspended(true);
            releaseWriteLock(writeLock);
        }
    }

    /**
     * See org.biojava.bio.seq.FeatureHolder#countFeatures()
     * @return the number of Features held by this FeatureHolder
     */
    public final int countFeatures() {
        return features.size();
    }

    /**
     * See org.biojava.bio.seq.FeatureHolder#features()
     * @return an Iterator over the Features held by this FeatureHolder
     */
    @Override
    public final Iterator<Feature> features() {
        return getFeatureSet().iterator();
    }

    /**
     * recurse is ignored; the held features are top-level, as getSchema says.
     */
    public final FeatureHolder filter(final FeatureFilter ff, final boolean recurse) {
        return filter(ff);
    }

    /**
     * See org.biojava.bio.seq.FeatureHolder#filter(FeatureFilter)
     * @param ff the FeatureFilter object
     * @return a FeatureHolder containing the filtered features
     */
    @Override
    public final FeatureHolder filter(final FeatureFilter ff) {
        // Returns a new holder containing the same feature objects that ff accepts. A veto while
        // filling it becomes an unchecked exception.
        SimpleFeatureHolder sfh = new SimpleFeatureHolder();
        Iterator i = features();
        while (i.hasNext()) {
            RichFeature bf = (RichFeature) i.next();
            try {
                if (ff.accept(bf)) {
                    sfh.addFeature(bf);
                }
            } catch (ChangeVetoException e) {
                throw new RuntimeException(NbBundle.getMessage(RichSequenceImpl.class, "LBL_featurefilter"));
            }
        }
        return sfh;
    }

    /**
     * See org.biojava.bio.seq.MutableFeatureHolder#createFeature(Feature$Template)
     * @param ft
     *          a meta-data template for the new Feature
     * @return  a newly created Feature
     * @throws  ChangeVetoException
     *          if the sequence is read-only
     */
    @Override
    public final Feature createFeature(Feature.Template ft)
            throws BioException, ChangeVetoException {
        // The next rank is one more than the highest held rank. Ranks 1, 2 and 5 give rank 6 and
        // the name accession#6; with no features the rank is 1.
        Object writeLock = writeLock();
        try {
            int rank = 1;
            // The next rank is one more than the highest rank, and the default name is the
            // accession, a hash sign, and that rank. Features of one type and rank are equal, so
            // a rank is never given twice.
            synchronized (features) {
                for (RichFeature feature : features) {
                    rank = Math.max(rank, feature.getRank() + 1);
                }
            }
            return buildFeature(ft, getAccession() + "#" + rank, rank);
        } finally {
            releaseWriteLock(writeLock);
        }
    }

    /**
     * See org.biojava.bio.seq.MutableFeatureHolder#createFeature(Feature$Template)
     * @param ft
     *          a meta-data template for the new Feature
     * @param name
     *          a String containing feature name
     * @param rank
     *          an int containing feature rank
     * @return  a newly created Feature
     * @throws  ChangeVetoException
     *          if the sequence is read-only
     */
    private Feature buildFeature(Feature.Template ft, String name, int rank)
            throws BioException, ChangeVetoException {
        // The sequence's source term overwrites the template's before the feature is built.
        Object writeLock = writeLock();
        ComparableTerm sourceTerm = SeqUtilities.getTaldavikTerm();
        ft.sourceTerm = sourceTerm;
        try {
            if (!seqElement.isCreated()) {
                RichFeature f;
                try {
                    f = new SimpleRichFeature(this, ft);
                    f.setName(name);
                    f.setRank(rank);
                    // On a circular sequence the new location takes the current length before the
                    // locale check.
                    if (this.getCircular()) {
                        ((RichLocation) f.getLocation()).setCircularLength(this.length());
                    }
                    checkLocaleLocation(((RichLocation) f.getLocation()));
                    // If an equal feature is already held, the new, unattached feature is returned
                    // without being added.
                    if (features.contains(f)) {
                        return f;
                    }
                } catch (InvalidTermException ex) {
                    ChangeVetoException cve = new ChangeVetoException(ex.getLocalizedMessage());
                    cve.initCause(ex);
                    throw cve;
                }
                if (this.hasListeners(RichSequence.FEATURES)) {
                    ChangeEvent ce = new ChangeEvent(this, RichSequence.FEATURES, f, null);
                    ChangeSupport cs = this.getChangeSupport(RichSequence.FEATURES);
                    synchronized (cs) {
                        cs.firePreChangeEvent(ce);
                        features.add(f);
                        cs.firePostChangeEvent(ce);
                    }
                } else {
                    features.add(f);
                }
                this.addFeatureListeners(f);
                logger.log(Level.FINE, "Feature created: {0}", f.toString());
                setModified(true);
                return f;
            } else {
                throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            }
        } finally {
            releaseWriteLock(writeLock);
        }
    }

    /**
     * See org.biojava.bio.seq.MutableFeatureHolder#removeFeature(Feature)
     *
     * @param   f
     *          the Feature to remove
     * @throws  ChangeVetoException
     *          if the sequence is read-only
     */
    @Override
    public final void removeFeature(Feature f)
            throws ChangeVetoException, BioException {
        // Features of another parent are ignored before any lock is taken.
        if (f.getParent() != this) {
            return;
        }
        Object writeLock = writeLock();
        try {
            if (!seqElement.isCreated()) {
                RichFeature rf = RichFeature.Tools.enrich(f);
                if (features.contains(rf)) {
                    if (this.hasListeners(RichSequence.FEATURES)) {
                        ChangeEvent ce = new ChangeEvent(this, RichSequence.FEATURES, null, rf);
                        ChangeSupport cs = this.getChangeSupport(RichSequence.FEATURES);
                        synchronized (cs) {
                            cs.firePreChangeEvent(ce);
                            features.remove(rf);
                            cs.firePostChangeEvent(ce);
                        }
                    } else {
                        features.remove(rf);
                    }
                    removeFeatureListeners(rf);
                    logger.log(Level.FINE, "Feature removed: {0}", f.toString());
                    // A FEATURE colour refresh follows every removal.
                    refreshColor(Colorable.FEATURE);
                    setModified(true);
                } else {
                    String toLog = f.toString();
                    // For a restriction-site feature the log entry also names the enzyme.
                    if (FeatureUtilities.isRestrictionEnzyme(rf)) {
                        RestrictionEnzyme re = FeatureUtilities.extractREFromFeature(rf);
                        toLog += " " + re.toString();
                    }
                    logger.log(Level.INFO, "Feature cannot be removed: {0}", toLog);
                }
            } else {
                throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            }
        } finally {
            releaseWriteLock(writeLock);
        }
    }

    /**
     * See org.biojava.bio.seq.FeatureHolder#containsFeature(Feature)
     * @param f the Feature to check for
     * @return true if the FeatureHolder contains an equivalent Feature
     */
    public final boolean containsFeature(final Feature f) {
        RichFeature s = null;
        try {
            // Enrichment is vetoed for a feature that cannot become a RichFeature, and then the
            // answer is false.
            s = RichFeature.Tools.enrich(f);
        } catch (ChangeVetoException cve) {
            return false;
        }
        return features.contains(s);
    }

    /**
     * See org.biojava.bio.seq.FeatureHolder#getSchema()
     * @return a FeatureFilter that returns true for top-level features
     */
    public final FeatureFilter getSchema() {
        return FeatureFilter.top_level;
    }


    @Override
    public final void setSelectedFeature(RichFeature[] feature) {
        synchronized (selectionLock) {
            featureRefs.clear();
            if (feature != null) {
                for (int i = 0; i < feature.length; i++) {
                    RichFeature f = feature[i];
                    // Only features that this sequence owns and holds are kept. Others are skipped
                    // without error.
                    if (f.getParent() != this) {
                        continue;
                    }
                    // it should be the feature from this sequence, not a clone
                    Set featureSet = getFeatureSet();
                    if (!featureSet.contains(f)) {
                        continue;
                    }
                    featureRefs.add(new WeakReference<>(f));
                }
            }
            // One event carries the whole selection. The array follows the HashSet's order, not
            // the input order.
            if (hasListeners(FeatureSelector.SELECTION)) {
                // fire only one ChangeEvent for the whole selection
                RichFeature[] features = new RichFeature[featureRefs.size()];
                Iterator iterator = featureRefs.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    WeakReference ref = (WeakReference) iterator.next();
                    features[index] = (RichFeature) ref.get();
                    index++;
                }
                ChangeEvent ce = new ChangeEvent(this, FeatureSelector.SELECTION, features, null);
                ChangeSupport changeSupport = getChangeSupport(FeatureSelector.SELECTION);
                synchronized (changeSupport) {
                    changeSupport.firePreChangeEvent(ce);
                    changeSupport.firePostChangeEvent(ce);
                }
            }
        }
    }


    @Override
    public final RichFeature[] getSelectedFeature() {
        // A snapshot of the selection. An entry is null if its feature has been garbage collected.
        synchronized (selectionLock) {
            RichFeature[] features = new RichFeature[featureRefs.size()];
            Iterator it = featureRefs.iterator();
            int index = 0;
            while (it.hasNext()) {
                WeakReference ref = (WeakReference) it.next();
                features[index] = (RichFeature) ref.get();
                index++;
            }
            return features;
        }
    }


    /**
     * The extra-feature counterpart of setFeatureSet. The same comparator walk removes, merges and
     * creates extra features, then colorFeatures(true) merges colours and fires. The creation
     * branch creates extraFeatureSet, which getComments needs.
     */
    private void reconcileExtraFeatures(Set<RichFeature> newFeatures) throws ChangeVetoException {
        Object lock = writeLock();
        try {
            if (!seqElement.isCreated()) {
                // Handle misc_features (not associated with a special class)
                ComparableTerm taldavikTerm = SeqUtilities.getTaldavikTerm();
                for (RichFeature f : newFeatures) {
                    // Every incoming feature is stamped with the taldavik source term before it is
                    // compared.
                    if (f.getSourceTerm() != taldavikTerm) {
                        f.setSourceTerm(taldavikTerm);
                    }
                }
                setSuspended(false);
                Set<RichFeature> removeFeatures = new TreeSet<>();
                Set<RichFeature> addFeatures = new TreeSet<>();
                Map<RichFeature, RichFeature> mergeFeatures = new HashMap<>();
                // Compare the live features to a sorted copy of the new features, cycling through both simultaneously until one is consumed.
                Iterator<RichFeature> existingFeatures = extraFeatures();
                TreeSet<RichFeature> sortedNewFeatures = Util.getTreeSetFromSet(newFeatures);
                Iterator<RichFeature> incomingFeatures = sortedNewFeatures.iterator();
                boolean needExisting = true;
                boolean needIncoming = true;
                RichFeature existingFeature = null;
                RichFeature incomingFeature = null;
                int featRank = 1;
                while (true) {
                    if (needExisting) {
                        if (!existingFeatures.hasNext()) {
                            break;
                        }
                        existingFeature = existingFeatures.next();
                        needExisting = false;
                    }
                    if (needIncoming) {
                        if (!incomingFeatures.hasNext()) {
                            break;
                        }
                        incomingFeature = incomingFeatures.next();
                        needIncoming = false;
                    }
                    // Same comparator as the feature set, so pairing follows feature position, not
                    // rank.
                    int result = featureComparator.compare(existingFeature, incomingFeature);
                    if (result < 0) {
                        // If the existing feature has been removed from the new set of features, we should remove it
                        removeFeatures.add(existingFeature); // delete this feature
                        needExisting = true; // will bring on next existing feature
                    } else if (result > 0) {
                        // If the new feature does not exist in the old feature set, we should add it
                        addFeatures.add(incomingFeature); // add this feature
                        if (!(incomingFeature.getRank() == featRank)) {
                            incomingFeature.setRank(featRank);
                        }
                        featRank++;
                        needIncoming = true; // will bring on next incoming feature
                    } else {
                        // Same feature: it must be checked to see if its annotations (including notes and references) must be changed
                        if (existingFeature.getRank() != featRank) {
                            incomingFeature.setRank(featRank);
                        }
                        mergeFeatures.put(existingFeature, incomingFeature); // keep this feature
                        // will bring on next hits in both
                        featRank++;
                        needExisting = true;
                        needIncoming = true;
                    }
                }
                if (!needExisting) { // the pending existing feature has no counterpart
                    removeFeatures.add(existingFeature);
                }
                while (existingFeatures.hasNext()) { // There are still more features to remove
                    removeFeatures.add(existingFeatures.next()); // delete this feature
                }
                if (!needIncoming) { // the pending incoming feature has no counterpart
                    addFeatures.add(incomingFeature);
                    if (!(incomingFeature.getRank() == featRank)) {
                        incomingFeature.setRank(featRank);
                    }
                    featRank++;
                }
                while (incomingFeatures.hasNext()) { // There are still more features to add
                    RichFeature feature = incomingFeatures.next();
                    addFeatures.add(feature); // add this feature
                    if (!(feature.getRank() == featRank)) {
                        feature.setRank(featRank);
                    }
                    featRank++;
                }
                if (!removeFeatures.isEmpty()) {
                    for (RichFeature remove : removeFeatures) {
                        removeExtraFeature(remove);
                    }
                }
                // A matched held extra feature keeps its object and listeners. Name, location,
                // notes, cross refs and relationships are synced onto it.
                if (!mergeFeatures.isEmpty()) {
                    for (RichFeature existing : mergeFeatures.keySet()) {
                        RichFeature incoming = mergeFeatures.get(existing);
                        existing.setRank(incoming.getRank()); // always copy the rank
                        // remaining properties (name, location, notes, cross-references, and relationships)
                        // names
                        String existingName = existing.getName();
                        if (existingName != null) {
                            if (!existingName.equals(incoming.getName())) {
                                existing.setName(incoming.getName());
                                logger.log(Level.FINE, "Changed extrafeature name: {0} : {1}", new Object[]{existing.toString(), existing.getName()});
                                setModified(true);
                            }
                        } else if (incoming.getName() != null) { // if not set before and now is set
                            existing.setName(incoming.getName());
                            logger.log(Level.FINE, "Changed extrafeature name: {0} new name: {1}", new Object[]{existing.toString(), existing.getName()});
                            setModified(true);
                        }
                        // locations
                        if (!existing.getLocation().equals(incoming.getLocation())) {
                            existing.setLocation(incoming.getLocation());
                            logger.log(Level.FINE, "Changed extrafeature location: {0} new location: {1}", new Object[]{existing.toString(), existing.getLocation().toString()});
                            setModified(true);
                        }
                        // notes
                        Set<Note> existingNotes;
                        Set<Note> noteSet = existing.getNoteSet();
                        if (NoteUtil.isNoteSetOrdered(noteSet)) {
                            existingNotes = noteSet;
                        } else {
                            existingNotes = new TreeSet<>(noteSet);
                        }
                        Set<Note> incomingNotes = incoming.getNoteSet();
                        Set<Note> removeNotes = new HashSet<>();
                        Set<Note> addNotes = new HashSet<>();
                        Map<Note, Note> mergeNotes = new HashMap<>();
                        Iterator<Note> existingNoteIterator = existingNotes.iterator();
                        Iterator<Note> incomingNoteIterator = incomingNotes.iterator();
                        Note existingNote = null;
                        Note incomingNote = null;
                        int noteRank = 1;
                        while (true) {
                            if (existingNote == null) {
                                if (!existingNoteIterator.hasNext()) {
                                    break;
                                }
                                existingNote = existingNoteIterator.next();
                            }
                            if (incomingNote == null) {
                                if (!incomingNoteIterator.hasNext()) {
                                    break;
                                }
                                incomingNote = incomingNoteIterator.next();
                            }
                            int result2 = existingNote.compareTo(incomingNote);
                            if (result2 < 0) {
                                // If the existing note has been removed from the new set of notes, we should remove it
                                removeNotes.add(existingNote); // delete this note
                                existingNote = null; // will bring on next existing note
                            } else if (result2 > 0) {
                                // If the new note does not exist in the old note set, we should add it
                                addNotes.add(incomingNote); // add this note
                                if (!(incomingNote.getRank() == noteRank)) {
                                    incomingNote.setRank(noteRank);
                                }
                                noteRank++;
                                incomingNote = null; // will bring on next incoming note
                            } else {
                                // Same note: it must be checked to see if its value must be changed
                                if (existingNote.getRank() != noteRank) {
                                    existingNote.setRank(noteRank);
                                }
                                mergeNotes.put(existingNote, incomingNote); // keep this note
                                // will bring on next note in both
                                noteRank++;
                                existingNote = null;
                                incomingNote = null;
                            }
                        }
                        if (existingNote != null) { // the pending existing note has no counterpart
                            removeNotes.add(existingNote);
                        }
                        while (existingNoteIterator.hasNext()) { // There are no more incoming notes, so delete all remaining notes
                            removeNotes.add(existingNoteIterator.next());
                        }
                        if (incomingNote != null) { // the pending incoming note has no counterpart
                            addNotes.add(incomingNote);
                            if (!(incomingNote.getRank() == noteRank)) {
                                incomingNote.setRank(noteRank);
                            }
                            noteRank++;
                        }
                        while (incomingNoteIterator.hasNext()) { // There are no more existing notes, so add all remaining notes
                            Note note = incomingNoteIterator.next();
                            addNotes.add(note);
                            if (!(note.getRank() == noteRank)) {
                                note.setRank(noteRank);
                            }
                            noteRank++;
                        }
                        // Remove, add, and check notes
                        if (!removeNotes.isEmpty()) {
                            for (Note note : removeNotes) {
                                ((RichAnnotation) existing.getAnnotation()).removeNote(note);
                                removeNoteListeners(note);
                                logger.log(Level.FINE, "Removed extrafeature note: {0} note: {1}", new Object[]{existing.toString(), note.toString()});
                                setModified(true);
                            }
                        }
                        if (!mergeNotes.isEmpty()) {
                            for (Note e : mergeNotes.keySet()) {
                                Note n = mergeNotes.get(e);
                                if (!e.getValue().equals(n.getValue())) {
                                    String newValue = n.getValue();
                                    e.setValue(newValue);
                                    logger.log(Level.FINE, "Extrafeature note value changed: {0} new value: {1}", new Object[]{existing.toString(), newValue == null ? "null" : newValue});
                                    setModified(true);
                                }
                            }
                        }
                        if (!addNotes.isEmpty()) {
                            for (Note note : addNotes) {
                                ((RichAnnotation) existing.getAnnotation()).addNote(note);
                                addNoteListeners(note);
                                logger.log(Level.FINE, "Added extrafeature note: {0} note: {1}", new Object[]{existing.toString(), note.toString()});
                                setModified(true);
                            }
                        }
                        // cross-references
                        Set<RankedCrossRef> existingRcrs = new TreeSet<>(existing.getRankedCrossRefs());
                        existingRcrs.removeAll(incoming.getRankedCrossRefs());
                        Set<RankedCrossRef> incomingRcrs = new TreeSet<>(incoming.getRankedCrossRefs());
                        incomingRcrs.removeAll(existing.getRankedCrossRefs());
                        // Remove and add Ranked CrossRefs
                        if (!existingRcrs.isEmpty()) {
                            for (RankedCrossRef rcr : existingRcrs) {
                                existing.removeRankedCrossRef(rcr);
                                logger.log(Level.FINE, "Removed extrafeature reference: {0} reference: {1}", new Object[]{existing.toString(), rcr.toString()});
                                setModified(true);
                            }
                        }
                        if (!incomingRcrs.isEmpty()) {
                            for (RankedCrossRef rcr : incomingRcrs) {
                                existing.addRankedCrossRef(rcr);
                                logger.log(Level.FINE, "Added extrafeature reference: {0} reference: {1}", new Object[]{existing.toString(), rcr.toString()});
                                setModified(true);
                            }
                        }
                        // relationships
                        Set<RichFeatureRelationship> existingRels = new TreeSet<>(existing.getFeatureRelationshipSet());
                        existingRels.removeAll(incoming.getFeatureRelationshipSet());
                        Set<RichFeatureRelationship> incomingRels = new TreeSet<>(incoming.getFeatureRelationshipSet());
                        incomingRels.removeAll(existing.getFeatureRelationshipSet());
                        // Remove and add relationships
                        if (!existingRels.isEmpty()) {
                            for (RichFeatureRelationship rfr : existingRels) {
                                existing.removeFeatureRelationship(rfr);
                                logger.log(Level.FINE, "Removed extrafeature relation: {0} relation: {1}", new Object[]{existing.toString(), rfr.toString()});
                                setModified(true);
                            }
                        }
                        if (!incomingRels.isEmpty()) {
                            for (RichFeatureRelationship rfr : incomingRels) {
                                existing.addFeatureRelationship(rfr);
                                logger.log(Level.FINE, "Added extrafeature relation: {0} relation: {1}", new Object[]{existing.toString(), rfr.toString()});
                                setModified(true);
                            }
                        }
                    }
                }
                // Add the new features from their templates
                if (!addFeatures.isEmpty()) {
                    // New extra features are created with their walk rank and name through
                    // createRankedExtraFeature.
                    for (RichFeature feature : addFeatures) {
                        Feature.Template template = feature.makeTemplate();
                        createRankedExtraFeature(template, feature.getName(), feature.getRank());
                    }
                }
                // The held count must equal the number of ranks handed out.
                assert extraFeatureSet.size() == featRank - 1 : "Error counting features";
                // Colour features are merged and a SEQUENCE event is fired after every reconcile.
                colorFeatures(true);
                return;
            } else { // The sequence is being created, so just transfer the features directly from the new feature set
                synchronized (this.extraFeatureLock) {
                    // Set the extrafeature set...
                    assert this.extraFeatureSet == null : "Error: extrafeatures were not null";
                    if (this.extraFeatureSet == null) {
                        // Created once, ordered by the same comparator as features, and watched
                        // for EXTRAFEATURES.
                        this.extraFeatureSet = Collections.synchronizedSortedSet(new TreeSet<>(RichSequenceImpl.featureComparator));
                        addChangeListener(this.listener, ExtraFeatureHolder.EXTRAFEATURES);
                    }
                }
                if (!newFeatures.isEmpty()) {
                    for (RichFeature feature : newFeatures) {
                        try {
                            // Parenting errors are logged and the feature is stored anyway.
                            feature.setParent(this);
                        } catch (ChangeVetoException ce) {
                            logger.log(Level.INFO, "", ce);
                        }
                        this.extraFeatureSet.add(feature);
                        this.addFeatureListeners(feature);
                    }
                }
                return;
            }
        } catch (BioException be) {
            ChangeVetoException cve = new ChangeVetoException(be.getLocalizedMessage());
            cve.initCause(be);
            throw cve;
        } catch (InvalidTermException be) {
            // ignored
        } finally {
            setSuspended(true);
            releaseWriteLock(lock);
        }
    }


    @Override
    public final int countExtraFeatures() {
        return extraFeatureSet.size();
    }


    @Override
    public final Iterator<RichFeature> extraFeatures() {
        return this.extraFeatureSet.iterator();
    }


    @Override
    public final FeatureHolder extraFilter(FeatureFilter filter) {
        // Returns a new holder containing the extra features that filter accepts. A veto is
        // logged, and the feature is left out.
        SimpleFeatureHolder features = new SimpleFeatureHolder();
        Iterator<RichFeature> iterator = extraFeatures();
        while (iterator.hasNext()) {
            RichFeature next = iterator.next();
            try {
                if (filter.accept(next)) {
                    features.addFeature(next);
                }
            } catch (ChangeVetoException ex) {
                logger.log(Level.INFO, NbBundle.getMessage(RichSequenceImpl.class, "LBL_extrafeaturefilter", ex));
            }
        }
        return features;
    }


    @Override
    public final RichFeature createExtraFeature(RichFeature.Template template) throws BioException, ChangeVetoException {
        Object lock = writeLock();
        try {
            // Uses the rank of the last feature in comparator order plus one, not the highest rank
            // as createFeature does. With no extra features the rank is 1 and the name
            // accession#1.
            int featRank = 1;
            if (extraFeatureSet.size() > 0) {
                RichFeature lastFeature = extraFeatureSet.last();
                featRank = lastFeature.getRank();
                featRank++;
            }
            return createRankedExtraFeature(template, getAccession() + "#" + featRank, featRank);
        } finally {
            releaseWriteLock(lock);
        }
    }


    /**
     * Same steps as buildFeature, for the extra set: build, set name and rank, stamp circular
     * length, locale check, then add between EXTRAFEATURES events.
     */
    private RichFeature createRankedExtraFeature(Feature.Template template, String name, int rank) throws BioException, ChangeVetoException {
        Object lock = writeLock();
        try {
            if (seqElement.isCreated()) {
                throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            }
            RichFeature feature;
            try {
                feature = new SimpleRichFeature(this, template);
                feature.setName(name);
                feature.setRank(rank);
                if (getCircular()) {
                    RichLocation location = (RichLocation) feature.getLocation();
                    location.setCircularLength(length());
                }
                checkLocaleLocation((RichLocation) feature.getLocation());
                // An equal extra feature already held makes this return the new, unattached
                // feature.
                if (extraFeatureSet.contains(feature)) {
                    return feature;
                }
            } catch (InvalidTermException ite) {
                ChangeVetoException cve = new ChangeVetoException(ite.getLocalizedMessage());
                cve.initCause(ite);
                throw cve;
            }
            if (hasListeners(ExtraFeatureHolder.EXTRAFEATURES)) {
                ChangeEvent cEvent = new ChangeEvent(this, ExtraFeatureHolder.EXTRAFEATURES, feature, null);
                ChangeSupport changeSupport = getChangeSupport(ExtraFeatureHolder.EXTRAFEATURES);
                synchronized (changeSupport) {
                    changeSupport.firePreChangeEvent(cEvent);
                    extraFeatureSet.add(feature);
                    changeSupport.firePostChangeEvent(cEvent);
                }
            } else {
                extraFeatureSet.add(feature);
            }
            addFeatureListeners(feature);
            logger.log(Level.FINE, "Extrafeature created: {0}", feature.toString());
            setModified(true);
            return feature;
        } finally {
            releaseWriteLock(lock);
        }
    }


    @Override
    public final void removeExtraFeature(RichFeature feature) throws ChangeVetoException, BioException {
        // Removes with EXTRAFEATURES events, detaches listeners and marks the record modified.
        // Throws during creation.
        Object lock = writeLock();
        try {
            if (seqElement.isCreated()) {
                throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
            }
            // fire events
            if (hasListeners(ExtraFeatureHolder.EXTRAFEATURES)) {
                ChangeEvent cEvent = new ChangeEvent(this, ExtraFeatureHolder.EXTRAFEATURES, null, feature);
                ChangeSupport changeSupport = getChangeSupport(ExtraFeatureHolder.EXTRAFEATURES);
                synchronized (changeSupport) {
                    changeSupport.firePreChangeEvent(cEvent);
                    extraFeatureSet.remove(feature);
                    changeSupport.firePostChangeEvent(cEvent);
                }
            } else {
                extraFeatureSet.remove(feature);
            }
            removeFeatureListeners(feature);
            logger.log(Level.FINE, "Extrafeature removed: {0}", feature.toString());
            setModified(true);
        } finally {
            releaseWriteLock(lock);
        }
    }


    @Override
    public final boolean containsExtraFeature(RichFeature feature) {
        return this.extraFeatureSet.contains(feature);
    }


    @Override
    public final FeatureFilter getExtraSchema() {
        return FeatureFilter.top_level;
    }


    /**
     * Returns the first translated extra feature whose frame note equals frame as an exact string,
     * or null.
     */
    private RichFeature findByFrame(String frame) {
        FeatureHolder fh = this.extraFilter(new FeatureFilter.ByType("translated"));
        for (Iterator it = fh.features(); it.hasNext();) {
            RichFeature rf = (RichFeature) it.next();
            RichAnnotation ra = rf.getRichAnnotation();
            Set<Note> noteSet = ra.getNoteSet();
            for (Iterator i = noteSet.iterator(); i.hasNext();) {
                Note n = (Note) i.next();
                if (!"frame".equals(n.getTerm().getName())) {
                    continue;
                }
                String value = n.getValue();
                if (!value.equals(frame)) {
                    continue;
                }
                return rf;
            }
        }
        return null; // not found!
    }
    /**
     * True while ChangeHandler tracking is off. Written through setSuspended and read through
     * isTrackingEnabled, both under lock.
     */
    private boolean suspended = false;
    private final Object lock = new Object();


    /** 
     * Adds a "translated" extra feature for the specified location and frame,
     * or joins the location to the existing feature of that frame.
     * 
     * Only locations on the positive strand are handled.
     *
     * @param location  location to translate
     * @param frame If null, frame will be set according to location start
     */
    @Override
    public final void translateFrame(RichLocation location, String frame){
        
        Object token = writeLock();
        
        // Works on a clone, so the caller's location keeps its circular length and rank.
        location = LocationUtil.cloneLocation(location);
        
        if (this.getCircular()) {
            location.setCircularLength(this.length());
        }
        
        try {
            if (seqElement.isCreated()){
                return;
            }

            if (location instanceof EmptyRichLocation){
                return;
            }

            assert location.getStrand()==RichLocation.Strand.POSITIVE_STRAND
                            : "Attempt to translate a non-positive strand";

            if (location.getStrand() != RichLocation.Strand.POSITIVE_STRAND){
                    return;
            }

            if (frame == null){
                // The frame comes from the start: 1 gives 1, 2 gives 2, 3 gives 3 (from remainder
                // 0), and 4 gives 1 again.
                int frameIndex = location.getMin()%3;
                //Frame are numbered 1,2 and 3
                if (frameIndex==0) 
                    frameIndex = 3;
                frame = String.valueOf(frameIndex);
            }

            // A frame string that qualifierToFrame rejects returns 0 and is ignored.
            int frameVal = Translatable.Tools.qualifierToFrame(frame);
            assert frameVal!=0;
            if (frameVal==0)
                return;
            RichFeature translatedFeature;
            // With no feature for this frame, one is created with a frame note of rank 1.
            // Otherwise the location is joined into the existing one.
            if ((translatedFeature = findByFrame(String.valueOf(frame))) == null) {

                RichFeature.Template template 
                             = new RichFeature.Template();
                Set<Note> noteSet;
                
                RichAnnotation rai;
                
                rai = new SimpleRichAnnotation();

                noteSet = rai.getNoteSet();
                rai.addNote(new SimpleNote(
                                RichObjectFactory.getDefaultOntology().getOrCreateTerm("frame")
                                               , frame
                                               , noteSet.size()+1));

                template.annotation = rai;
                template.sourceTerm = SeqUtilities.getTaldavikTerm();
                template.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm("translated");
                template.featureRelationshipSet = new TreeSet<>();
                template.rankedCrossRefs = new TreeSet<RankedCrossRef>();
                location.setRank(1);
                template.location = location;
                createExtraFeature(template);
            }
            else {
                RichLocation _location; 
                if ((_location = (RichLocation)translatedFeature.getLocation()).getStrand() 
                                == location.getStrand()){
                    // The new piece takes the held feature's circular length before joining.
                    location.setCircularLength(_location.getCircularLength());
                    translatedFeature.setLocation(LocationUtil.joinLocation(_location, location));
                } else {
                    // A strand mismatch beeps and logs, and changes nothing.
                    Toolkit.getDefaultToolkit().beep();
                    logger.info("ERROR: Cannot translate location not on "
                                              + "the same strand");
                }
            }
        } catch (BioException ex) {
            // Join or creation errors are logged, not thrown.
            logger.log(Level.INFO, "Exception attempting to translate", ex);
        } finally{
            releaseWriteLock(token);
        }
    }

    /**
     * Will try to untranslate contiguous location matching this frame
     */
    @Override
    public final void removeTranslation(RichLocation location, String frame){
        
        Object token = writeLock();
        location = LocationUtil.cloneLocation(location);
        
        if (this.getCircular()) {
            location.setCircularLength(this.length());
        }
        
        try {
            assert location != null;
            
            if (location == null){
                return;
            }
            
            assert location.isContiguous(): "Attempt to untranslate a non-contigous "
                                                + "location";
            
            if (!location.isContiguous()){
                return;
            }

            assert location.getStrand() == RichLocation.Strand.POSITIVE_STRAND
                            : "Attempt to untranslate a negative or unknown strand";

            if (location.getStrand() != RichLocation.Strand.POSITIVE_STRAND){
                return;
            }

            if (seqElement.isCreated()){
                return;
            }

            if (frame == null){
                int frameIndex = location.getMin()%3;
                //Frame are numbered 1,2 and 3
                if (frameIndex==0) 
                    frameIndex = 3;
                frame = String.valueOf(frameIndex);
            }

            int frameVal = Translatable.Tools.qualifierToFrame(frame);
            assert frameVal!=0;
            
            if (frameVal==0){
                return;
            }
            
            // No feature for this frame means nothing to cut.
            RichFeature translFeat = findByFrame(frame);

            if (translFeat == null){
                return;
            }

            RichLocation featLocation = (RichLocation)translFeat.getLocation();

            RichLocation intersectLoc = (RichLocation)featLocation.intersection(location);

            if (intersectLoc != RichLocation.EMPTY_LOCATION){

                // The location is cut out of the frame's feature. If nothing remains, the feature
                // is removed.
                RichLocation newLocation = LocationUtil.excludeLocation(featLocation, location);

                if (newLocation instanceof EmptyRichLocation){
                    //Fired when the translated location is reduced to nothing
                    removeExtraFeature(translFeat);
                } else {
                    translFeat.setLocation(newLocation);
                }
            }

        } catch (ChangeVetoException ex) {
            logger.log(Level.INFO, "", ex);
        } catch (BioException ex) {
            logger.log(Level.INFO, "", ex);
        }finally{
            releaseWriteLock(token);
        }
    }

    /**
     * Removes all RichFeatures related to translation
     */
    @Override
    public final void clearFrames(){

        Object token = writeLock();
        
        try {
            FeatureHolder translFeatures;

            // Translated features are collected first and removed afterwards, so the filtered
            // holder is not read while features are removed.
            Set<RichFeature> toBeRemoved = new HashSet<RichFeature>();

            translFeatures
                        = extraFilter(new FeatureFilter.ByType("translated"));

            Iterator itFeat = translFeatures.features();

            while(itFeat.hasNext()){
                toBeRemoved.add((RichFeature)itFeat.next());
            }

            for (Iterator it = toBeRemoved.iterator(); it.hasNext();){
                removeExtraFeature((RichFeature)it.next());
            }

        } catch (ChangeVetoException ex) {
            logger.log(Level.INFO, "", ex);
        } catch (BioException ex) {
            logger.log(Level.INFO, "", ex);
        }finally{
            releaseWriteLock(token);
        }
    }

    /**
     * Will color specified location with specified colorIndex or set color for
     * specified RichFeature according to colorIndex
     * 
     * @param colorIndex >0 to add color, 0 to remove color
     * @param location If not null, richFeature must be null
     * @param richFeature If location is null, use this feature instead
     */
    @Override
    public final void color(int colorIndex, RichLocation location, RichFeature richFeature) {
        
        // Location mode: the location goes into colour slot colorIndex and is cut out of every
        // other colour. For colour 2 on 10..20, slot 2 is created or widened, and a colour-1
        // feature at 5..15 loses its overlap. Feature mode sets the symbol colour on the given
        // feature.
        Object token = writeLock();
        
        try {
            if (location != null && richFeature == null) {
                
                location = LocationUtil.cloneLocation(location);
                
                if (this.getCircular()) {
                    location.setCircularLength(this.length());
                }
                
                boolean modified = false;
                // colorFeatures(false) normalises the colour features and returns one per slot,
                // without firing.
                RichFeature[] color_array = colorFeatures(false);
                
                for (int i=0; i<color_array.length;++i){
                    RichLocation _location;

                    RichFeature _traverseFeature = color_array[i];

                    _location = (_traverseFeature==null ? null : RichLocation.Tools.enrich(_traverseFeature.getLocation()));

                    // colorIndex 0 matches no slot, so only the cutting branch runs and the
                    // location loses all colour.
                    if (colorIndex!=0 && i==colorIndex-1){
                        if (_traverseFeature==null){
                            RichFeature.Template template
                                         = ColorUtilities.createColorFeatureTemplate(location, colorIndex);
                            modified=true;
                            createExtraFeature(template);
                        }else if (!_location.contains(location)){

                            RichLocation joinLoc;
                            try {
                                joinLoc = LocationUtil.joinLocation(location, _location);
                            } catch (BioException ex) {
                                logger.info("Error while creating joined color location feature");
                                continue;
                            }

                            color_array[i].setLocation(joinLoc);
                            modified=true;
                        }
                    }else if (_traverseFeature!=null){
                        if(_location.intersection(location)
                             != RichLocation.EMPTY_LOCATION){
                            RichLocation newLocation
                             = LocationUtil.excludeLocation(_location, location);

                            // Remains of a cut are ordered; an empty remainder drops the feature.
                            newLocation = LocationUtil.orderLocation(newLocation);
                            if (newLocation.equals(RichLocation.EMPTY_LOCATION)){
                                removeExtraFeature(_traverseFeature);
                                modified=true;
                            }else{
                                //OK loc is modified, we have to trigger SEQUENCE event
                                newLocation.setRank(1);
                                _traverseFeature.setLocation(newLocation);
                                modified=true;
                            }
                        }
                    }
                }

                // One SEQUENCE event carries the coloured location, and only if something changed.
                if (modified==true){
                    if (hasListeners(Colorable.SEQUENCE)){
                        ChangeEvent changeEvent = new ChangeEvent(this,
                                                                  Colorable.SEQUENCE,
                                                                  location,
                                                                  null);
                        ChangeSupport support = getChangeSupport(Colorable.SEQUENCE);
                        synchronized (support){
                            support.firePostChangeEvent(changeEvent);
                        }
                    }

                    this.setModified(true);
                }

            } else if (location == null && richFeature != null) {

                // Feature mode changes the feature's own colour and fires one FEATURE event.
                ColorUtilities.setSymbolColor(richFeature, colorIndex);
                        
                if (hasListeners(Colorable.FEATURE)){
                    ChangeEvent changeEvent = new ChangeEvent(this,
                                                              Colorable.FEATURE,
                                                              richFeature,
                                                              null);
                    ChangeSupport support = getChangeSupport(Colorable.FEATURE);
                    synchronized (support){
                        support.firePostChangeEvent(changeEvent);
                    }
                }

                this.setModified(true);
                
            } else {
                assert(false);
            }
        } catch (BioException ex) {
            return;
        }catch (ChangeVetoException ex){
            return;
        }
        finally{
            releaseWriteLock(token);
        }
    }

    /**
     * Force color refresh
     *
     * @param changeType FEATURE or SEQUENCE
     */
    @Override
    public final void refreshColor(ChangeType changeType) {

            // Fires a change-less colour event of the given type under a read lock. Listeners
            // repaint from the current data.
            readLock();
            try {
                    if (Colorable.FEATURE == changeType) {
                            if (hasListeners(Colorable.FEATURE)) {
                                    ChangeEvent changeEvent = new ChangeEvent(this,
                                            Colorable.FEATURE,
                                            null,
                                            null);
                                    ChangeSupport support = getChangeSupport(Colorable.FEATURE);
                                    synchronized (support) {
                                            support.firePostChangeEvent(changeEvent);
                                    }
                            }
                    } else if (Colorable.SEQUENCE == changeType) {
                            if (hasListeners(Colorable.SEQUENCE)) {
                                    ChangeEvent changeEvent = new ChangeEvent(this,
                                            Colorable.SEQUENCE,
                                            null,
                                            null);
                                    ChangeSupport support = getChangeSupport(Colorable.SEQUENCE);
                                    synchronized (support) {
                                            support.firePostChangeEvent(changeEvent);
                                    }
                            }
                    }
            } finally {
                    releaseReadLock();
            }
    }

    /**
     * Enforces the following things for feature modified :
     * - If a feature has a color on the negative strand, this
     * method will put the feature on the positive strand coordinates
     * so its color is preserved
     * - If color stays the same for two features, join them
     * 
     * @return color features indexed by color - 1
     */
    private RichFeature[] colorFeatures(boolean fireChange){
            // Walks the extra features once, filling one slot per colour and queueing duplicates
            // for removal.
            readLock();
            try {
                    Set<RichFeature> features
                     = this.extraFeatureSet;

                    RichFeature[] color_array = new RichFeature[ColorUtilities.MAX_COLORS];

                    Set<RichFeature> toBeRemoved = new HashSet<RichFeature>();

                    for (Iterator <RichFeature> it = features.iterator(); it.hasNext();) {
                            int color;
                            RichLocation location;

                            RichFeature feature = it.next();

                            // Features without a valid colour are skipped.
                            if (!ColorUtilities.isValidColor(color = ColorUtilities.getColorFromFeature(feature))){
                                    continue;
                            }

                            location = RichLocation.Tools.enrich(feature.getLocation());

                            if ( location!=null && location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)){ // Case 1
                                    // Complemented and ordered so the same symbols are coloured on
                                    // the positive strand.
                                    location = (RichLocation)LocationUtil.getComplementLocation(location);
                                    location = LocationUtil.orderLocation(location);
                                    feature.setLocation(location);

                                    setModified(true);
                            }

                            RichFeature feat;

                            // A second feature of the same colour is joined into the first and
                            // queued for removal.
                            if ((feat = color_array[color-1])!=null){
                                    RichLocation newLocation;
                                    try {
                                            newLocation = LocationUtil.joinLocation(RichLocation.Tools.enrich(feat.getLocation()), location);
                                    } catch (BioException ex) {
                                            logger.info("Error while creating joined color location feature");
                                            continue;
                                    }
                                    // Case 2
                                    toBeRemoved.add(feature);

                                    feat.setLocation(newLocation);

                                    setModified(true);

                            }else{
                                    color_array[color-1] = feature;
                            }
                    }

                    // Removal runs after the walk, so the set is not changed while it is iterated.
                    // Errors are logged.
                    if (!toBeRemoved.isEmpty()){
                            for (Iterator<RichFeature> it = toBeRemoved.iterator(); it.hasNext();){
                                    try {
                                            removeExtraFeature(it.next());
                                    } catch (BioException ex) {
                                            ChangeVetoException ex2 = new ChangeVetoException(ex.getLocalizedMessage(), ex);
                                            logger.log(Level.INFO, "", ex2);
                                    }
                            }
                    }

                    // Only the fireChange variant fires and marks the record modified.
                    if (fireChange){
                            if (hasListeners(Colorable.SEQUENCE)){
                                    ChangeEvent changeEvent = new ChangeEvent(this,
                                                                              Colorable.SEQUENCE,
                                                                              null,
                                                                              null);
                                    ChangeSupport support = getChangeSupport(Colorable.SEQUENCE);
                                    synchronized (support){
                                            support.firePostChangeEvent(changeEvent);
                                    }
                            }
                            setModified(true);
                    }

                    return color_array;
            }finally {
                releaseReadLock();
            }
    }

    private void addFeatureListeners(RichFeature richFeature) {

        richFeature.addChangeListener(this.listener, RichFeature.CROSSREF);
        richFeature.addChangeListener(this.listener, RichFeature.LOCATION);
        richFeature.addChangeListener(this.listener, RichFeature.NAME);
        // ALWAYS_VETO on PARENT stops an attached feature from being given another parent.
        richFeature.addChangeListener(ChangeListener.ALWAYS_VETO,RichFeature.PARENT);
        richFeature.addChangeListener(this.listener, RichFeature.RANK);
        richFeature.addChangeListener(this.listener, RichFeature.RELATION);
        richFeature.addChangeListener(this.listener, RichFeature.SOURCETERM);
        richFeature.addChangeListener(this.listener, RichFeature.TYPETERM);

        org.biojavax.RichAnnotation richAnnotation;
        
        (richAnnotation = richFeature.getRichAnnotation()).addChangeListener(this.listener, Annotatable.ANNOTATION);

        Set<Note> notes;

        for (Iterator<Note> it = (notes = richFeature.getNoteSet()).iterator(); it.hasNext();){

            addNoteListeners(it.next());

        }
    }

    /**
     * Each note is watched for rank, term and value changes.
     */
    private void addNoteListeners(Note note) {
        note.addChangeListener(this.listener, Note.RANK);
        note.addChangeListener(this.listener, Note.TERM);
        note.addChangeListener(this.listener, Note.VALUE);
    }


    private void removeFeatureListeners(RichFeature richFeature) {

        // Detaches exactly what addFeatureListeners attached, including the PARENT veto.
        richFeature.removeChangeListener(this.listener, RichFeature.CROSSREF);
        richFeature.removeChangeListener(this.listener, RichFeature.LOCATION);
        richFeature.removeChangeListener(this.listener, RichFeature.NAME);
        richFeature.removeChangeListener(ChangeListener.ALWAYS_VETO,RichFeature.PARENT);
        richFeature.removeChangeListener(this.listener, RichFeature.RANK);
        richFeature.removeChangeListener(this.listener, RichFeature.RELATION);
        richFeature.removeChangeListener(this.listener, RichFeature.SOURCETERM);
        richFeature.removeChangeListener(this.listener, RichFeature.TYPETERM);

        org.biojavax.RichAnnotation richAnnotation;
        (richAnnotation = richFeature.getRichAnnotation()).removeChangeListener(this.listener, Annotatable.ANNOTATION);

        Set<Note> notes;

        for (Iterator<Note> it = (notes = richFeature.getNoteSet()).iterator(); it.hasNext();){

            removeNoteListeners(it.next());

        }
    }

    private void removeNoteListeners(Note note) {
        note.removeChangeListener(this.listener, Note.RANK);
        note.removeChangeListener(this.listener, Note.TERM);
        note.removeChangeListener(this.listener, Note.VALUE);
    }

    /**
     * Throws a ChangeVetoException if the specified location is not a
     * locale location
     */
    private static void checkLocaleLocation(RichLocation location) 
                                                throws ChangeVetoException{

        // Util.isLocaleSource decides; anything else is vetoed.
        if (!Util.isLocaleSource(location)){
            throw new ChangeVetoException("Attempt to attach an object without "
                                                        + "locale location");
        }
    }

    // Clears or sets the suspended flag under lock
    private void setActive(boolean active) {
        // Writes the flag under lock.
        synchronized (lock) {
            if (active) {
                suspended = false;
            } else {
                suspended = true;
            }
        }
    }

    // Suspends (true) or resumes (false) the tracking of changes by the ChangeHandler
    private void setSuspended(boolean s) {
        // Inverted: setSuspended(false) enables tracking. The bulk setters call it at the start
        // and setSuspended(true) in finally.
        setActive(!s);
    }

    boolean isTrackingEnabled() {
        synchronized (lock) {
            return !suspended;
        }
    }

    // Takes the symbols read back with a deserialized element, which has no model to lock; they
    // are guarded as on creation
    final void restoreSymbolList(SymbolList sl) {
        // Guarded like a created list, but no EDIT listener is added.
        symbolList = sl;
        symbolList.addChangeListener(ChangeListener.ALWAYS_VETO, ChangeType.UNKNOWN);
    }

    // Takes the symbols of seq; called after the annotation fields are copied, so the circular flag applies to them
    final void copyFrom(RichSequence seq) throws ChangeVetoException {
        // Goes through setSymbolList: during creation the copy is stored; afterwards it becomes
        // one diff edit.
        setSymbolList(new SimpleSymbolList(seq));
    }
    
    final class ChangeHandler implements ChangeListener {
        
        /**
         * The sequence this handler serves; every check reads its state.
         */
        private RichSequenceImpl owner;

        private ChangeHandler() {
            owner = RichSequenceImpl.this;
        }
        
        /**
         * Never vetoes; all work happens after the change.
         */
        @Override
        public final void preChange(ChangeEvent ce) throws ChangeVetoException {
            
        }

        @Override
        public final void postChange(ChangeEvent ce) {
            
            // Nothing is tracked while the element is still building the record.
            if (owner.isCreated()){
                return;
            }
            
            // On the parser thread changes are judged for corruption. On any other thread the
            // change counts as a user edit.
            if (ParsingSupport.isSeqProcessorThread(Thread.currentThread())){

                // Tracking is only on inside the bulk setters, between setSuspended(false) and
                // setSuspended(true).
                if (!owner.isTrackingEnabled()){
                    return;
                }
                DataObject shell = (DataObject)
                owner.getCookie(DataObject.class);

                // An unmodified data object means the parsed annotation is current again, so any
                // corruption is reset.
                if (!shell.isModified()){
                    if (owner.isCorrupted()){
                        owner.restore();
                    }
                    return;
                }
                
                //Goto root
                while(ce.getChainedEvent() != null){
                    ce = ce.getChainedEvent();
                }

                ChangeType type = ce.getType();

                // At level 0 an edit corrupts when any doc ref or feature ends after its position.
                // An edit at 120 with a feature ending at 150 corrupts; if everything ends by 120,
                // the level stays 0.
                if (owner.corruptionLevel == 0){

                    if (type == SymbolList.EDIT){  
                        Edit editEv;
                        int pos = (editEv = (Edit)ce.getChange()).pos;

                        for (Iterator it = owner.docRefs.iterator(); it.hasNext(); ){

                            RichLocation loc;
                            RankedDocRef rdr;
                            int max;

                            rdr = (RankedDocRef)it.next();

                            max = (loc = rdr.getLocation()).getMax();

                            if (max > pos){
                                owner.setCorrupted(true);
                                return;
                            }
                        }

                        Iterator it = owner.features();

                        while(it.hasNext()){

                            RichFeature rf;
                            RichLocation loc;
                            int max;

                            rf = (RichFeature)it.next();

                            max = (loc = (RichLocation)rf.getLocation()).getMax();

                            if (max > pos){
                                owner.setCorrupted(true);
                                return;
                            }
                        }
                    }

                }else if (owner.corruptionLevel == 1){

                    // Set corrupted on location changes
                    if (type == RankedDocRef.LOCATION 
                            || type == RichFeature.LOCATION)
                    {
                        owner.setCorrupted(true);
                    }
                }

            }else{
                // User edits clear corruption and mark the record modified.
                owner.setCorrupted(false);
                owner.setModified(true);
            }
        }
    }
      
        /**
         * Note annotation of the sequence; every change locks the owning sequence.
         */
        final class AnnotationHolder extends AbstractChangeable implements RichAnnotation {
                /**
                 * Rebuilds notes when a note's term or rank changes; added to each note together
                 * with the sequence handler.
                 */
                private NoteChangeListener listener;
                private final Object lock = new Object();
                /**
                 * Kept as a TreeSet so notes stay ordered.
                 */
                private Set<Note> notes;
        
                public AnnotationHolder() {
                        this.notes = new TreeSet<Note>();
                        listener = new NoteChangeListener();
                }
        
                public final void clear() throws ChangeVetoException{
			// Iterates over a copy, since removeNote changes notes.
			Object changed = writeLock();
                        try {
                                if (isCreated()) {
                                        throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                                }
                                setSuspended(false);
                                for (Object n: new ArrayList(notes)) {
                                        removeNote((Note)n);
                                }
                        } finally {
                                setSuspended(true);
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void removeNote(Note note) throws ChangeVetoException {
                        if (note == null) {
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_notenull");
                                return;
                        }
			Object changed = writeLock();
                        try {
                                if (isCreated()) {
                                        throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                                }
                                // A note not held is a no-op.
                                if (!this.contains(note)) return;
                                if (hasListeners(Annotatable.ANNOTATION)) {
                                        ChangeEvent ce = new ChangeEvent(this, Annotatable.ANNOTATION, null, note);
                                        ChangeSupport cs = getChangeSupport(Annotatable.ANNOTATION);
                                        synchronized(cs) {
                                                cs.firePreChangeEvent(ce);
                                                this.notes.remove(note);
                                                cs.firePostChangeEvent(ce);
                                        }
                                } else {
                                        this.notes.remove(note);
                                }
                                // Both the sequence handler and the note listener are detached.
                                removeNoteListeners(note);
                                note.removeChangeListener(this.listener, Note.RANK);
                                note.removeChangeListener(this.listener, Note.TERM);
                                note.removeChangeListener(this.listener, Note.VALUE);
                                logger.log(Level.FINE, "Note removed: {0}", note.toString());
                                setModified(true);
                        } finally {
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void addNote(Note note) throws ChangeVetoException {
                        if (note == null) {
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_notenull");
                                return;
                        }
			Object changed = writeLock();
                        try {
                                if (isCreated()) {
                                        throw new UnsupportedOperationException("Unsupported Operation during sequence creation, set directly indeed");
                                }
                                // A duplicate note is a no-op.
                                if (this.contains(note)) return;
                                if (hasListeners(Annotatable.ANNOTATION)) {
                                        ChangeEvent ce = new ChangeEvent(this, Annotatable.ANNOTATION, note, null);
                                        ChangeSupport cs = getChangeSupport(Annotatable.ANNOTATION);
                                        synchronized(cs) {
                                                cs.firePreChangeEvent(ce);
                                                this.notes.add(note);
                                                cs.firePostChangeEvent(ce);
                                        }
                                } else {
                                        this.notes.add(note);
                                }
                                // Both the sequence handler and the note listener are attached.
                                addNoteListeners(note);
                                note.addChangeListener(this.listener, Note.RANK);
                                note.addChangeListener(this.listener, Note.TERM);
                                note.addChangeListener(this.listener, Note.VALUE);
                                logger.log(Level.FINE, "Note added: {0}", note.toString());
                                setModified(true);
                        } finally {
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Note getNote(Note note) throws NoSuchElementException {
                        if (note == null) {
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_notenull");
                                return null;
                        }
                        // Returns the held object equal to note. A missing note throws
                        // NoSuchElementException naming its term and rank.
                        Iterator i = this.notes.iterator();
                        while (i.hasNext()) {
                                Note n = (Note)i.next();
                                if (note.equals(n)) return n;
                        }
                        throw new NoSuchElementException("No such property: "+ note.getTerm()+ ", rank "+ note.getRank());
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final boolean contains(Note note) {
                        return this.notes.contains(note);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Set<Note> getNoteSet() {
                        // The live set itself.
                        return this.notes;
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void setNoteSet(Set<Note> notes) throws ChangeVetoException {
			Object changed = writeLock();
                        try {
                        if(isCreated()){
                                // During creation the caller's set object becomes the note set,
                                // and every note gets both listeners.
                                this.notes = notes;                                
                                if (!notes.isEmpty()) {
                                for (Note n: this.notes) {
                                        addNoteListeners(n);
                                        n.addChangeListener(this.listener, Note.RANK);
                                        n.addChangeListener(this.listener, Note.TERM);
                                        n.addChangeListener(this.listener, Note.VALUE);
                                }
                                }
                                return;
                        }
                        // we assume notes have sensical (and necessarily different) ranks
                        setSuspended(false);
                        Set<Note> removes = new HashSet<Note>();
                        Set<Note> adds = new HashSet<Note>();
                        Map<Note, Note> changes = new HashMap<Note, Note>();
                        // first, see if any have the same rank, are different, and record them
                        // next, see if any notes are removed
                        // then, see if any new ones are there and add them
                        Iterator oldi = this.getNoteSet().iterator();
                        TreeSet s = Util.getTreeSetFromSet(notes);
                        Iterator newi = s.iterator();
                        boolean oldn = true;
                        boolean newn = true;
                        Note oldnote = null;
                        Note newnote = null;
                        int rank = 1;
                        while (true) {
                                if (oldn) {
                                        if (oldi.hasNext()) oldnote = (Note)oldi.next();
                                        else break;
                                        oldn=false;
                                }
                                if (newn) {
                                        if (newi.hasNext()) newnote = (Note)newi.next();
                                        else break;
                                        newn=false;
                                }
                                int cmp = oldnote.compareTo(newnote);
                                if (cmp < 0) {
                                        // the old note should be removed, it is not in the new set
                                        removes.add(oldnote);
                                        oldn = true;
                                } else if (cmp > 0) {
                                        // the new note should be added, it is not in the old set
                                        adds.add(newnote);
                                        if (newnote.getRank()!=rank)  newnote.setRank(rank);
                                        rank++;
                                        newn = true;
                                } else {
                                        // the old note is the same as the new note, but might need to be updated
                                        if (oldnote.getRank() != rank) newnote.setRank(rank);
                                        changes.put(oldnote, newnote);
                                        rank++;
                                        oldn = true;
                                        newn = true;
                                }
                        }
                        if (!oldn) removes.add(oldnote);
                        while (oldi.hasNext()) {
                                removes.add((Note)oldi.next());
                        }
                        if (!newn) {
                                adds.add(newnote);
                                if (newnote.getRank()!=rank)  newnote.setRank(rank);
                                rank++;
                        }
                        while (newi.hasNext()) {
                                Note n = (Note)newi.next();
                                adds.add(n);
                                if (n.getRank()!=rank) n.setRank(rank);
                                rank++;
                        }
			if(!removes.isEmpty())
                        for (Note r: removes) this.removeNote(r);
			if(!changes.isEmpty())
                        for (Note c: changes.keySet()) {
                                Note n = changes.get(c);
                                String ov = c.getValue();
                                String nv = n.getValue();
                                if ((ov == null && nv != null) || ov != null && !ov.equals(nv)) {
                                        c.setValue(n.getValue());
                                        logger.log(Level.FINE, "Note changed from: {0} to: {1}", new Object[]{ov, nv});
                                        setModified(true);
                                }
                                // Every matched note takes the walk's rank, whether or not its
                                // value changed.
                                c.setRank(n.getRank());
                        }
			if(!adds.isEmpty())
                        for (Note a: adds) this.addNote(a);
                        // The note count must equal the ranks handed out.
                        assert this.notes.size() == rank-1 : "Error counting notes";
                        } finally {
                                setSuspended(true);
                                releaseWriteLock(changed);
                        }
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Note[] getProperties(Object term) {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                // A Term is imported into the default ontology, and any other key
                                // is turned into a term by its toString.
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        LinkedList<Note> l = new LinkedList<Note>();
                        for (Note n: this.notes) {
                                if (n.getTerm().equals(t)) l.add(n);
                        }
                        // sort them
                        Collections.sort(l);
                        Note[] notes = new Note[l.size()];
                        l.toArray(notes);
                        return notes;
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Object getProperty(Object term) throws NoSuchElementException {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        for (Note n: this.notes) {
                                // Returns the value of the first note with the term in sorted
                                // order; a missing term throws.
                                if (n.getTerm().equals(t)) return n.getValue();
                        }
                        throw new NoSuchElementException(NbBundle.getMessage(RichSequenceImpl.class, "LBL_noproperty") + t);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void setProperty(Object term, Object value) throws IllegalArgumentException, ChangeVetoException {
                        if (term == null) {
                                assert(false): NbBundle.getMessage(RichSequenceImpl.class, "LBL_propertynull");
                                return;
                        }
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        // The note gets rank 0, and a null value stays null.
                        Note note = new SimpleNote(t, (String) ((value==null) ? value : value.toString()), 0);
                        this.addNote(note);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void removeProperty(Object term) throws NoSuchElementException, ChangeVetoException {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        // Iterates over a copy and removes only the first matching note.
                        for (Note n: new ArrayList<Note>(this.notes)) {
                                if (n.getTerm().equals(t)) {
                                        this.removeNote(n);
                                        return;
                                }
                        }
                        throw new NoSuchElementException(NbBundle.getMessage(RichSequenceImpl.class, "LBL_noproperty") + t);
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final boolean containsProperty(Object term) {
                        ComparableTerm t;
                        if (term instanceof Term) {
                                t = RichObjectFactory.getDefaultOntology().getOrImportTerm((Term)term);
                        } else {
                                t = RichObjectFactory.getDefaultOntology().getOrCreateTerm(term.toString());
                        }
                        for (Note n : this.notes) {
                                if (n.getTerm().equals(t)) return true;
                        }
                        return false;
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Set keys() {
                        // The terms of all notes, as a set.
                        return this.asMap().keySet();
                }
                
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final Map asMap() {
                        // Maps each term to its note's value. With several notes of one term, the
                        // last in order wins.
                        Map<ComparableTerm, String> m = new TreeMap<ComparableTerm, String>();
                        for (Note n : this.notes) {
                                ComparableTerm t = n.getTerm();
                                m.put(t, n.getValue());
                        }
                        return m;
                }
                /**
                 * Rebuilds the note set when a note's term or rank changes.
                 */
                final class NoteChangeListener implements ChangeListener {
                        
                        /**
                         * The holder whose note set this listener rebuilds.
                         */
                        private AnnotationHolder annotation;
                        
                        private NoteChangeListener() {
                                this.annotation = RichSequenceImpl.AnnotationHolder.this;
                        }
                        
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public final void preChange(ChangeEvent ce) throws ChangeVetoException {
                        }
                        
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public final void postChange(ChangeEvent ce) {
                                // if a note has had its term changed, or if
                                // a note's ranking has changed (and it hadn't been modified yet)
                                // we need to rebuild our collection.
                                ChangeType ct = ce.getType();
                                // && binds tighter than ||. So a TERM change always triggers the
                                // rebuild, and a RANK change triggers it only while the sequence
                                // location is not locked.
                                if (ct == Note.TERM || ct == Note.RANK && !RichSequenceImpl.this.locationLocked) {
                                        // Copying into a new TreeSet re-sorts notes whose term or
                                        // rank changed in place.
                                        synchronized (this.annotation.lock) {
                                                // the act of recreating the set will cause it to be rebuilt and checked
                                                this.annotation.notes = new TreeSet<Note>(this.annotation.notes);
                                        }
                                }
                        }
                }
        }

}
