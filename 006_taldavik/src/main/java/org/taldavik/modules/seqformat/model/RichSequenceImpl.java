package org.taldavik.modules.seqformat.model;
import java.beans.PropertyChangeEvent;
import java.lang.ref.WeakReference;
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

/**
 * The Biojava object wrapper for a RichSequence.
 * It is closely interlocked with its RichSeqElementImpl.
 */
final class RichSequenceImpl extends AbstractChangeable implements SelectionSequence, BioEntry, RichSequence, AtomicModifiable, Colorable, ExtraFeatureHolder, Locatable, Orderable, Originable, Translatable, SequenceSelector, FeatureSelector{

    private static final Logger logger = Logger.getLogger(RichSequenceImpl.class.getName());
    private RichSeqElementImpl seqElement;
    private boolean modified = false;
    private SequenceChangeListener listener;
    private RichAnnotationImpl annotation;
    private Set<Comment> comments;
    private Set<RankedCrossRef> crossRefs;
    private Set<RankedDocRef> docRefs;
    private Set<BioEntryRelationship> relationships;
    private String description;
    private String division;
    private String identifier;
    private String name = "";
    private String accession = "";
    private int depth = 0;
    private NCBITaxon taxon;
    private Namespace namespace;
    private SortedSet<RichFeature> features;
    private SortedSet<RichFeature> extraFeatureSet;
    private Double seqVersion = 0.0;
    private boolean circular = false;
    private SymbolList symbolList;

    public RichSequenceImpl(RichSeqElementImpl seqElement) {
        this.seqElement = seqElement;
        listener = new SequenceChangeListener();
    }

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
        RichLocation loc = new SimpleRichLocation(new SimplePosition(1), new SimplePosition(length()), 0);
        if (getCircular()) {
            loc.setCircularLength(length());
        }
        return loc;
    }

    @Override
    public final void setSelectedSequence(RichLocation loc) {
        synchronized(selectionLock) {
            if (hasListeners(SequenceSelector.SELECTION)) { // optimization!
                ChangeEvent ev;
                ev = new ChangeEvent(this,
                        SequenceSelector.SELECTION, LocationUtil.cloneLocation(loc), null);
                ChangeSupport cs = getChangeSupport(SequenceSelector.SELECTION);
                synchronized (cs) {
                    cs.firePreChangeEvent(ev);
                    cs.firePostChangeEvent(ev);
                }
            }
        }
    }

    @Override
    public final boolean isModified() {
        return modified2;
    }

    @Override
    public final void setModified(boolean b) {
        Object token = writeLock();
        try {
            if (!b) {
                modified2 = false;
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
                boolean hasSomeModifications = modified2;
                modified2 = true;
                commit();
                if (!isChangeSuspended()) {
                    if (hasSomeModifications) {
                        // RichSequence differs from the datamodel
                        try {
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
                            modified2 = false;  // reset modification
                        }
                    }
                }
            }
        } finally {
            releaseWriteLock(token);
        }
    }

    private boolean modified2 = false;
    private boolean changeSuspended = false;

    @Override
    public final boolean isChangeSuspended() {
        return changeSuspended;
    }

    @Override
    public final synchronized void suspendChanges(boolean flag) {
        changeSuspended = flag;
    }


    private int corruptionLevel = 0;
    private Thread corruptingThread;
    private boolean corruptionNotified = false;

    /**
     * AtomicModifiable and a ReadLockable implementation
     * Writelock must be handled through this object to maintain atomicity.
     * Synchronized on seqElement.get_ModelLock()
     */
    private int writeLockDepth;

    @Override
    public final Object writeLock() throws ChangeVetoException {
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

    /**
     * Synchronized on seqElement.get_ModelLock()
     */
    @Override
    public final void releaseWriteLock(Object token) throws ChangeVetoException {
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
        seqElement.take_ReadLock();
    }

    @Override
    public final void releaseReadLock() {
        seqElement.release_ReadLock();
    }

    @Override
    public final boolean isWriteLocked() {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Writelocks the document represented by this lockable
     * One WriteLockable can be registered per RichSequence
     */
    private WeakReference<WriteLockable> primaryLockable;
    private WeakReference<WriteLockable> secondaryLockable;
    private WriteLockable activeLockable;
    private final Object lockableMonitor = new Object();

    @Override
    public final void addWriteLockable(WriteLockable lockable) {
        synchronized (lockableMonitor) {
            primaryLockable = new WeakReference<WriteLockable>(lockable);
        }
    }

    @Override
    public final void removeWriteLockable(WriteLockable lockable) {
        synchronized (lockableMonitor) {
            // Assume primary is being first removed
            if (primaryLockable != null) {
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
                        WriteLockable primary = primaryLockable.get();
                        if (primary != null) {
                            activeLockable = primary;
                        }
                    }
                    primaryLockable = null;
                }
            }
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
        final int MAX_CORRUPTION_LEVEL = 2;
        synchronized(corruptionLock) {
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
                if (!corruptionNotified && c == 0) {
                    corruptionNotified = true;
                    Runnable r;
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
        return modified == false;
    }

    @Override
    public final boolean lockLocation() {
        synchronized (locationLock) {
            modified = true;
            return true;
        }
    }

    @Override
    public final boolean unlockLocation() {
        synchronized (locationLock) {
            if (!isLocatable()) {
                return false;
            }
            modified = false;
            return true;
        }
    }

    @Override
    public final RichIdentifier getLocation() {
        return RichIdentifier.create(this);
    }

    @Override
    public final void setLocation(RichIdentifier identifier) throws ChangeVetoException {
        Object token = writeLock();
        try {
            if (!isLocatable()) {
                return;
            }
            if (!isCreated()) {
                RichIdentifier old = RichIdentifier.create(this);
                if (old.equals(identifier)) {
                    return;
                }
                String name = identifier.getName();
                // Validate name length
                final int MAX_DNAME_LENGTH = 16;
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
        return annotation.getNoteSet();
    }

    @Override
    public final void setNoteSet(Set<Note> noteSet) throws ChangeVetoException {
        if (seqElement.isCreated()) {
            assert (annotation == null) : "Error: annotations were not null";
            if (annotation == null) {
                annotation = new RichAnnotationImpl();
                annotationForwarder = new ChangeForwarder.Retyper(this, getChangeSupport(Annotatable.ANNOTATION), Annotatable.ANNOTATION);
                annotation.addChangeListener(annotationForwarder, Annotatable.ANNOTATION);
                this.addChangeListener(listener, Annotatable.ANNOTATION);
            }
        }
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
        int hashcode = 17;
        hashcode = hashcode * 37 + this.namespace.hashCode();
        hashcode = hashcode * 37 + this.name.hashCode();
        hashcode = hashcode * 37 + this.accession.hashCode();
        hashcode = hashcode * 37 + this.depth;
        return hashcode;
    }

    @Override
    public final String toString() {
        return this.getNamespace() + ":" + this.getName() + "/" + this.getAccession() + "." + this.getVersion();
    }

    @Override
    public final Set<RankedDocRef> getRankedDocRefs() {
        return docRefs;
    }

    private ChangeListener annotationForwarder;
    private final Object docRefLock = new Object();
    private final Object commentsLock = new Object();
    private final Object commentLock = new Object();
    private final Object featureLock = new Object();
    private final Object selectionLock = new Object();
    private Set<WeakReference<RichFeature>> featureRefs = new HashSet<WeakReference<RichFeature>>();
    private final Object extraFeatureLock = new Object();
    private boolean featuresChanged = false;
    private final Object annotationLock = new Object();
}
