package org.taldavik.modules.seqformat.model;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.Annotatable;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.Location;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RankedDocRef;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.EmptyRichLocation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.editing.EditableAsUser;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqformat.Util;
import org.openide.cookies.EditCookie;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Sequence model implementation based on BioJavaX, with features handling, origin and several internal state
 * checks.
 *
 */
final class RichSequenceImpl extends AbstractChangeable implements SelectionSequence, BioEntry, RichSequence,
                                                                   AtomicModifiable, Colorable, ExtraFeatureHolder,
                                                                   Locatable, Orderable, Originable, Translatable,
                                                                   SequenceSelector, FeatureSelector {
    
    private static final Logger logger;
    
    private RichSeqElementImpl seqElement;
    
    private boolean modified = false;
    private ChangeHandler listener;
    
    private AnnotationHolder annotation;
    private Set<Comment> comments;
    private Set<RankedCrossRef> crossRefs;
    private Set<RankedDocRef> docRefs;
    private Set<BioEntryRelationship> relationships;
    private int depth = 0;
    private Double seqVersion = 0.0;
    private boolean circular = false;
    
    private SymbolList symbolList;
    private final Object commentLock = new Object();
    private final Object featureLock = new Object();
    
    private synchronized void initRelationships() {
        synchronized (commentLock) {
            // Called once, during creation; a second call trips the assertion, and without
            // assertions the existing set is kept.
            assert relationships == null : "Error relationships were not null";
            
            if (relationships == null) {
                relationships = new TreeSet();
                // The change listener is tied to the set's creation so that relationship events
                // are heard from the first entry on.
                addChangeListener(listener, BioEntry.RELATIONS);
            }
        }
    }
    
    @Override
    public final Set<BioEntryRelationship> getRelationships() {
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
        
        synchronized (commentLock) {
            Object prevLock = writeLock();
            Set<BioEntryRelationship> newRels = Util.castSet(relationships,
                    BioEntryRelationship.class);
            
            final RichSequenceImpl thiz = this;

            try {
                if (!seqElement.isCreated()) {
                    
                    // Events are unsuspended for the batch so each add/remove below notifies
                    // listeners; the finally block suspends them again.
                    thiz.setSuspended(false);
                    
                    Set<BioEntryRelationship> removed;
                    Set<BioEntryRelationship> added;

                    // The removed set is a copy so the held relationships are not changed while
                    // the differences are computed.
                    removed = new TreeSet(thiz.relationships);
                    removed.removeAll(newRels);

                    // This changes the caller's set in place: newRels is left holding only the
                    // relationships not yet present.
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
                    // While the sequence is being created, relationships start out null and are
                    // taken from the input without events.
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
        synchronized(commentLock) {
            // A null relationship fails the assertion when assertions are on and is ignored
            // otherwise.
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
                // During creation these single-item calls throw; the set must be filled in bulk
                // through updateRelationships.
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
                    // The change and both events happen under the ChangeSupport lock, so a veto in
                    // the pre event leaves the set unchanged.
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
                    // The removed relationship goes in the old-value slot of the event, the new
                    // value is null.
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
    
    private synchronized void initRankedCrossRefs() {
        synchronized (featureLock) {
            assert crossRefs == null : "Error: rankedcrossrefs were not null";
            
            if (crossRefs == null) {
                // Called once, during creation, under featureLock like every other use of
                // crossRefs.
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

    @Override
    public final void setRankedCrossRefs(final Set rankedCrossRefs) throws ChangeVetoException {
        synchronized (featureLock) {
            Object prevLock = writeLock();
            Set<RankedCrossRef> newRefs = rankedCrossRefs;
            final RichSequenceImpl thiz = this;

            try {
                // Once the sequence is built, each difference is applied through the single
                // add/remove calls so that every change fires events; during creation the set is
                // filled directly.
                if (!seqElement.isCreated()) {
                    
                    // Events are let through while the batch runs; the finally block suspends them
                    // again whatever happens.
                    thiz.setSuspended(false);
                    
                    //sorting and in case add
                    Set<RankedCrossRef> removedRefs = new HashSet();
                    Set<RankedCrossRef> addedRefs = new HashSet();
                    //both:
                    Map<RankedCrossRef, RankedCrossRef> edited = new HashMap();
                    Iterator<RankedCrossRef> origIter = getRankedCrossRefs().iterator();
                    Iterator<RankedCrossRef> newIter =
                            Util.getTreeSetFromSet(newRefs).iterator();

                    boolean origCheck = true;
                    boolean newCheck = true;

                    RankedCrossRef origRef = null;
                    RankedCrossRef newRef = null;
                    // Ranks are handed out densely from 1 in merged order, so after the merge
                    // rankCounter - 1 equals the number of refs kept plus refs added.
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
                        
                        // Both sides are walked in sort order as a merge: a smaller original means
                        // it has no match in the new set, a larger one means the new ref has no
                        // match in the original set.
                        compare = origRef.compareTo(newRef);

                        if (compare < 0) {
                            removedRefs.add(origRef);
                            origCheck = true;
                        } else if (compare > 0) {
                            addedRefs.add(newRef);
                            // A ref present only in the new set takes the next rank in sequence
                            // before it is added, so ranks stay gapless across matched and added
                            // refs.
                            if (newRef.getRank() != rankCounter) {
                                newRef.setRank(rankCounter);
                            }
                            rankCounter++;
                            newCheck = true;
                        } else {
                            // The rank check reads the original ref but writes the new one; the
                            // original picks up that rank later when the edited pairs are synced.
                            if (origRef.getRank() != rankCounter) {
                                newRef.setRank(rankCounter);
                            }
                            // Matched pairs are kept as original-to-new so the original object
                            // stays in the set and only its rank and notes are brought in line
                            // with the new one.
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

                    // Likewise a fetched new ref left over when the originals ran out still has to
                    // be ranked and added.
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

                                // Notes are merged the same way as refs: equal compare means the
                                // same note possibly with a new value, otherwise it is removed or
                                // added.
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

                                    // A value going from null to non-null counts as a change; from
                                    // non-null to null it is caught by the equals test, and null
                                    // to null is left alone.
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

                            // After the note changes the original's note set should hold exactly
                            // the ranked notes; a mismatch means the merge lost or doubled a note.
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
                    
                    // Holds only when every matched, removed and added ref has gone through the
                    // calls above.
                    assert thiz.crossRefs.size() == (rankCounter - 1) : "Error counting rankedcrossrefs";
                    
                } else {
                    // During creation the set is still null, so it is made here and the whole
                    // input is taken as given without rank renumbering.
                    thiz.initRankedCrossRefs();
                    
                    if (!newRefs.isEmpty()) {
                        thiz.crossRefs.addAll(newRefs);

                        // Every held ref, its annotation and its notes get listeners so later
                        // edits to any of them reach this sequence.
                        for (RankedCrossRef rcr : thiz.crossRefs) {
                            rcr.addChangeListener(thiz.listener, RankedCrossRef.RANK);
                            RichAnnotation ra = (RichAnnotation) rcr.getCrossRef().getAnnotation();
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
            
                // Listeners go on the rank, the annotation and each note so edits inside the ref
                // also mark this sequence.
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
            
                // Removal detaches the same listeners the add attached; the ref is out of the set
                // before this runs.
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
        // Before creation ends there is no symbol list, so the alphabet is null and an error is
        // logged.
        if (symbolList == null) {
            logger.severe("Sequence not fully created, alphabet still unknown");
            return null;
        }
        return symbolList.getAlphabet();
    }
    
    @Override
    public final int length() {
        // An unfinished sequence reports length 0.
        if (symbolList == null) return 0;
        return symbolList.length();
    }
    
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
                
                // Equal versions, both null included, return before any event or modified flag.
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
                // During creation the version is set directly with no event and no modified flag.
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
    
    private void updateCircularLengths() {
        // A linear sequence gets circular length 0; a circular one uses its full length, for
        // example 5000 for a 5000-symbol list.
        final int newLen = circular ? length() : 0;
        
        Location origLoc;
        RichLocation rLoc;
        
        for (RankedDocRef dr : docRefs) {
            origLoc = dr.getLocation();
            rLoc = RichLocation.Tools.enrich(origLoc);
            // Empty locations have no circular length to set and are skipped.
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
                // The lengths are updated and the sequence is marked modified even when the flag
                // did not change.
                updateCircularLengths();
                
                logger.log(Level.FINE, "Circular changed: {0}",
                        String.valueOf(circular));

                thiz.setModified(true);
            } else {
                thiz.circular = circular;
                // During creation the locations are also updated, so features loaded earlier get
                // the circular length.
                updateCircularLengths();
            }
        } finally {
            releaseWriteLock(prevLock);
        }
    }
    
    @Override
    public final String seqString() {
        return RichObjectFactory.getDefaultRichSequenceHandler().seqString(this);
    }
    
    public final SymbolList getInternalSymbolList() {
        return symbolList;
    }
    
    private boolean isEditable() {
        Node.Cookie ec;
        boolean result = false;
        // Only an edit cookie that is EditableAsUser can say yes; any other cookie, or none, gives
        // false.
        if ((ec = getCookie(EditCookie.class)) != null) {
            if (ec instanceof EditableAsUser) {
                result = ((EditableAsUser)ec).isEditableAsUser();
            }
        }
        return result;
    }
    
}
