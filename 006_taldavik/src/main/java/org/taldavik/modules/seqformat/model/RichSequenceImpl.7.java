package org.taldavik.modules.seqformat.model;

import java.awt.Toolkit;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.mellavio.modules.seqformat.parser.ParsingSupport;
import org.biojava.bio.Annotatable;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RankedCrossRef;
import org.biojavax.RankedDocRef;
import org.biojavax.RichAnnotation;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.BioEntry;
import org.biojavax.bio.BioEntryRelationship;
import org.biojavax.bio.seq.EmptyRichLocation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.Colorable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Locatable;
import org.taldavik.ibe.seqcore.sequences.Orderable;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.modules.seqcore.sequences.SeqUtilities;
import org.taldavik.modules.seqcore.sequences.SequenceSelector;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqformat.Util;
import org.openide.loaders.DataObject;

/**
 * Sequence model that keeps, next to the parsed features, a separate set of extra features for
 * translation frames and colors, and tracks edits to decide whether the parsed annotations are
 * still valid. Every mutator takes the write lock first and releases it in a finally block.
 */
final class RichSequenceImpl 
        extends AbstractChangeable 
        implements SelectionSequence,
                   BioEntry,
                   RichSequence,
                   AtomicModifiable, 
                   Colorable, 
                   ExtraFeatureHolder, 
                   Locatable, 
                   Orderable, 
                   Originable,
                   Translatable,
                   SequenceSelector,
                   FeatureSelector {

    private static final Logger logger = Logger.getLogger(RichSequenceImpl.class.getName());

    private RichSeqElementImpl seqElement;
    private RichSequenceImpl.ChangeHandler listener;
    private RichAnnotationImpl annotation;
    private Set<RankedCrossRef> crossRefs;
    private Set<RankedDocRef> docRefs;
    private Set<BioEntryRelationship> relationships;
    
    private int depth = 0;
    private SortedSet<RichFeature> extraFeatureSet;

    private int corruptionLevel = 0;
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
        
        // The write lock is taken before the location is cloned, so the finally block must release
        // it on every path, including the early returns below.
        Object token = writeLock();
        
        // Work on a copy so the caller's location is never changed by setCircularLength, setRank
        // or the join below.
        location = LocationUtil.cloneLocation(location);
        
        // On a circular sequence the copy is given the sequence length so joins and exclusions can
        // wrap past the origin.
        if (this.getCircular()) {
            location.setCircularLength(this.length());
        }
        
        try {
            // Nothing is translated while seqElement reports isCreated().
            if (seqElement.isCreated()){
                return;
            }

            if (location instanceof EmptyRichLocation){
                return;
            }

            // Assertions may be disabled, so the same check is repeated as a plain return.
            assert location.getStrand()==RichLocation.Strand.POSITIVE_STRAND
                            : "Attempt to translate a non-positive strand";

            if (location.getStrand() != RichLocation.Strand.POSITIVE_STRAND){
                    return;
            }

            if (frame == null){
                // Derives the frame from the start position: min 4 gives 1, min 5 gives 2, and min
                // 6 gives 0, which becomes frame 3.
                int frameIndex = location.getMin()%3;
                //Frame are numbered 1,2 and 3
                if (frameIndex==0) 
                    frameIndex = 3;
                frame = String.valueOf(frameIndex);
            }

            // A result of 0 means the qualifier is not a usable frame; the method then does
            // nothing.
            int frameVal = Translatable.Tools.qualifierToFrame(frame);
            assert frameVal!=0;
            if (frameVal==0)
                return;
            RichFeature translatedFeature;
            // There is at most one "translated" feature per frame; a new location is joined into
            // it rather than added as a second feature.
            if ((translatedFeature = findByFrame(String.valueOf(frame))) == null) {

                RichFeature.Template template 
                             = new RichFeature.Template();
                Set<Note> noteSet;
                
                RichAnnotation rai;
                
                rai = new SimpleRichAnnotation();

                noteSet = rai.getNoteSet();
                // The note rank is the current note count plus one, which is 1 on a fresh
                // annotation.
                rai.addNote(new SimpleNote(
                                RichObjectFactory.getDefaultOntology().getOrCreateTerm("frame")
                                               , frame
                                               , noteSet.size()+1));

                template.annotation = rai;
                template.sourceTerm = SeqUtilities.getTaldavikTerm();
                template.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm("translated");
                template.featureRelationshipSet = new TreeSet<>();
                template.rankedCrossRefs = new TreeSet<RankedCrossRef>();
                // The new feature's location always gets rank 1.
                location.setRank(1);
                template.location = location;
                createExtraFeature(template);
            }
            else {
                RichLocation _location; 
                // Only locations on the same strand as the existing frame feature are joined;
                // otherwise the user gets a beep and a log entry and nothing changes.
                if ((_location = (RichLocation)translatedFeature.getLocation()).getStrand() 
                                == location.getStrand()){
                    // The existing feature's circular length is kept so the joined location stays
                    // consistent with it.
                    location.setCircularLength(_location.getCircularLength());
                    translatedFeature.setLocation(LocationUtil.joinLocation(_location, location));
                } else {
                    Toolkit.getDefaultToolkit().beep();
                    logger.info("ERROR: Cannot translate location not on "
                                              + "the same strand");
                }
            }
        } catch (BioException ex) {
            // Failures are logged and not rethrown, so callers cannot tell whether the translation
            // was added.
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
        // The clone happens before the null check below, so a null location reaches cloneLocation
        // first.
        location = LocationUtil.cloneLocation(location);
        
        if (this.getCircular()) {
            location.setCircularLength(this.length());
        }
        
        try {
            assert location != null;
            
            if (location == null){
                return;
            }
            
            // Only a contiguous, positive-strand location can be removed; anything else returns
            // with no change.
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

            // Same frame derivation as translateFrame: min modulo 3, with 0 meaning frame 3.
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
            
            RichFeature translFeat = findByFrame(frame);

            if (translFeat == null){
                return;
            }

            RichLocation featLocation = (RichLocation)translFeat.getLocation();

            // The feature is only changed when the removed location overlaps it; a disjoint
            // location leaves it as it is.
            RichLocation intersectLoc = (RichLocation)featLocation.intersection(location);

            if (intersectLoc != RichLocation.EMPTY_LOCATION){

                RichLocation newLocation = LocationUtil.excludeLocation(featLocation, location);

                // If excluding the location leaves nothing, the whole frame feature is removed
                // instead of being kept with an empty location.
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

            Set<RichFeature> toBeRemoved = new HashSet<RichFeature>();

            // Translation features are found by their "translated" type term, the type set by
            // translateFrame.
            translFeatures
                        = extraFilter(new FeatureFilter.ByType("translated"));

            // Matches are copied into a separate set before removal so the collection being
            // iterated is not changed during iteration.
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
        
        Object token = writeLock();
        
        try {
            // Exactly one of location and richFeature must be non-null; any other combination hits
            // the assertion and does nothing.
            if (location != null && richFeature == null) {
                
                location = LocationUtil.cloneLocation(location);
                
                if (this.getCircular()) {
                    location.setCircularLength(this.length());
                }
                
                boolean modified = false;
                // colorFeatures merges features of the same color and moves negative-strand colors
                // to the positive strand, so each slot i holds at most one feature, for color i+1.
                RichFeature[] color_array = colorFeatures(false);
                
                for (int i=0; i<color_array.length;++i){
                    RichLocation _location;

                    RichFeature _traverseFeature = color_array[i];

                    _location = (_traverseFeature==null ? null : RichLocation.Tools.enrich(_traverseFeature.getLocation()));

                    // The slot for the requested color either gets a new feature or has the
                    // location joined into it when it is not already covered. Every other color
                    // has the location cut out of it, so a base carries at most one color. A
                    // colorIndex of 0 matches no slot, so it only removes color.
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
                                // A join failure skips only this color slot; the other colors are
                                // still processed.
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

                            // The excluded location is ordered before it is compared with
                            // EMPTY_LOCATION and stored.
                            newLocation = LocationUtil.orderLocation(newLocation);
                            // A color whose location is fully erased is removed rather than kept
                            // with an empty location.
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

                // A SEQUENCE event is fired at most once per call, and only if some feature was
                // actually created, changed or removed.
                if (modified==true){
                    if (hasListeners(Colorable.SEQUENCE)){
                        ChangeEvent changeEvent = new ChangeEvent(this,
                                                                  Colorable.SEQUENCE,
                                                                  location,
                                                                  null);
                        ChangeSupport support = getChangeSupport(Colorable.SEQUENCE);
                        // Firing is synchronized on the ChangeSupport instance.
                        synchronized (support){
                            support.firePostChangeEvent(changeEvent);
                        }
                    }

                    this.setModified(true);
                }

            } else if (location == null && richFeature != null) {

                // Feature branch: the color is written onto the given feature and a FEATURE event
                // carries that feature.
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
            // Exceptions end the call silently; changes already made stay, and no event is fired
            // for them.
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

            // Read lock only: this method fires an event with no change object and modifies no
            // feature.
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
            // This method moves and joins features and removes duplicates, yet it runs under the
            // read lock only.
            readLock();
            try {
                    Set<RichFeature> features
                     = this.extraFeatureSet;

                    // The array is indexed by color minus 1, so valid colors run from 1 to
                    // MAX_COLORS; features without a valid color are skipped.
                    RichFeature[] color_array = new RichFeature[ColorUtilities.MAX_COLORS];

                    Set<RichFeature> toBeRemoved = new HashSet<RichFeature>();

                    for (Iterator <RichFeature> it = features.iterator(); it.hasNext();) {
                            int color;
                            RichLocation location;

                            RichFeature feature = it.next();

                            if (!ColorUtilities.isValidColor(color = ColorUtilities.getColorFromFeature(feature))){
                                    continue;
                            }

                            location = RichLocation.Tools.enrich(feature.getLocation());

                            // A negative-strand color is moved to the complementary
                            // positive-strand coordinates so its color is kept.
                            if ( location!=null && location.getStrand().equals(RichLocation.Strand.NEGATIVE_STRAND)){ // Case 1
                                    location = (RichLocation)LocationUtil.getComplementLocation(location);
                                    location = LocationUtil.orderLocation(location);
                                    feature.setLocation(location);

                                    setModified(true);
                            }

                            RichFeature feat;

                            // A second feature of the same color is merged into the first one
                            // found and then scheduled for removal.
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

                    if (!toBeRemoved.isEmpty()){
                            for (Iterator<RichFeature> it = toBeRemoved.iterator(); it.hasNext();){
                                    try {
                                            removeExtraFeature(it.next());
                                    } catch (BioException ex) {
                                            // A failed removal is wrapped and logged only; the
                                            // duplicate feature stays in the set.
                                            ChangeVetoException ex2 = new ChangeVetoException(ex.getLocalizedMessage(), ex);
                                            logger.log(Level.INFO, "", ex2);
                                    }
                            }
                    }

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

    /**
     * Forwards every change of an extra feature, its annotation and its current notes to the
     * shared handler. Any change of the parent is vetoed, so the feature cannot be moved to
     * another holder.
     */
    private void addFeatureListeners(RichFeature richFeature) {

        richFeature.addChangeListener(this.listener, RichFeature.CROSSREF);
        richFeature.addChangeListener(this.listener, RichFeature.LOCATION);
        richFeature.addChangeListener(this.listener, RichFeature.NAME);
        richFeature.addChangeListener(ChangeListener.ALWAYS_VETO,RichFeature.PARENT);
        richFeature.addChangeListener(this.listener, RichFeature.RANK);
        richFeature.addChangeListener(this.listener, RichFeature.RELATION);
        richFeature.addChangeListener(this.listener, RichFeature.SOURCETERM);
        richFeature.addChangeListener(this.listener, RichFeature.TYPETERM);

        org.biojavax.RichAnnotation richAnnotation;
        
        (richAnnotation = richFeature.getRichAnnotation()).addChangeListener(this.listener, Annotatable.ANNOTATION);

        Set<Note> notes;

        // Only notes present now get listeners; a note added later is reported through the
        // annotation listener only.
        for (Iterator<Note> it = (notes = richFeature.getNoteSet()).iterator(); it.hasNext();){

            addNoteListeners(it.next());

        }
    }

    private void addNoteListeners(Note note) {
        note.addChangeListener(this.listener, Note.RANK);
        note.addChangeListener(this.listener, Note.TERM);
        note.addChangeListener(this.listener, Note.VALUE);
    }


    /**
     * This must mirror addFeatureListeners exactly, or the handler keeps receiving events from
     * removed features.
     */
    private void removeFeatureListeners(RichFeature richFeature) {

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

        // Vetoes attaching any object whose location fails Util.isLocaleSource.
        if (!Util.isLocaleSource(location)){
            throw new ChangeVetoException("Attempt to attach an object without "
                                                        + "locale location");
        }
    }

    // Clears or sets the suspended flag under lock
    private void setActive(boolean active) {
        // Guarded by lock so a reader holding the same lock sees a consistent flag.
        synchronized (lock) {
            if (active) {
                suspended = false;
            } else {
                suspended = true;
            }
        }
    }
    
    /**
     * Receives the changes of features, notes and annotations and decides whether the sequence
     * becomes modified or corrupted.
     */
    final class ChangeHandler implements ChangeListener {
        
        private RichSequenceImpl owner;

        private ChangeHandler() {
            owner = RichSequenceImpl.this;
        }
        
        @Override
        public final void preChange(ChangeEvent ce) throws ChangeVetoException {
            
        }

        @Override
        public final void postChange(ChangeEvent ce) {
            
            // Events are ignored while the owner reports isCreated().
            if (owner.isCreated()){
                return;
            }
            
            // On the sequence processor thread, an edit can invalidate parsed annotations. From
            // any other thread, a change clears corruption and marks the sequence modified.
            if (ParsingSupport.isSeqProcessorThread(Thread.currentThread())){

                if (!owner.isTrackingEnabled()){
                    return;
                }
                DataObject shell = (DataObject)
                owner.getCookie(DataObject.class);

                // While the shell data object is unmodified, a corrupted sequence is restored and
                // the event is otherwise ignored.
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

                // At level 0 only sequence edits count: an edit at pos corrupts the sequence if
                // any doc reference or feature ends beyond pos. For example, an edit at 100 with a
                // feature ending at 150 corrupts it, while one ending at 80 does not.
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

                            // The first annotation found beyond the edit is enough, so the loop
                            // returns at once.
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
                owner.setCorrupted(false);
                owner.setModified(true);
            }
        }
    }
}
