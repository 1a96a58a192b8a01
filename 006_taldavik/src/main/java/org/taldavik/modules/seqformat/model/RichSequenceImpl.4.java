package org.taldavik.modules.seqformat.model;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.LocationUtil;
import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.RichSequenceFactory;
import org.mellavio.modules.biocore.sequences.SelectionSequence;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.Edit;
import org.biojava.bio.symbol.IllegalAlphabetException;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.ontology.Term;
import org.biojava.utils.AbstractChangeable;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeSupport;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Comment;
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
import org.taldavik.ibe.taldavik.util.Debug;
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
import org.taldavik.modules.seqcore.sequences.features.FeatureLocationFilter;
import org.taldavik.modules.seqcore.sequences.features.FeatureSelector;
import org.taldavik.modules.seqcore.sequences.features.FeatureUtilities;
import org.openide.util.Exceptions;

// Rich sequence model. Its symbol list is guarded against direct changes; it is changed
// through setSymbolList or edit, which also re-anchor the references, features and
// translation or colour features that an edit touches.
final class RichSequenceImpl extends AbstractChangeable
        implements SelectionSequence, BioEntry, RichSequence, AtomicModifiable, Colorable, 
                    ExtraFeatureHolder, Locatable, Orderable, Originable, Translatable, 
                    SequenceSelector, FeatureSelector {
    static private final Logger logger = Logger.getLogger(RichSequenceImpl.class.toString());
    private RichSeqElementImpl seqElement;
    private boolean modified = false;
    private SequenceChangeListener listener; 
    private RichAnnotationImpl annotation;
    private Set<RankedCrossRef> crossRefs;
    private Set<RankedDocRef> docRefs;
    private Set<BioEntryRelationship> relationships;
    private SortedSet<RichFeature> extraFeatureSet;

    private SymbolList symbolList;
    
    /**
     * Sets the symbol list. While the sequence is being created the list is stored
     * and guarded with {@link ChangeListener#ALWAYS_VETO}, so that it is only modified
     * through edit or setSymbolList; afterwards the difference to the new list is
     * applied as a single edit.
     */
    final void setSymbolList(SymbolList sl) throws ChangeVetoException {
      Object lock = writeLock();
      try {
          if (!seqElement.isCreated()) {
              if (symbolList.getAlphabet() != sl.getAlphabet() && symbolList.getAlphabet() != Alphabet.EMPTY_ALPHABET
                      && sl.getAlphabet() != Alphabet.EMPTY_ALPHABET) {
                  throw new IllegalArgumentException("Symbol alphabet does not match");
              }              
              int a = 1;
              int len = this.length();
              int alen = sl.length();
              int lowestLen = Math.min(len, alen);
              // Scans the common prefix with 1-based positions: a ends one past the last equal
              // symbol, so after the decrement it is the length of the prefix that matches in both
              // lists.
              while (a < lowestLen + 1 && symbolList.symbolAt(a) == sl.symbolAt(a)) {
                  a++;
              }
              // Example: old "ACGT", new "ACTT" gives a = 2 here, since positions 1 and 2 agree
              // and position 3 differs.
              a--;
              
              // Equal prefix covering both lists of the same length means the lists are identical,
              // so no edit is made and no modified flag is set.
              if (a == lowestLen && len == alen) {
                      // don't need to do anything
                      return;
              }
              
              // The suffix scan is capped at what is left after the common prefix, so prefix and
              // suffix never overlap, even when one list contains the other.
              int ai = lowestLen - a;
              int s = 0;
              // Compares from the ends of both lists; s counts the trailing symbols the two lists
              // share.
              while (s < ai && symbolList.symbolAt(len - s) == sl.symbolAt(alen - s)) {
                  s++;
              }
              // Number of new symbols between the shared prefix and suffix. Example: old "ACGT",
              // new "ACTT" gives a = 2, s = 1, simreplen = 1, so only the "T" at position 3 is
              // replaced.
              int simreplen = alen - a - s;
              SymbolList sl2;
              // A zero-length replacement must be SymbolList.EMPTY_LIST, because edit only accepts
              // an empty replacement when it is that exact instance.
              if (simreplen == 0) {
                  sl2 = SymbolList.EMPTY_LIST;
              } else {
                  sl2 = sl.subList(a + 1, alen - s);
              }
              // Replaces len - a - s old symbols starting at a + 1. Example: old "ACGT", new
              // "ACTT" gives Edit(3, 1, "T"); a pure insertion gives length 0.
              Edit e = new Edit(a + 1, len - a - s, sl2);
              // A single edit lets edit shift or trim the references and features instead of
              // dropping them with the old list.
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
                  // Without edit the features are not re-anchored, but the symbols still change,
                  // so the sequence is flagged as modified by hand.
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
              // The symbol list may be set only once during creation; after that every change goes
              // through the edit branch.
              assert symbolList == null : "The symbol list wasn't null";
              symbolList = sl;
              // Forwards EDIT events on this sequence to the owning listener.
              this.addChangeListener(listener, SymbolList.EDIT);
              /* To be on safe side veto any change
               *
               */
              symbolList.addChangeListener(ChangeListener.ALWAYS_VETO, ChangeType.UNKNOWN);
          
          }
      } finally {
          // Released in finally so that a veto or runtime error does not leave the write lock
          // held.
          releaseWriteLock(lock);
      }
    }

    @Override
    public final Symbol symbolAt(int index) throws IndexOutOfBoundsException {
        // Symbol access goes through the default rich sequence handler instead of reading
        // symbolList directly, as do toList, iterator, subList and subStr below.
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
        // The veto is lifted before the checks so that the finally block always puts back exactly
        // one veto listener.
        symbolList.removeChangeListener(ChangeListener.ALWAYS_VETO, ChangeType.UNKNOWN);
        try {
            // Edits are refused while the sequence is still being created; the caller is told only
            // through the log.
            if (seqElement.isCreated()) {
                logger.info("Unsupported Operation during sequence creation");
                return ;
            }
            // Bounds follow the 1-based, end-exclusive rule: an edit may end one past the last
            // symbol, so an append at length + 1 with length 0 is accepted.
            if ((e.pos + e.length > this.length() + 1) || e.pos  <= 0 || e.length < 0) {
                // Out-of-range and wrong-alphabet edits are logged and ignored rather than thrown,
                // so callers get no exception for them.
                logger.log(Level.INFO, "", new  IndexOutOfBoundsException());
                return ;
            }
            // EMPTY_LIST is let through whatever its alphabet, so pure deletions are never refused
            // here.
            if (e.replacement.getAlphabet() != (this.getAlphabet())
                    && (e.replacement != SymbolList.EMPTY_LIST)) {
                logger.log(Level.INFO, "", new  IllegalAlphabetException());
                return ;
            }

            // Pre and post events are fired around the handler edit under the ChangeSupport lock,
            // so a pre-change veto stops the edit before any symbol changes.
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
            // The veto goes back in every case, including after an early return or an exception
            // from the handler.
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
        Object lock = writeLock();
        try {
            // Circular length of the old sequence; 0 stands for a linear sequence in the location
            // arithmetic below.
            int origLen = this.getCircular() ?  this.length() : 0;
            SymbolList replacement; 
            // The replacement is cloned, or wrapped as a rich sequence, so that its features can
            // be copied later without touching the caller's object.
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
            
            // Only the EMPTY_LIST instance counts as a deletion; any other empty list is logged
            // and ignored.
            if (e.replacement.length() == 0 && e.replacement != SymbolList.EMPTY_LIST) {
                logger.log(Level.INFO, "Cannot edit with emty list not using Symlist.EMPTYLIST");
                return ;
            }
            // Very important, apply the edit
            replacement = e.replacement == SymbolList.EMPTY_LIST ?
                SymbolList.EMPTY_LIST : replacement;
            // The edit properties are kept so that each feature's relocation method can be read
            // from them later.
            Edit ne = new Edit(e.pos, e.length, replacement, e.props); 
            applyEdit(ne);

            // replacement covers the whole sequence, so just copy over the annotation
            if (ne.pos == 1 && ne.length == this.length()
                    && ne.replacement instanceof RichSequence
                    && ((RichSequence) ne.replacement).getCircular() == this.getCircular()) {
                // Whole-sequence replacement: the annotation sets are copied with events
                // unsuspended, then suspension is restored, and the location updates below are
                // skipped.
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

            // Edited range is [min, max) in old coordinates; diff is the change in length,
            // positive for a net insertion.
            int min = ne.pos;
            int max = ne.pos + ne.length;
            int diff = ne.replacement.length() - ne.length;
            // Circular length after the edit, again 0 for a linear sequence.
            int newLen = this.getCircular() ? this.length() : 0;

            // update the references
            Set<RankedDocRef> toDetach = new HashSet<RankedDocRef>();
            // References the edit fully removes are gathered and detached after the loop, so the
            // set is not changed while it is being iterated.
            for (RankedDocRef ref : docRefs) {
                RichLocation oldLoc = ref.getLocation();
                RichLocation loc = 
                        FeatureLocationFilter.Tools.editLocationFeature(oldLoc, 
                                                               origLen,
                                                                newLen, 
                                                                min, 
                                                                max, 
                                                                diff, 
                        FeatureLocationFilter.BY_EXCISION);
                if (loc instanceof EmptyRichLocation) {
                    toDetach.add(ref);
                } else if (!loc.equals(oldLoc)) {
                    ref.setLocation(loc);
                } else {
                    // A location that did not move still gets the new circular length, which
                    // checkFeatureLocations then requires.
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
            // Features are relocated with the method the edit properties give for each feature,
            // while references always use excision.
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
                    // Counts as a dilatation edit only when the properties hold a BY_DILATATION
                    // entry.
                    Boolean isDilate = e.props == null || e.props.get(FeatureLocationFilter.BY_DILATATION) == null ? Boolean.FALSE : Boolean.TRUE;
                    Term t = f.getTypeTerm();
                    // A CDS that moved gets its translation computed again for the new location.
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
            if(!toDetachF.isEmpty()) {
                Iterator detachF = toDetachF.iterator();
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
            // Translated extra features are indexed by frame, 1 to 6 mapping to slots 0 to 5, and
            // are relocated together after the loop rather than one by one.
            RichFeature toRecreate[] = null;
            for (Iterator i = this.extraFeatures(); i.hasNext();) {
                RichFeature f = (RichFeature) i.next();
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

            // editTranslatedFeature returns one location per frame; frames that had no feature but
            // now get a non-empty location are translated fresh.
            if (toRecreate != null) {
                RichLocation locs[] =
                        Translatable.Tools.editTranslatedFeature(
                                    toRecreate, origLen, newLen, min, max, diff);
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
                            if (!(loc instanceof EmptyRichLocation)) {
                                this.translateFrame(loc,
                                    Translatable.Tools.frameToQualifier(i+1));
                            }

                    }
                }
            }

            // Extra features are removed only after both loops, because the iterators above walk
            // the extra feature set.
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
                    // Only circular locations get the full-span check: one that has a block
                    // starting at 1 and a block ending at the old length is left as it is.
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
                    currentLocation.setCircularLength(newLen);
                    // Shifts the replacement feature by e.pos - 1. Example: a feature at 1..10 in
                    // a replacement inserted at position 50 becomes 50..59.
                    RichLocation locationToSet = LocationUtil.translateLocation(currentLocation, e.pos - 1);
                    RichFeature.Template currentTemplate = new RichFeature.Template();
                    currentTemplate.annotation = currentFeat.getRichAnnotation();
                    currentTemplate.featureRelationshipSet = currentFeat.getFeatureRelationshipSet();
                    currentTemplate.rankedCrossRefs = currentFeat.getRankedCrossRefs();
                    currentTemplate.type = currentFeat.getType();
                    currentTemplate.source = currentFeat.getSource();
                    currentTemplate.location = locationToSet;
                    try {
                        this.createFeature(currentTemplate);
                    } catch (BioException ex) {
                        logger.log(Level.INFO, "Exception throw during creating feature from edited sequence replacment", ex);
                    }

                }
                Set comments = seq.getComments();
                // Extra features of the replacement are read only when it has exactly one comment.
                if (comments != null && comments.size() == 1) {
                    Set<Feature> extracted = FeatureUtilities.generateExtraFeaturesFromComment(seq, (Comment) comments.iterator().next());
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
                                // A circular location whose first block starts at 1 leaves the
                                // scan early, so the full-span check does not skip it.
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
                        // Only translation and colour features are carried over from the comment;
                        // every other extracted feature is ignored.
                        if (Translatable.Tools.isTranslatedFeature(featRich)) {
                            if (toRecreateTranslations == null) {
                                toRecreateTranslations = new RichFeature[6];
                                hasToRecreateTranslations = true;
                            }

                            int frame = Translatable.Tools.translateFrame(
                                featRich, e.pos - 1);
                            // A frame of 0 from translateFrame means no valid frame, so that
                            // feature is not stored.
                            if (frame != 0)
                                toRecreateTranslations[frame - 1] = true ? featRich : null;
                        } else if (ColorUtilities.isColorFeature(featRich)) {
                            hasToRecreateColors = true;
                            int color =ColorUtilities.getColorFromFeature(featRich);
                            if (colorsFeatureToRecreate == null) {
                                // Colour slots go by colour number minus one, so colours are
                                // expected to run from 1 to MAX_COLORS.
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
                        // An existing translated feature in the same frame is joined with the
                        // incoming one instead of duplicated, and its slot is cleared.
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
                        // Colours are merged the same way: joined with an existing feature of the
                        // same colour, otherwise created below.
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

            // Colours are applied again only after all the feature locations are final.
            colorFeatures(true);
            setModified(true);

        } finally {
            // Under assertions, checks that every feature's circular length matches the sequence
            // after the edit, including edits that return early.
            assert Debug.catchAssert(checkFeatureLocations());
            releaseWriteLock(lock);
        }
    }

    /**
     * True when every rich feature's circular length equals its sequence's length if circular, or
     * 0 if linear.
     */
    private boolean checkFeatureLocations() {
        for (Iterator i = this.features(); i.hasNext();) {
            Feature f =  (Feature) i.next();
            if (f instanceof RichFeature) {
                RichFeature rf = (RichFeature) f;
                RichSequence rs = RichSequence.Tools.enrich(rf.getSequence());
                RichLocation loc = RichLocation.Tools.enrich(rf.getLocation());
                int rsCircLength = rs.getCircular() ? rs.length() : 0;
                if (loc.getCircularLength() !=  rsCircLength) {
                    return false;
                }
            }
        }
        return true;
    }

}
