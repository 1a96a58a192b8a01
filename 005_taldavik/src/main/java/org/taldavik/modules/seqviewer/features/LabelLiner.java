/*
 * Builds and keeps up to date rows of feature labels under the rows of the viewer's sequence. It
 * listens to the sequence for features being added or removed, and to each tracked feature for
 * type, location, annotation and note changes. These notifications only record the feature in
 * pending lists and mark the container for update. update then works under the line lock, with the
 * document text unlocked. It drops lines that touch changed or removed features, sorts the
 * features that carry a "label" note, and walks them row by row, reusing old lines whose sites
 * still match and creating LabelLines otherwise. The resulting list of lines serves the site
 * lookup methods and the delete command.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mellavio.modules.biocore.sequences.FeatureUtil;
import org.biojava.bio.Annotatable;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.RichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqviewer.lines.LineEditable;
import org.taldavik.modules.seqcore.sequences.features.FeatureComparator;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.BasicLineContainer;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.FeatureSiteHolder;
import org.taldavik.modules.seqviewer.sequences.LabelSite;
import org.openide.nodes.Node;

/**
 * Lays out labelled features on label lines.
 */
public class LabelLiner extends BasicLineContainer
        implements ChangeListener, LineEditable, FeatureSiteBindingProvider {
    private static final Logger LOGGER = Logger.getLogger(
            LabelLiner.class.getName());

    /**
     * Identifier string equal to this class's fully qualified name.
     */
    public static final String LABEL_ID = 
            "org.taldavik.modules.seqviewer.features.LabelLiner";
    /**
     * Only sequence events of this type reach postChange, because the constructor and invalidate
     * register and unregister with it.
     */
    private static final ChangeType FEATURES_CHANGE_TYPE =
            FeatureHolder.FEATURES;
    // All features
    private Set<RichFeature> addedFeatures =
            new IdentityHashSet<RichFeature>();
    /**
     * Features whose location, type, annotation or notes changed since the last update; their
     * lines are discarded and rebuilt, but they stay in addedFeatures.
     */
    private List<RichFeature> changedFeatures =
            new ArrayList<RichFeature>();
    /**
     * Features reported as removed from the sequence; update takes them out of addedFeatures,
     * detaches their listeners, then clears this list.
     */
    private List<RichFeature> removedFeatures =
            new ArrayList<RichFeature>();
    /**
     * False until the first update, which loads every feature already on the sequence; later
     * features arrive through postChange.
     */
    private boolean featuresLoaded;
    /**
     * A single listener instance shared by all tracked features for type changes.
     */
    private final FeatureTypeListener typeListener;
    /**
     * One FeatureChangeListener per tracked feature, found again by its feature when that feature
     * is removed.
     */
    private final Set<FeatureChangeListener> featureListeners;
    /**
     * Label lines laid out by the last update, in sequence order, and null before the first
     * layout; advanceLine and getFeatureSiteBinding depend on this order.
     */
    private List<ViewLine> lines;

    /**
     * Registers for feature additions and removals on the sequence at once, but reads the existing
     * features only later, in the first update.
     */
    public LabelLiner(ViewerDocument doc) {
        super(doc);
        getSequence().addChangeListener(this, FEATURES_CHANGE_TYPE);
        typeListener = new FeatureTypeListener();
        featureListeners = new HashSet<FeatureChangeListener>();
    }

    @Override
    public void invalidate() {
        // Detaches this liner from the sequence, from the type term of every feature on it and
        // from each per-feature listener, so the features stop calling back into a discarded
        // container.
        RichSequence seq = getSequence();
        if (seq != null) {
            seq.removeChangeListener(this, FEATURES_CHANGE_TYPE);
            for (Feature feature : (Set<Feature>) seq.getFeatureSet()) {
                ((RichFeature) feature).removeChangeListener(typeListener,
                        RichFeature.TYPETERM);
            }
            for (FeatureChangeListener listener : featureListeners) {
                listener.removeListeners();
            }
        }
        addedFeatures = null;
    }

    @Override
    public void update() {
        // All layout runs under the line lock, the same lock that addFeature, removeFeature and
        // changeFeature take, so the pending lists do not change during layout.
        synchronized (getlineLock()) {
            if (!featuresLoaded) {
                featuresLoaded = true;
                // Loading happens here rather than in the constructor; each feature goes through
                // addFeature, which attaches its listeners and marks the liner for update.
                Iterator iter = ((FeatureHolder) getSequence()).features();
                while (iter.hasNext()) {
                    addFeature((RichFeature) iter.next());
                }
            }
            // Nothing below runs unless a feature event or the initial load marked this container
            // for update.
            if (needUpdate()) {
                synchronized (getlineLock()) {
                    try {
                        // Text stays unlocked while lines are inserted and removed; the finally
                        // block relocks it and fires the line change even when layout throws.
                        getDocument().unlockText();

                        // remove invalid lines
                        if (lines != null) {
                            // Invalid lines are only dropped from the list, leaving the view as it
                            // is.
                            Iterator<ViewLine> iter = lines.iterator();
                            while (iter.hasNext()) {
                                ViewLine line = iter.next();
                                if (!line.isValid()) {
                                    iter.remove();
                                }
                            }
                        }

                        // True when any feature changed or disappeared since the last layout.
                        boolean changes = !changedFeatures.isEmpty() ||
                                !removedFeatures.isEmpty();
                        // remove changed lines
                        if (lines != null && changes) {
                            // Any line holding a site of a changed or removed feature is taken out
                            // of both the view and lines, so the layout below recreates it; the
                            // break stops at the first matching site because the line is already
                            // gone.
                            Iterator<ViewLine> iter = lines.iterator();
                            while (iter.hasNext()) {
                                LabelLine line =
                                        (LabelLine) iter.next();
                                for (FeatureSite site : line.getSites()) {
                                    RichFeature feature = site.getFeature();
                                    if (changedFeatures.contains(feature) ||
                                            removedFeatures.contains(feature)) {
                                        iter.remove();
                                        ((ViewLine) line.getParentElement()).removeLine(line);
                                        break;
                                    }
                                }
                            }
                        }

                        // remove features
                        if (changes) {
                            // Loop over the removed features
                            for (RichFeature feature : removedFeatures) {
                                // Only features still tracked are processed, so a feature reported
                                // as removed twice is handled once, and one that was never added
                                // is skipped.
                                boolean removed = addedFeatures.remove(feature);
                                if (removed) {
                                    // Remove the type listener
                                    feature.removeChangeListener(typeListener,
                                            RichFeature.TYPETERM);

                                    // Run over the feature listeners
                                    FeatureChangeListener featureChangeListener =
                                            null;
                                    // The per-feature listener is found by the identity of its
                                    // feature, then unhooked and forgotten.
                                    for (FeatureChangeListener listener : featureListeners) {
                                        if (listener.feature == feature) {
                                            featureChangeListener = listener;
                                            break;
                                        }
                                    }
                                    featureChangeListener.removeListeners();
                                    featureListeners.remove(
                                            featureChangeListener);
                                    LOGGER.log(Level.FINE,
                                            "FeatureLiner: {0}: remove feature: {1}",
                                            new Object[]{toString(),
                                                feature.toString()});
                                }
                            }
                            // Both pending lists are emptied only after the lines that used them
                            // have been removed above.
                            changedFeatures.clear();
                            removedFeatures.clear();
                        }

                        // Put all the accepted features on lines
                        Set<RichFeature> features =
                                new TreeSet<RichFeature>(
                                featureComparator());
                        // Accepted features are sorted with featureComparator, by location by
                        // default, because the row-by-row walk below expects ascending starts.
                        for (RichFeature feature : addedFeatures) {
                            if (acceptFeature(feature)) {
                                features.add(feature);
                            }
                        }
                        // With no labelled feature left, every existing label line is removed and
                        // lines becomes empty rather than null.
                        if (features.isEmpty()) {
                            if (lines != null) {
                                for (ViewLine line : lines) {
                                    ((ViewLine) line.getParentElement()).removeLine(line);
                                }
                                lines.clear();
                            }
                        } else {
                            // Get elements from where we start
                            Iterator<ViewLine> orig = null;
                            if (lines != null) {
                                // orig walks the previous lines in order, so a matching line can
                                // be reused when the walk reaches its row.
                                orig = lines.iterator();
                            }
                            List<ViewLine> result = new ArrayList<ViewLine>();

                            // sites of CHUNK
                            List<FeatureSite> chunk = new ArrayList<FeatureSite>();
                            // current feature line
                            ViewLine line = null;
                            // Set once an old line at the current row has been discarded; it
                            // forces the next old line to be rebuilt too, since the sites carried
                            // over from this row may differ.
                            boolean lineReplaced = false;

                            RichFeature feature;
                            Iterator<RichFeature> iter = features.iterator();
                            // Width of line in chars 
                            int WIDTH = getDocumentWidth() - 1;
                            // Sequence start of the line holding the current feature (starting from 1)
                            int first = 0;

                            // Each pass takes the next feature, flushes the chunk to lines if that
                            // feature starts on a later row, then adds the feature's label site to
                            // the chunk; a final pass with a null feature flushes what remains and
                            // finishes.
                            while (true) {
                                // No more features: the sites left on CHUNK are still output
                                if (iter.hasNext()) {
                                    feature = iter.next();
                                } else {
                                    feature = null;
                                }

                                // Output one line with CHUNK if line width is reached
                                boolean outputChunk = feature == null;
                                // Check if feature is on next chunk
                                int firstFeature = first;
                                if (feature != null) {
                                    // Row start of the feature, counted from 1. For example, with
                                    // a document width of 61, WIDTH is 60, and a feature whose
                                    // minimum is 130 gives 1 + 129 / 60 * 60 = 121.
                                    first = 1 + (feature.getLocation().getMin() - 1) /
                                            WIDTH * WIDTH;
                                    // firstFeature is 0 only before the first feature, so the
                                    // first feature never flushes an empty chunk.
                                    if (firstFeature != 0 &&
                                            firstFeature != first) {
                                        outputChunk = true;
                                    }
                                }

                                // Each pass first removes the old lines that start before row
                                // firstFeature and takes the first remaining old line, then emits
                                // one line for that row; it repeats for the following rows while
                                // labels spill past the line end and no feature starts on the next
                                // row.
                                while (outputChunk) {
                                    // Advance line and check line sequence start
                                    line = advanceLine(lines, orig, line,
                                            firstFeature);
                                    ViewLine newLine = null;
                                    boolean reused = false;
                                    if (line != null) {
                                        // Start of the line before the chunk start - shouldn't happen.
                                        int start = line.getSequenceStart();
                                        // An old line at exactly this row is kept only if its
                                        // sites match the chunk in order, position and feature and
                                        // no earlier line was replaced; otherwise it is removed
                                        // and rebuilt.
                                        if (start < firstFeature) {
                                            assert LineUtilities.catchAssert(false);
                                        } else if (start == firstFeature) {
                                            // Replace unmatching sites
                                            List<FeatureSite> sites =
                                                    ((FeatureSiteHolder) line).
                                                    getSites();
                                            if (lineReplaced || !sameSites(
                                                    chunk, sites)) {
                                                ((ViewLine) line.getParentElement()).removeLine(line);
                                            } else {
                                                // Keep the existing line
                                                newLine = line;
                                                reused = true;
                                            }
                                        }
                                    }
                                    if (!reused) {
                                        // Create new line
                                        ViewLine headLine = getDocument().getViewLineRootElement();
                                        // Index of the sequence row that the label line goes
                                        // under; with width 61 and firstFeature 121, idx is 120 /
                                        // 60 = 2, the third child of the root.
                                        int idx = (firstFeature - 1) / (getDocumentWidth() - 1);
                                        // Rows beyond the root's children get no line, and the
                                        // chunk's sites are dropped further down.
                                        if (idx >= headLine.getElementCount()) {
                                            newLine = null;
                                        } else {
                                            headLine = (ViewLine) headLine.getElement(idx);
                                            // Make a new LabelLine
                                            LabelLine labelLine = new LabelLine(headLine,
                                                    this, 2000);
                                            headLine.insertLine(labelLine, false);
                                            labelLine.setSites(chunk);
                                            newLine = labelLine;
                                        }
                                    }
                                    lineReplaced = false;
                                    // Add the new line to the resulting lines
                                    if (newLine != null) {
                                        // When the emitted line sits at the old line's row, the
                                        // old line is used up, so line is cleared and the next
                                        // advance fetches another one; lineReplaced records that a
                                        // new line took its place.
                                        if (line != null && newLine.getSequenceStart() == line.
                                                getSequenceStart()) {
                                            if (line != newLine) {
                                                lineReplaced = true;
                                            }
                                            line = null;
                                        }
                                        result.add(newLine);
                                    }
                                    // Remove all sites on line from CHUNK
                                    if (newLine != null) {
                                        // Sites that end within the line are finished; longer ones
                                        // stay in the chunk for the next row. With start 121 and
                                        // WIDTH 60, lineEnd is 181, so a site at 175 with an
                                        // 8-character label, which ends at 183, is carried over.
                                        int lineEnd = newLine.getSequenceStart() +
                                                WIDTH;
                                        Iterator<FeatureSite> siteIter =
                                                chunk.iterator();
                                        while (siteIter.hasNext()) {
                                            FeatureSite site = siteIter.next();
                                            if (site.getPosition() +
                                                    site.getRepresentation().
                                                    length() <= lineEnd) {
                                                // Remove site
                                                siteIter.remove();
                                            }
                                        }
                                    } else {
                                        // No line available: drop the remaining sites
                                        chunk.clear();
                                    }
                                    // When nothing spills over, this row is finished.
                                    if (chunk.isEmpty()) {
                                        break;
                                    }
                                    // Compare level of selection , map levels for chunk sites
                                    if (!lineReplaced && newLine != null) {
                                        List<FeatureSite> sites = ((LabelLine) newLine).getSites();
                                        for (FeatureSite site : sites) {
                                            int level = site.getLevel();
                                            if (level > 0) {
                                                for (FeatureSite siteConvert : chunk) {
                                                    // compare objects
                                                    if (site.getFeature() == siteConvert.
                                                            getFeature()) {
                                                        // change level
                                                        siteConvert.setLevel(level);
                                                        // change only first site
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Stop when the next feature falls on this line
                                    if (feature != null &&
                                            first <= firstFeature + WIDTH) {
                                        // If the next feature starts within one WIDTH, the
                                        // leftover sites join it on the next outer pass; otherwise
                                        // the leftovers get their own line on the following row.
                                        break;
                                    } else {
                                        firstFeature += WIDTH;
                                    }
                                }

                                // We reached end of sequence. Remove all other lines.
                                if (feature == null) {
                                    // At the end, the current unmatched old line and every old
                                    // line not yet reached are removed from the view.
                                    if (lines != null) {
                                        if (line != null) {
                                            ((ViewLine) line.getParentElement()).removeLine(line);
                                        }
                                        while (orig.hasNext()) {
                                            ViewLine origLine = (ViewLine) orig.next();
                                            
                                            ((ViewLine) origLine.getParentElement()).removeLine(origLine);
                                        }
                                    }
                                    // Remove empty lines
                                    Iterator<ViewLine> iterator = result.iterator();
                                    // Lines that ended up with no elements are taken out of the
                                    // view and out of the result before it becomes lines.
                                    while (iterator.hasNext()) {
                                        ViewLine l = iterator.next();
                                        if (l.getElementCount() == 0) {
                                            ((ViewLine) l.getParentElement()).removeLine(l);
                                            iterator.remove();
                                        }
                                    }
                                    lines = result;
                                    break;
                                }

                                // Now add feature to chunk
                                LabelSite site =
                                        new LabelSite(this, feature);
                                // Don't add sites with empty labels
                                if (!site.getRepresentation().isEmpty()) {
                                    // Only sites with a non-empty label enter the chunk, so
                                    // features without a label take no space.
                                    chunk.add(site);
                                }
                            }
                        }
                    } finally {
                        fireLineChange();
                        getDocument().lockText();
                    }
                }
                // The update flag is cleared only after a layout attempt, so later events set it
                // again.
                markForUpdate(false);
            }
        }
    }

    /**
     * Accepts a feature only when FeatureUtil finds a note called "label" on it; a rejected
     * feature stays tracked but is left off the lines. Subclasses may override this to choose
     * other features.
     */
    protected boolean acceptFeature(RichFeature feature) {
        // Match on label type
        Note note = FeatureUtil.getNote(feature, "label");
        if(note==null) {
            return false;
        }
        return true;
    }

    protected void addFeature(RichFeature feature) {
        synchronized (getlineLock()) {
            // A feature already tracked is ignored, which keeps one type listener and one
            // FeatureChangeListener per feature.
            boolean added = addedFeatures.add(feature);
            if (added) {
                feature.addChangeListener(typeListener, RichFeature.TYPETERM);

                // Create and add change listeners to the feature, the note and its location
                FeatureChangeListener listener = new FeatureChangeListener(
                        feature);
                featureListeners.add(listener);

                LOGGER.log(Level.FINE, "FeatureLiner: {0}: add feature: {1}",
                        new Object[]{toString(), feature.toString()});
                markForUpdate(true);
            }
        }
    }

    protected void removeFeature(RichFeature feature) {
        synchronized (getlineLock()) {
            // Removal is only recorded here; update detaches the listeners and rebuilds the lines.
            removedFeatures.add(feature);
            markForUpdate(true);
        }
    }

    protected void changeFeature(RichFeature feature, ChangeEvent ce,
            boolean type) {
        synchronized (getlineLock()) {
            // A type change (type true) is handled as a removal; any other change only marks the
            // feature's lines for rebuilding.
            if (type) {
                removeFeature(feature);
            } else {
                changedFeatures.add(feature);
            }
            markForUpdate(true);
        }
    }

    protected Comparator<RichFeature> featureComparator() {
        // Order in which features are laid out onto lines.
        return new FeatureComparator.byLocation();
    }

    @Override
    public void preChange(ChangeEvent changeEvent) throws ChangeVetoException {
    }

    @Override
    public void postChange(ChangeEvent changeEvent) {
        // Only feature-set events count: a non-null change with no previous value means a feature
        // was added, the reverse means one was removed, and anything else is logged.
        ChangeType type = changeEvent.getType();
        if (FEATURES_CHANGE_TYPE == type) {
            RichFeature changed = (RichFeature) changeEvent.getChange();
            RichFeature previous = (RichFeature) changeEvent.getPrevious();
            if (changed != null && previous == null) {
                addFeature(changed);
            } else if (changed == null && previous != null) {
                removeFeature(previous);
            } else {
                LOGGER.log(Level.INFO,
                        "Unkwown feature change in switch: " +
                        "Previous={0} Change={1}", new Object[]{previous !=
                            null ? previous.toString() : "null", changed !=
                            null ? changed.toString() : "null"});
            }
        }
    }

    private static List<RichFeature> selectedFeatures(
            SequenceViewerComponent component) {
        // Collects features from the component's selection, from Nodes through their
        // RichFeatureCookie or directly from RichFeature objects; other selected objects are
        // ignored, and a null component or selection gives an empty list.
        List<RichFeature> features = new ArrayList<RichFeature>();
        if (component != null) {
            Object[] sel = component.getSelectedObjects();
            if (sel != null) {
                for (int i = 0; i < sel.length; i++) {
                    if (sel[i] instanceof Node) {
                        RichFeatureCookie cookie = (RichFeatureCookie) ((Node) sel[i]).
                                getLookup().
                                lookup(RichFeatureCookie.class);
                        if (cookie != null) {
                            features.add(cookie.getFeature());
                        }
                    } else if (sel[i] instanceof RichFeature) {
                        RichFeature feature = (RichFeature) sel[i];
                        features.add(feature);
                    }
                }
            }
        }
        return features;
    }

    @Override
    public int editLine(SequenceViewerComponent component, Object command) {
        // Only "delete" is handled: each selected feature is removed from the sequence and the
        // smallest minimum location among them is returned, for example 40 for features at 120 and
        // 40; other commands and an empty selection return 0.
        if ("delete".equals(command)) {
            List<RichFeature> features = selectedFeatures(component);
            int pos = 0;
            for (RichFeature feature : features) {
                try {
                    if (pos == 0) {
                        // A pos of 0 marks that no feature has been seen yet.
                        pos = feature.getLocation().getMin();
                    } else {
                        int min = feature.getLocation().getMin();
                        if (min < pos) {
                            pos = min;
                        }
                    }
                    getSequence().removeFeature(feature);
                } catch (BioException ex) {
                    LOGGER.log(Level.INFO, getSequence().getName(), ex);
                }
            }
            if (pos != 0) {
                return pos;
            }
        }
        return 0;
    }

    @Override
    public boolean canEdit(SequenceViewerComponent component, Object command) {
        // Delete is offered only while at least one feature is selected.
        if ("delete".equals(command)) {
            List<RichFeature> features = selectedFeatures(component);
            if (!features.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listen changes on features: feature type.
     */
    final class FeatureTypeListener implements ChangeListener {

        /**
         * The outer liner, which receives the change notifications.
         */
        private LabelLiner liner;

        private FeatureTypeListener() {
            this.liner = LabelLiner.this;
        }

        public final void preChange(ChangeEvent ce) throws ChangeVetoException {
        }

        /**
         * A type-term change on any tracked feature records that feature as changed through
         * changeFeature.
         */
        public final void postChange(ChangeEvent ce) {

            ChangeEvent event = ce;
            ChangeType type = ce.getType();
            if (RichFeature.TYPETERM == type) {
                LOGGER.info("FeatureLineSwitch: Feature type change");
                RichFeature feature = (RichFeature) event.getSource();
                liner.changeFeature(feature, event, false);
            }
        }
    }

    /**
     * Listen for changes on a single feature: location, notes, annotation
     */
    final class FeatureChangeListener implements ChangeListener {

        /**
         * The feature whose location, annotation and notes this listener watches.
         */
        private RichFeature feature;
        private LabelLiner liner;

        /**
         * Registers on the feature's location, on its annotation and on the term and value of each
         * existing note; removeListeners undoes the same registrations.
         */
        private FeatureChangeListener(RichFeature feature) {
            this.liner = LabelLiner.this;
            this.feature = feature;

            // Add listener to feature
            feature.addChangeListener(this, RichFeature.LOCATION);

            // Add listeners to annotation and annotation notes
            RichAnnotation an = feature.getRichAnnotation();
            an.addChangeListener(this, Annotatable.ANNOTATION);
            Set noteSet = feature.getNoteSet();
            Iterator notesIter = noteSet.iterator();
            while (notesIter.hasNext()) {
                Note note = (Note) notesIter.next();
                addNoteListener(note);
            }
        }

        /**
         * Iterates the notes present now, so notes added later are reached through the annotation
         * events handled in postChange.
         */
        public final void removeListeners() {
            // Remove listeners from the feature and from location
            feature.removeChangeListener(this, RichFeature.LOCATION);

            // Remove listeners to annotation and annotation notes
            RichAnnotation an = feature.getRichAnnotation();
            an.removeChangeListener(this, Annotatable.ANNOTATION);
            Set noteSet = feature.getNoteSet();
            Iterator notesIter = noteSet.iterator();
            while (notesIter.hasNext()) {
                Note note = (Note) notesIter.next();
                removeNoteListener(note);
            }
        }

        private void addNoteListener(Note note) {
            note.addChangeListener(this, Note.TERM);
            note.addChangeListener(this, Note.VALUE);
        }

        private void removeNoteListener(Note note) {
            note.removeChangeListener(this, Note.TERM);
            note.removeChangeListener(this, Note.VALUE);
        }

        public final void preChange(ChangeEvent ce) throws ChangeVetoException {
        }

        public final void postChange(ChangeEvent ce) {

            ChangeEvent event = ce;
            ChangeType type = ce.getType();

            // Notes added to or removed from the annotation gain or lose the term and value
            // listeners, which keeps the watched notes in step with the feature.
            if (Annotatable.ANNOTATION == type) {
                LOGGER.log(Level.FINE,
                        "LabelLiner: Feature annotation change: {0}",
                        event.getChange() == null ? "null" : event.getChange().
                        toString());
                Note newNote = (Note) event.getChange();
                Note oldNote = (Note) event.getPrevious();
                // A new note added
                if (newNote != null && oldNote == null) {
                    addNoteListener(newNote);
                    // A note removed
                } else if (newNote == null && oldNote != null) {
                    removeNoteListener(oldNote);
                }
            } else if (Note.TERM == type) {
                LOGGER.fine("LabelLiner: Note term change");
            } else if (Note.VALUE == type) {
                LOGGER.fine("LabelLiner: Note value change");
            }

            // Every event that reaches here, whatever its type, marks the feature as changed.
            liner.changeFeature(feature, event, false);
        }
    }

    /**
     * The lists match only if they have the same size and, index by index, equal positions and the
     * same feature object, so order matters.
     */
    private static boolean sameSites(List<FeatureSite> f1, List<FeatureSite> f2) {
        if (f1.size() != f2.size()) {
            return false;
        }
        for (int i = 0; i < f1.size(); i++) {
            FeatureSite s1 = f1.get(i);
            FeatureSite s2 = f2.get(i);
            if (s1.getPosition() != s2.getPosition() ||
                    s1.getFeature() != s2.getFeature() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves through the previous lines to the row that begins at start: the held line is removed
     * if it begins before start, and when no line is held, orig is read on, removing lines before
     * start, until one at or after start is found.
     */
    private static ViewLine advanceLine(List<ViewLine> newLines,
            Iterator<ViewLine> orig, ViewLine line, int start) {
        // Remove the first line if it is before the start feaure site
        if (line != null) {
            int lineStart = line.getSequenceStart();
            if (lineStart < start) {
                ((ViewLine) line.getParentElement()).removeLine(line);
                line = null;
            }
        }
        // Get the first line whose lineStart >= start
        if (newLines != null && line == null) {
            while (orig.hasNext()) {
                line = orig.next();
                int lineStart = line.getSequenceStart();
                if (lineStart < start) {
                    ((ViewLine) line.getParentElement()).removeLine(line);
                } else {
                    break;
                }
            }
        }
        return line;
    }

    @Override
    public List<FeatureBinding> getFeatureSiteBinding(FeatureSite site) {
        // Finds the text spans where a site's label is drawn, including the parts that wrap onto
        // following label lines.
        List<FeatureBinding> bindings = new ArrayList<FeatureBinding>();
        if (lines == null) {
            return bindings;
        }
        int seqPos = site.getPosition();
        boolean stop = false;
        for (ViewLine line : lines) {
            // Position is contained in this line
            if (stop || line.getSequenceStart() + getDocumentWidth() - 1 > seqPos) {
                stop = false;
                boolean featureLine = false;
                for (FeatureSite fs : ((FeatureSiteHolder) line).getSites()) {
                    if (site.getFeature() == fs.getFeature()) {
                        featureLine = true;
                        break;
                    }
                }
                // Binding is found
                if (featureLine) {
                    boolean bindingAdded = false;
                    // Look for the site among the line's elements
                    for (int i = 0; i < line.getElementCount(); i++) {
                        ViewLine element = (ViewLine) line.getElement(i);
                        for (FeatureSite elSite : ((FeatureSiteHolder) element).getSites()) {
                            // compare features
                            if (site.getFeature() != elSite.getFeature()) {
                                continue;
                            }
                            // padding is negative when the site starts before this element, and
                            // the span is then clipped to the element start and shortened by the
                            // same amount. With element start 121, start offset 500, a site at 118
                            // and an 8-character label, padding is -3, start 500 and end 505.
                            int padding = site.getPosition() - element.getSequenceStart();
                            int start = element.getStartOffset() +
                                    (padding < 0 ? 0 : padding);
                            int end = start + site.getRepresentation().length() +
                                    (padding > 0 ? 0 : padding);
                            // End of line
                            if (end >= element.getEndOffset()) {
                                // A span that reaches the element end is clipped there and stop is
                                // set, so the next line is searched for the rest of the label.
                                end = element.getEndOffset();
                                stop = true;
                            }
                            if (end > start) {
                                FeatureBinding binding = new FeatureBinding(
                                        site.getFeature());
                                binding.setStartOffset(start);
                                binding.setEndOffset(end);
                                bindings.add(binding);
                            }
                            bindingAdded = true;
                            break;
                        }
                        if (bindingAdded == true) {
                            break;
                        }
                    }
                    // When the line holds the feature but no element has its site, the following
                    // line is searched too.
                    if (bindingAdded == false) {
                        stop = true;
                    }
                }
                // Stop processing since the following lines start further
                if (!stop) {
                    // With no wrap to follow, the search ends at the first line examined.
                    return bindings;
                }
            }
        }
        return bindings;
    }

    /**
     * With a null feature every site on the lines is returned; otherwise only sites whose feature
     * has the same type as the given one. A site already collected, compared with equals, is not
     * added twice.
     */
    public List<FeatureSite> getAllFeatureSiteForFeatureType(RichFeature feature) {
        List<FeatureSite> allFeatures = new ArrayList<FeatureSite>();
        if (lines == null) {
            return allFeatures;
        }
        for (ViewLine line : lines) {
            for (FeatureSite site : ((FeatureSiteHolder) line).getSites()) {
                RichFeature fs = site.getFeature();
                if (feature == null) {
                    if (!allFeatures.contains(site)) {
                        allFeatures.add(site);
                    }
                    continue;
                }
                if (feature.getType().equals(fs.getType()) &&
                        !allFeatures.contains(site)) {
                    allFeatures.add(site);
                    continue;
                }
            }
        }
        return allFeatures;
    }

    /**
     * Returns, in line order and each once, the sites whose feature is the given object itself.
     */
    public List<FeatureSite> getAllFeatureSite(RichFeature feature) {
        List<FeatureSite> allFeatures = new ArrayList<FeatureSite>();
        if (lines == null) {
            return allFeatures;
        }
        for (ViewLine line : lines) {
            for (FeatureSite site : ((FeatureSiteHolder) line).getSites()) {
                if (site.getFeature() == feature &&
                        !allFeatures.contains(site)) {
                    allFeatures.add(site);
                }
            }
        }
        return allFeatures;
    }
}
