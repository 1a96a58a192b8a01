package org.taldavik.modules.seqformat.model;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.mellavio.modules.biocore.sequences.NoteUtil;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.SimpleFeatureHolder;
import org.biojava.ontology.InvalidTermException;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RichAnnotation;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichFeatureRelationship;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichFeature;
import org.biojavax.ontology.ComparableTerm;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqformat.Util;
import org.openide.util.NbBundle;

final class RichSequenceImpl extends AbstractChangeable implements
        SelectionSequence, BioEntry, RichSequence, AtomicModifiable, Colorable, ExtraFeatureHolder, Locatable, Orderable, Originable, Translatable, SequenceSelector, FeatureSelector {

    private static final Logger logger;
    private RichSeqElementImpl seqElement;
    private ChangeHandler listener;
    private RichAnnotationImpl annotation;
    private Set<BioEntryRelationship> relationships;
    private SortedSet<RichFeature> extraFeatureSet;
    private static final Comparator<RichFeature> featureComparator;
    private final Object selectionLock = new Object();
    private Set<WeakReference<RichFeature>> featureRefs = new HashSet<>();
    private final Object extraFeatureLock = new Object();


    /**
     * Replaces the whole selection. A feature is kept only if its parent is this sequence and it
     * is in this sequence's feature set, so features from other sequences or copies are skipped.
     * Features are held by WeakReference, so the selection never keeps a feature alive on its own.
     */
    @Override
    public final void setSelectedFeature(RichFeature[] feature) {
        synchronized (selectionLock) {
            featureRefs.clear();
            if (feature != null) {
                for (int i = 0; i < feature.length; i++) {
                    RichFeature f = feature[i];
                    // Check the parent first. It is cheap and skips the feature-set lookup for
                    // features that belong to other sequences.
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
            // The event is built only when SELECTION listeners exist. Listeners get one pre/post
            // pair for the whole array, not one event per feature.
            if (hasListeners(FeatureSelector.SELECTION)) {
                // fire only one ChangeEvent for the whole selection
                RichFeature[] features = new RichFeature[featureRefs.size()];
                Iterator iterator = featureRefs.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    WeakReference ref = (WeakReference) iterator.next();
                    // If a feature has already been garbage-collected, its entry in the event
                    // array is null.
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
     * Brings the extra features in line with newFeatures. Once the sequence exists, features are
     * matched, removed, updated and added through the event-firing methods, and ranks are
     * renumbered 1..n in sorted order. While the sequence is still being created, newFeatures are
     * installed directly and no events fire. Any BioException is rethrown as a ChangeVetoException
     * that keeps the original as its cause.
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
                // Change notification is turned on only for this block. The finally clause always
                // sets it back to suspended, on both branches and on errors.
                setSuspended(false);
                Set<RichFeature> removeFeatures = new TreeSet<>();
                Set<RichFeature> addFeatures = new TreeSet<>();
                Map<RichFeature, RichFeature> mergeFeatures = new HashMap<>();
                // Compare the live features to a sorted copy of the new features, cycling through both simultaneously until one is consumed.
                Iterator<RichFeature> existingFeatures = extraFeatures();
                TreeSet<RichFeature> sortedNewFeatures = Util.getTreeSetFromSet(newFeatures);
                Iterator<RichFeature> incomingFeatures = sortedNewFeatures.iterator();
                // A true flag means that side must advance. The loop stops as soon as either side
                // is used up, and leftovers are handled after the loop.
                boolean needExisting = true;
                boolean needIncoming = true;
                RichFeature existingFeature = null;
                RichFeature incomingFeature = null;
                // The rank counts every feature that survives, whether merged or added, in walk
                // order. Removed features do not take a rank.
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
                            // The new rank is written to the incoming copy. The merge step below
                            // always copies the incoming rank onto the existing feature.
                            incomingFeature.setRank(featRank);
                        }
                        mergeFeatures.put(existingFeature, incomingFeature); // keep this feature
                        // will bring on next hits in both
                        featRank++;
                        needExisting = true;
                        needIncoming = true;
                    }
                }
                // If the loop ended because incoming ran out, one existing feature has been read
                // but not consumed, and it has no match.
                if (!needExisting) { // the pending existing feature has no counterpart
                    removeFeatures.add(existingFeature);
                }
                while (existingFeatures.hasNext()) { // There are still more features to remove
                    removeFeatures.add(existingFeatures.next()); // delete this feature
                }
                // The same applies the other way. One incoming feature has been read but not
                // consumed when existing ran out first.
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
                // Removals run before merges and additions, so a removed feature never collides
                // with a newly created one in the sorted set.
                if (!removeFeatures.isEmpty()) {
                    for (RichFeature remove : removeFeatures) {
                        removeExtraFeature(remove);
                    }
                }
                if (!mergeFeatures.isEmpty()) {
                    for (RichFeature existing : mergeFeatures.keySet()) {
                        RichFeature incoming = mergeFeatures.get(existing);
                        // Each property below is set, logged and marked modified only when it
                        // differs, so an unchanged feature leaves the sequence unmodified. The
                        // rank is the one exception and is copied without a check.
                        existing.setRank(incoming.getRank()); // always copy the rank
                        // remaining properties (name, location, notes, cross-references, and relationships)
                        // names
                        String existingName = existing.getName();
                        // A null existing name is replaced only by a non-null incoming name. A
                        // non-null name is replaced by whatever the incoming name is, null
                        // included.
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
                        // The notes are walked in sorted order for the merge below. An unordered
                        // note set is copied into a TreeSet first, so it is sorted by Note's
                        // natural order.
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
                        // The incoming notes are walked in their own iteration order, which the
                        // merge assumes is sorted in the same way.
                        Iterator<Note> incomingNoteIterator = incomingNotes.iterator();
                        Note existingNote = null;
                        Note incomingNote = null;
                        int noteRank = 1;
                        // This is the same merge walk as for features. Here a null pending note
                        // stands for "advance this side". Surviving notes are renumbered from 1.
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
                                    // Unlike the feature walk, the rank is written to the existing
                                    // note. The merge step copies only the value.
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
                                // The value is compared with equals on the existing value, so an
                                // existing note with a null value cannot reach this comparison.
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
                                // Note listeners are attached or detached together with each added
                                // or removed note, so changes to a note keep reaching this
                                // sequence.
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
                    // New features are built from templates through createRankedExtraFeature, so
                    // they are parented to this sequence and fire EXTRAFEATURES events. The rank
                    // computed above is passed through.
                    for (RichFeature feature : addFeatures) {
                        Feature.Template template = feature.makeTemplate();
                        createRankedExtraFeature(template, feature.getName(), feature.getRank());
                    }
                }
                // Every surviving feature used one rank, so the live count must be featRank - 1.
                assert extraFeatureSet.size() == featRank - 1 : "Error counting features";
                // Features are recolored only on this path, not during creation.
                colorFeatures(true);
                return;
            } else { // The sequence is being created, so just transfer the features directly from the new feature set
                // Creation path. The sorted, synchronized set is allocated and the internal
                // listener is registered at most once, under extraFeatureLock.
                synchronized (this.extraFeatureLock) {
                    // Set the extrafeature set...
                    assert this.extraFeatureSet == null : "Error: extrafeatures were not null";
                    if (this.extraFeatureSet == null) {
                        this.extraFeatureSet = Collections.synchronizedSortedSet(new TreeSet<>(RichSequenceImpl.featureComparator));
                        addChangeListener(this.listener, ExtraFeatureHolder.EXTRAFEATURES);
                    }
                }
                if (!newFeatures.isEmpty()) {
                    for (RichFeature feature : newFeatures) {
                        try {
                            // A parent change that is vetoed is only logged. The feature is still
                            // added to the set.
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
        // Iterates the synchronized set directly. Callers that iterate while others modify the set
        // need to hold the set's monitor themselves.
        return this.extraFeatureSet.iterator();
    }


    @Override
    public final FeatureHolder extraFilter(FeatureFilter filter) {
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
     * Only valid after creation. During creation, features go in directly through
     * reconcileExtraFeatures. Both this method and its callers take the write lock.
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
                // For circular sequences the location is given the sequence length, before the
                // location check runs.
                if (getCircular()) {
                    RichLocation location = (RichLocation) feature.getLocation();
                    location.setCircularLength(length());
                }
                checkLocaleLocation((RichLocation) feature.getLocation());
                // If an equal feature is already present, the new instance is returned as it is.
                // It is not added, no event fires and the sequence is not marked modified.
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
                // The set is changed between the pre and post events. A listener veto at
                // firePreChangeEvent throws before the add happens.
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
     * Returns the first "translated" extra feature that has a note with term name "frame" and a
     * value equal to frame. Returns null when there is no match.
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
                // The comparison is called on the note's value, so it relies on "frame" notes
                // having a non-null value.
                if (!value.equals(frame)) {
                    continue;
                }
                return rf;
            }
        }
        return null; // not found!
    }


}
