package org.taldavik.modules.seqformat.model;

import java.awt.Toolkit;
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

import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.mellavio.modules.biocore.sequences.NoteUtil;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.BioException;
import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.SimpleFeatureHolder;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.ontology.InvalidTermException;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RankedDocRef;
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
import org.taldavik.modules.seqcore.sequences.features.FeatureComparator;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.taldavik.modules.seqformat.Util;
import org.openide.awt.StatusDisplayer;
import org.openide.util.NbBundle;

final class RichSequenceImpl extends AbstractChangeable implements SelectionSequence,
        BioEntry, RichSequence, AtomicModifiable, Colorable, ExtraFeatureHolder,
        Locatable, Orderable, Originable, Translatable, SequenceSelector, FeatureSelector {

    private static final Logger logger;

    private RichSeqElementImpl seqElement;
    private ChangeHandler listener;
    private RichAnnotationImpl annotation;
    private Set<RankedDocRef> docRefs;
    private Set<BioEntryRelationship> relationships;
    private SortedSet<RichFeature> features;
    private SortedSet<RichFeature> extraFeatureSet;
    private SymbolList symbolList;
    private static final Comparator<RichFeature> featureComparator;
    private final Object selectionLock = new Object();

    /**
     * Moves the origin of a circular sequence to the given position,
     * translating the locations of references and features.
     * @param newOrigin the position that becomes the first one
     */
    @Override
    public final void setOrigin(int newOrigin) {
        Object writeLock = writeLock();
        try {
            // Rotation only makes sense for a circular sequence; otherwise the user gets a status
            // message and a beep.
            if (!getCircular()) {
                StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(RichSequenceImpl.class, "MES_notcircular"));
                Toolkit.getDefaultToolkit().beep();
                return;
            }
            // An origin of 1 changes nothing, and one past the length is ignored rather than
            // rejected. Values of 0 or below are not caught here.
            if ((newOrigin == 1) || (newOrigin > length())) {
                return;
            }
            int len = this.length();
            // The symbols from 1 to newOrigin - 1 are cut from the front and appended at the end.
            // For example, with len 10 and newOrigin 4, symbols 1 to 3 are removed, leaving 7
            // symbols, and are inserted at 10 - 4 + 2 = 8, the position just past the new end.
            SymbolList sub = symbolList.subList(1, newOrigin - 1);
            SimpleSymbolList copyList = new SimpleSymbolList(sub);
            this.applyEdit(new Edit(1, newOrigin - 1, SymbolList.EMPTY_LIST));
            this.applyEdit(new Edit(len - newOrigin + 2, 0, copyList));
            Iterator iter = docRefs.iterator();
            while (iter.hasNext()) {
                RankedDocRef d = (RankedDocRef) iter.next();
                // All locations shift by 1 - newOrigin, so with newOrigin 4 a feature at position
                // 5 moves to position 2.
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
            iter = extraFeatures();
            while (iter.hasNext()) {
                RichFeature bf = (RichFeature) iter.next();
                RichLocation rl = RichLocation.Tools.enrich(bf.getLocation());
                RichLocation loc = LocationUtil.translateLocation(rl, 1 - newOrigin);
                //sort the location
                loc = LocationUtil.orderLocation(loc);
                bf.setLocation(loc);
            }
            colorFeatures(true);
            setModified(true);
        } catch (IndexOutOfBoundsException e) {
        } catch (IllegalAlphabetException e) {
        } catch (ChangeVetoException e) {
        } finally {
            releaseWriteLock(writeLock);
        }
    }

    /**
     * Initializes the feature SortedSet, if necessary.
     */
    private void initFeatures() {
        // Callers must set features to null first, as the assertion checks; the listener is
        // registered again each time the set is rebuilt.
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
        // This is a cast view over the live synchronized set, not a copy. Iterating over it from
        // outside needs the set's own lock.
        return Util.castSet(features, Feature.class);
    }

    /**
     * Order the features following their position in the sequence
     */
    @Override
    public final void orderFeatures() {
        Object writeLock = writeLock();
        try {
            // Only an existing sequence is reordered; while the sequence is being created this
            // method does nothing, but events are still suspended in finally.
            if (!seqElement.isCreated()) {
                synchronized (selectionLock) {
                    this.setSuspended(false);
                    //order the features and assign the rank
                    SortedSet<Feature> ordered = Collections.synchronizedSortedSet(
                            new TreeSet<Feature>(new FeatureComparator.byLocation()));
                    ordered.addAll(features);
                    int rank = 1;
                    Iterator<Feature> iter = (Iterator) ordered.iterator();
                    while (iter.hasNext()) {
                        RichFeature rf = (RichFeature) iter.next();
                        rf.setRank(rank++);
                    }
                    //set the sorted features shuffling the previous references
                    features = null;
                    initFeatures();
                    features.addAll(ordered);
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
        final Set<RichFeature> richFset = Util.castSet(fset, RichFeature.class);
        // Every feature gets the common source term before comparing, so the source term never
        // shows up as a difference.
        try {
            if (!seqElement.isCreated()) {
                ComparableTerm sourceTerm = SeqUtilities.getTaldavikTerm();
                for (RichFeature richFeature : richFset) {
                    if (richFeature.getSourceTerm() != sourceTerm) {
                        richFeature.setSourceTerm(sourceTerm);
                    }
                }
                RichFeature feature, newFeature;
                // Change events stay unsuspended only for the merge; the finally block suspends
                // them again on every path, including exceptions.
                this.setSuspended(false);
                Set<RichFeature> deleted = new TreeSet<RichFeature>();
                Set<RichFeature> added = new TreeSet<RichFeature>();
                Map<RichFeature, RichFeature> updated = new HashMap<RichFeature, RichFeature>();
                Iterator<RichFeature> aStar, bStar;
                aStar = (Iterator) features();
                TreeSet<RichFeature> ci = Util.getTreeSetFromSet(richFset);
                bStar = ci.iterator();
                boolean aLive = true, bLive = true;
                // Ranks are given in merge order to added and kept features only, so a new set of
                // three features gives ranks 1, 2 and 3 whatever ranks they carried before.
                int currentRank = 1;
                feature = null;
                newFeature = null;
                // Each side holds one pending element; the alive flag is true when that side must
                // fetch its next element. The loop runs while each side has either a pending
                // element or a next one, so it stops as soon as one side is used up.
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
                        // At the same comparator position, a strand change is treated as a remove
                        // and an add rather than an update of the existing feature.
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
                // Likewise a pending new feature, and every remaining one, is added and ranked in
                // order, continuing the count from the merge.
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
                // Deletions run before updates and additions, so removed features are gone from
                // the sorted set before new ones are built into it.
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
                        // The note merge below needs both note sets in the same sorted order; an
                        // unordered old set is copied into a TreeSet first.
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
                            // Same merge as for features, using the natural order of Note: old
                            // notes with no match are removed, new ones are added and ranked, and
                            // matching pairs are kept for a value update.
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
                                // The value compare calls equals on the old note's value, so that
                                // value must not be null here.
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
                // Added features are rebuilt from their templates through buildFeature, so each
                // one stored belongs to this sequence rather than to the object that was passed
                // in.
                if (!added.isEmpty()) {
                    Iterator<RichFeature> iter = added.iterator();
                    while (iter.hasNext()) {
                        feature = (RichFeature) iter.next();
                        //buildFeature can set the feature name
                        buildFeature(feature.makeTemplate(), feature.getName(), feature.getRank());
                    }
                }
                // After a merge, the feature count must equal the number of ranks handed out.
                assert features.size() == (currentRank - 1) : "Error counting features";
            } else {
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
            // A BioException is passed on to the caller as a ChangeVetoException that keeps the
            // original as its cause.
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
     * The recurse flag is ignored, because the filter only ever walks the top-level features.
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
        SimpleFeatureHolder sfh = new SimpleFeatureHolder();
        Iterator i = features();
        while (i.hasNext()) {
            RichFeature bf = (RichFeature) i.next();
            try {
                if (ff.accept(bf)) {
                    sfh.addFeature(bf);
                }
            } catch (ChangeVetoException e) {
                // A veto while filling the result holder is turned into an unchecked exception.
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
        Object writeLock = writeLock();
        try {
            int rank = 1;
            // The next rank is one more than the rank of the last feature in comparator order, and
            // the default name is the accession, a hash sign, and that rank.
            if (features.size() > 0) {
                rank = features.last().getRank() + 1;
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
        Object writeLock = writeLock();
        ComparableTerm sourceTerm = SeqUtilities.getTaldavikTerm();
        // The source term is written into the caller's template, so the caller sees the changed
        // template too.
        ft.sourceTerm = sourceTerm;
        try {
            if (!seqElement.isCreated()) {
                RichFeature f;
                try {
                    f = new SimpleRichFeature(this, ft);
                    f.setName(name);
                    f.setRank(rank);
                    // On a circular sequence the location is given the sequence length, so it can
                    // wrap past the end.
                    if (this.getCircular()) {
                        ((RichLocation) f.getLocation()).setCircularLength(this.length());
                    }
                    checkLocaleLocation(((RichLocation) f.getLocation()));
                    // If an equal feature already exists, the new one is returned without being
                    // stored, without listeners and without marking the sequence modified.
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
                    // The pre-change event, the change and the post-change event run under the
                    // ChangeSupport lock, so a veto in the pre-change event stops the add.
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
        // Features that belong to another parent are ignored without notice.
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
                    refreshColor(Colorable.FEATURE);
                    setModified(true);
                } else {
                    String toLog = f.toString();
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
}
