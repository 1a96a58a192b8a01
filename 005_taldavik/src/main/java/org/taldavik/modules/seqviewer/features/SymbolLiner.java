/*
 * Keeps a lane of symbol lines under the rows of a sequence viewer document, with one line for
 * each row that has sites, each holding the SymbolSites of the sequence's features that fall in
 * that row. The change listeners only update the known, changed and removed feature collections
 * and their own registrations, then call markForUpdate(true). update() later does the real work
 * under the line lock: it deletes lines of changed or removed features, sorts the known features
 * by location, and reuses or creates one line per row, while sites that overrun a row spill into
 * the following rows. The resulting lines list is read by the binding and site queries, and
 * editLine deletes selected features from the sequence.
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

import javax.swing.SwingUtilities;

import org.biojava.bio.Annotatable;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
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
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.FeatureComparator;
import org.taldavik.modules.seqcore.sequences.features.RestrictionSiteFeatureFilter;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.BasicLineContainer;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.taldavik.modules.seqviewer.sequences.FeatureSite;
import org.taldavik.modules.seqviewer.sequences.FeatureSiteHolder;
import org.taldavik.modules.seqviewer.sequences.SymbolSite;
import org.openide.nodes.Node;

/**
 * Lane that shows the symbol sites of the sequence's features.
 */
public class SymbolLiner extends BasicLineContainer implements ChangeListener, LineEditable, FeatureSiteBindingProvider {

    private static final Logger LOGGER = Logger.getLogger(SymbolLiner.class.getName());
    public static final String FEATURE_ID = "org.taldavik.modules.seqviewer.features.SymbolLiner";
    /**
     * Only the sequence's feature add and remove events are subscribed to, so other sequence
     * changes never reach postChange.
     */
    private static final ChangeType FEATURES_CHANGE = FeatureHolder.FEATURES;
    /**
     * Accepted features that get lines. addFeature fills it, update empties it only of removed
     * features, and invalidate sets it to null.
     */
    private Set<RichFeature> knownFeatures = new IdentityHashSet<RichFeature>();
    /**
     * Features whose type, location, annotation or notes changed since the last update; their
     * lines are discarded and rebuilt, but they stay in knownFeatures.
     */
    private List<RichFeature> changedFeatures = new ArrayList<RichFeature>();
    /**
     * Features reported removed since the last update. Entries may repeat; only the first
     * occurrence still finds the feature in knownFeatures during update.
     */
    private List<RichFeature> removedFeatures = new ArrayList<RichFeature>();
    /**
     * Created on first use by acceptFeature; features it accepts are kept off this lane.
     */
    private FeatureFilter featureFilter;
    /**
     * Set on the first update so the sequence's existing features are loaded only once; later
     * additions arrive through postChange.
     */
    private boolean featuresLoaded;
    /**
     * One instance is shared by every known feature for type-term changes.
     */
    private final TypeChangeListener typeListener;
    /**
     * One FeatureListener per known feature, found again by its feature reference when that
     * feature is removed.
     */
    private final Set<FeatureListener> featureListeners;
    /**
     * Lines currently built by this liner, in row order; null until the first rebuild that has
     * known features, and read by the query methods.
     */
    private List<ViewLine> lines;

    /**
     * Subscribes to feature additions and removals on the sequence; existing features are not read
     * here but on the first update.
     */
    public SymbolLiner(ViewerDocument document) {
        super(document);
        getSequence().addChangeListener(this, FEATURES_CHANGE);
        typeListener = new TypeChangeListener();
        featureListeners = new HashSet<FeatureListener>();
    }

    /**
     * Undoes this liner's registrations: the sequence subscription, the type listener on every
     * feature of the sequence (accepted or not) and each FeatureListener, then drops the
     * known-feature set.
     */
    @Override
    public void invalidate() {
        RichSequence sequence = getSequence();
        if( sequence != null ) {
            sequence.removeChangeListener(this, FEATURES_CHANGE);
            for (Feature f : (Set<Feature>) sequence.getFeatureSet()) {
                ((RichFeature)f).removeChangeListener(typeListener, RichFeature.TYPETERM);
            }
            for (FeatureListener fListener : featureListeners) {
                fListener.detach();
            }
        }
        knownFeatures = null;
    }

    /**
     * Rebuilds the lane when it is marked for update. The steps run in a fixed order: load
     * features once, prune invalid lines, delete lines touching changed or removed features,
     * forget removed features, then walk the location-sorted known features row by row, reusing an
     * old line whose sites match exactly and otherwise creating a new one.
     */
    @Override
    public void update() {
        synchronized (getlineLock()) {
            //load the sequence's features on the first update
            if (!featuresLoaded) {
                // Each accepted feature added here calls markForUpdate(true), so the needUpdate
                // check below runs in this same call.
                featuresLoaded = true;
                SymbolLiner feature = this;
                Iterator fi = ((FeatureHolder) getSequence()).features();
                while (fi.hasNext()) {
                    feature.addFeature((RichFeature) fi.next());
                }
            }
            if (needUpdate()) {//indicates that the lane needs redrawing
                SymbolLiner feature = this;
                // Same monitor as the outer block; Java monitors are reentrant, so this does not
                // block.
                synchronized (getlineLock()) {
                    try {
                        // Line insertions and removals below change the document, so text is
                        // unlocked first; lockText in the finally block relocks it even if the
                        // rebuild throws.
                        feature.getDocument().unlockText();
                        // Lines the document has already invalidated are dropped from the list
                        // before any later step touches them.
                        if (feature.lines != null) {
                            //remove invalid lines
                            for (Iterator<ViewLine> it = feature.lines.iterator(); it.hasNext();) {
                                ViewLine line = it.next();
                                if (!line.isValid()) {
                                    it.remove();
                                }
                            }
                        }
                        boolean changed = ! (changedFeatures.isEmpty() && removedFeatures.isEmpty());
                        // A line is deleted when any of its sites belongs to a changed or removed
                        // feature; the break leaves the site loop after the first match because
                        // the iterator entry is already gone.
                        if (feature.lines != null && changed) {
                            //remove changed ones
                            //if there are features to remove invalidate their lines
                            SymbolLine line = null;
                            for (Iterator<ViewLine> it = feature.lines.iterator(); it.hasNext();) {
                                line = (SymbolLine) it.next();
                                for (FeatureSite fs : line.getSites()) {
                                    RichFeature f = fs.getFeature();
                                    if (feature.changedFeatures.contains(f)) {
                                        it.remove();
                                        //parent line must be ViewLine since we know
                                        // the local implementation
                                        ViewLine parentLine = (ViewLine) line.getParentElement();
                                        parentLine.removeLine(line);
                                        break;
                                    } else if (feature.removedFeatures.contains(f)) {
                                        it.remove();
                                        //parent line must be ViewLine since we know
                                        // the local implementation
                                        ViewLine parentLine = (ViewLine) line.getParentElement();
                                        parentLine.removeLine(line);
                                        break;
                                    }
                                }
                            }
                        }
                        if (changed) {
                            // Only features still found in knownFeatures are unregistered, so a
                            // repeated removal entry is skipped the second time.
                            for (RichFeature f : feature.removedFeatures) {
                                boolean remove = feature.knownFeatures.remove(f);
                                if (remove) {
                                    f.removeChangeListener(feature.typeListener, RichFeature.TYPETERM);
                                    FeatureListener sListener = null;
                                    // The listener is matched by feature reference, the same
                                    // object addFeature created it for.
                                    for (FeatureListener sl : feature.featureListeners) {
                                        if (sl.feature == f) {
                                            sListener = sl;
                                            break;
                                        }
                                    }
                                    sListener.detach();
                                    feature.featureListeners.remove(sListener);
                                    LOGGER.log(Level.FINE, "FeatureLiner: {0}: remove feature: {1}",
                                            new Object[]{feature.toString(), f.toString()});
                                }
                            }
                            // Both queues are emptied here; changed features remain in
                            // knownFeatures and get new lines in the walk below like any other.
                            feature.changedFeatures.clear();
                            feature.removedFeatures.clear();
                        }
                        // Ordered by featureComparator, location by default; if the comparator
                        // reports two features as equal, the TreeSet keeps only one of them.
                        Set sortedFeatures = new TreeSet(feature.featureComparator());
                        sortedFeatures.addAll(feature.knownFeatures);
                        // With no known features every line is removed, and lines is left empty,
                        // or null if it was never built.
                        if (sortedFeatures.isEmpty()) {
                            if (feature.lines != null) {
                                for (ViewLine line : feature.lines) {
                                    ViewLine parentLine = (ViewLine) line.getParentElement();
                                    parentLine.removeLine(line);
                                }
                                feature.lines.clear();
                            }
                        } else {
                            // it walks the old lines in row order alongside the new rows; it stays
                            // null when no lines existed before, and each use of it is guarded by
                            // a lines null check.
                            Iterator<ViewLine> it = null;
                            if (feature.lines != null) {
                                it = feature.lines.iterator();
                            }
                            List<ViewLine> newLines = new ArrayList<ViewLine>();
                            ViewLine newLine = null;
                            List<FeatureSite> sites = new ArrayList<FeatureSite>();
                            SymbolSite fs;
                            Iterator<RichFeature> feats = sortedFeatures.iterator();
                            // positionNext is the row start of the current feature and
                            // positionPrev that of the previous one, with 0 meaning no row yet.
                            // sites holds the pending sites of the row being built plus spill-over
                            // from earlier rows. duplicate is 1 right after a fresh line replaced
                            // an old one at the same start.
                            int positionNext = 0;
                            int duplicate = 0;
                            // Each row covers domainSize positions, one less than the document
                            // width, and rows start at 1, 1 + domainSize, 1 + 2 * domainSize and
                            // so on.
                            int domainSize = feature.getDocumentWidth() - 1;
                            while (true) {
                                RichFeature f = null;
                                if (feats.hasNext()) {
                                    f = feats.next();
                                }
                                boolean buildLine = f == null;
                                int positionPrev = positionNext;
                                if (f != null) {
                                    // Rounds the feature's first position down to its row start:
                                    // with domainSize 60, a feature starting at 75 gives 60 * (74
                                    // / 60) + 1 = 61, and one starting at 60 gives 1.
                                    positionNext = domainSize * ((f.getLocation().getMin() - 1) / domainSize) + 1;
                                    // A row is built only when the next feature lands in a
                                    // different row, or when features run out (f == null), so all
                                    // sites of one row are collected first.
                                    if (positionPrev != 0 && positionPrev != positionNext) {
                                        buildLine = true;
                                    }
                                }
                                //loop that builds lines until all possible sites for
                                // a single line have been generated
                                while (buildLine) {
                                    //remove old lines before this position
                                    newLine = skipLinesBefore(feature.lines, it, newLine, positionPrev);
                                    // skipLinesBefore has removed old lines that start before
                                    // positionPrev and left newLine at the next old line, if any,
                                    // as the reuse candidate.
                                    ViewLine tmpNewLine = null;
                                    boolean reuse = false;
                                    if (newLine != null) {
                                        int start = newLine.getSequenceStart();
                                        // An old line starting later is kept for a later row, one
                                        // starting exactly here is reused or replaced, and one
                                        // starting earlier only trips the assertion helper.
                                        if (start < positionPrev) {
                                            assert LineUtilities.catchAssert(false);
                                        } else if (start == positionPrev) {
                                            //check if line in iterator (old) is current line
                                            List<FeatureSite> oldSites = ((FeatureSiteHolder) newLine).getSites();
                                            // Reuse needs identical site lists (see sameSites) and
                                            // requires that the previous row did not just replace
                                            // its old line.
                                            if (duplicate == 0 && sameSites(sites, oldSites)) {
                                                //reuse it
                                                tmpNewLine = newLine;
                                                reuse = true;
                                            } else {
                                                //remove old line
                                                ViewLine parentLine = (ViewLine) newLine.getParentElement();
                                                // The mismatching old line leaves the view; newLine
                                                // still refers to it so the start comparison below
                                                // marks this row as replaced.
                                                parentLine.removeLine(newLine);
                                            }
                                        }
                                    }
                                    if (!reuse) {
                                        //create new lane
                                        ViewLine root = feature.getDocument().getViewLineRootElement();
                                        // Row index of positionPrev among the root's children:
                                        // with width 61, positionPrev 121 gives 120 / 60 = 2. A
                                        // row beyond the root's element count gets no line, and
                                        // its pending sites are discarded below.
                                        int index = (positionPrev - 1) / (feature.getDocumentWidth() - 1);
                                        if (index < root.getElementCount()) {
                                            ViewLine parentLine = (ViewLine) root.getElement(index);
                                            SymbolLine tmpLine = new SymbolLine(parentLine, feature, -2000);
                                            parentLine.insertLine(tmpLine, false);
                                            tmpNewLine = tmpLine;
                                            //set sites on it
                                            tmpLine.setSites(sites);
                                        }
                                    }
                                    // duplicate describes only the row just handled, so it is
                                    // recomputed on each pass.
                                    duplicate = 0;
                                    // When the line handled here sits at the candidate's start,
                                    // the candidate is used up (newLine = null) so the next
                                    // skipLinesBefore call advances the iterator; if a fresh line
                                    // took its place, duplicate becomes 1.
                                    if (tmpNewLine != null) {
                                        //the old line at the same position was replaced
                                        if (newLine != null && tmpNewLine.getSequenceStart() == newLine.getSequenceStart()) {
                                            if (tmpNewLine != newLine) {
                                                duplicate = 1;
                                            }
                                            newLine = null;
                                        }
                                        // Reused and new lines both go into newLines, which
                                        // replaces lines when the walk ends.
                                        newLines.add(tmpNewLine);
                                    }
                                    //reset sites
                                    if (tmpNewLine != null) {
                                        //drop sites that end within this line
                                        int rEnd = tmpNewLine.getSequenceStart() + domainSize;
                                        // Sites ending at or before rEnd stay only on this line;
                                        // longer ones remain pending and spill into the next row.
                                        // With start 61 and domainSize 60, rEnd is 121: a site at
                                        // 100 of length 21 ends at 121 and is dropped, while one
                                        // of length 22 carries on.
                                        for (Iterator<FeatureSite> it2 = sites.iterator(); it2.hasNext();) {
                                            FeatureSite site = it2.next();
                                            if ((site.getPosition() + site.getRepresentation().length()) <= rEnd) {
                                                it2.remove();
                                            }
                                        }
                                    } else {
                                        //discard
                                        sites.clear();
                                    }
                                    // With nothing spilling over, this row is finished and the
                                    // outer loop fetches the next feature.
                                    if (sites.isEmpty()) {
                                        break;
                                    }
                                    // Levels from the line just placed are copied to the pending
                                    // spill-over sites of the same feature, so a spilling site
                                    // continues on the next row with the level it had on this one.
                                    if (duplicate == 0 && tmpNewLine != null) {
                                        List<FeatureSite> newSites = ((SymbolLine) tmpNewLine).getSites();
                                        for (Iterator<FeatureSite> it2 = newSites.iterator(); it2.hasNext();) {
                                            FeatureSite nSite = it2.next(); 
                                            if (nSite.getLevel() > 0) {
                                                //carry the level over to the pending site of the same feature
                                                for(FeatureSite site : sites) {
                                                    if (nSite.getFeature() == site.getFeature()) {
                                                        site.setLevel(nSite.getLevel());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // If the next feature's row starts no later than the following
                                    // row, the outer loop resumes and adds its site to the
                                    // spill-over; otherwise the spill-over alone gets a line for
                                    // the following row. With positionPrev 61 and domainSize 60,
                                    // positionNext 121 stops here, while 181 builds row 121 first.
                                    if (f != null && positionNext <= positionPrev + domainSize) {
                                        break;
                                    }
                                    positionPrev += domainSize;
                                }
                                // After the last feature: old lines beyond the final row are
                                // removed, new lines without child elements are dropped, and
                                // newLines becomes the liner's lines.
                                if (f == null) {
                                    //remove all lines that are still in the iterator because
                                    // they're after last site
                                    if (feature.lines != null) {
                                        while (it.hasNext()) {
                                            ViewLine line = it.next();
                                            ViewLine parentLine = (ViewLine) line.getParentElement();
                                            parentLine.removeLine(line);
                                        }
                                    }
                                    //remove empty new lines
                                    for (Iterator<ViewLine> it2 = newLines.iterator(); it2.hasNext();) {
                                        ViewLine line = it2.next();
                                        // Lines left with no child elements are removed from the
                                        // view and from the new list.
                                        if (line.getElementCount() == 0) {
                                            ViewLine parentLine = (ViewLine) line.getParentElement();
                                            parentLine.removeLine(line);
                                            it2.remove();
                                        }
                                    }
                                    feature.lines = newLines;
                                    break;
                                }
                                // The site is created only after any row change has been handled,
                                // so it joins the pending sites of its own row; a site with an
                                // empty representation is skipped entirely.
                                fs = new SymbolSite(feature, f);
                                String repr = fs.getRepresentation();
                                if (!repr.isEmpty()) {
                                    sites.add(fs);
                                }
                            }
                        }
                    } finally {
                        // Listeners hear about a line change and text is relocked even when the
                        // rebuild fails partway.
                        feature.fireLineChange();
                        feature.getDocument().lockText();
                    }
                }
                // Cleared only after a completed pass; if the block above throws, the update mark
                // stays set.
                markForUpdate(false);
            }
        }
    }

    /**
     * tests if a feature should be drawn in this liner
     */
    protected boolean acceptFeature(final RichFeature feature) {
        // Restriction sites (whatever RestrictionSiteFeatureFilter accepts) and features of type
        // CDS are kept off this lane, and everything else is accepted. Add, remove and change all
        // apply this test to the feature as it is at that moment.
        synchronized (getlineLock()) {
            if (featureFilter == null) {
                featureFilter = new RestrictionSiteFeatureFilter();
            }
            if (featureFilter.accept(feature)) {
                return false;
            }
            String type = feature.getType();
            //don't show CDSes
            if (type.equals("CDS")) {
                return false;
            }
            return true;
        }
    }

    /**
     * adds a new feature to be drawn in the liner
     */
    protected void addFeature(final RichFeature feature) {
        // The set's add result tells whether the feature is new; only then are the type listener
        // and a FeatureListener attached and the lane marked for update, so adding the same
        // feature twice does nothing.
        synchronized (getlineLock()) {

            if (!acceptFeature(feature)) {
                return;
            }
            boolean addFeature = knownFeatures.add(feature);
            if (addFeature) {
                feature.addChangeListener(typeListener, RichFeature.TYPETERM);
                FeatureListener fl = new FeatureListener(feature);
                featureListeners.add(fl);
                LOGGER.log(Level.FINE, "FeatureLiner: {0}: add feature: {1}",
                        new Object[]{SymbolLiner.this.toString(), feature.toString()});
                markForUpdate(true);
            }
        }
    }

    /**
     * marks a feature to be deleted from the liner
     */
    protected void removeFeature(final RichFeature feature) {
        // Removal is deferred: the feature is only queued, and update later deletes its lines,
        // forgets it and detaches its listeners.
        synchronized (getlineLock()) {

            if (!acceptFeature(feature)) {
                return;
            }
            this.removedFeatures.add(feature);
            markForUpdate(true);
        }
    }

    /**
     * marks a feature as changed so its lines get rebuilt, or as removed
     */
    protected void changeFeature(final RichFeature feature,
            final ChangeEvent changeEvent, boolean remove) {
        // Called by both listener classes; with remove false the feature is queued as changed so
        // that update rebuilds its lines.
        synchronized (getlineLock()) {
            if (!acceptFeature(feature)) {
                return;
            }
            if (remove) {
                removeFeature(feature);
            } else {
                this.changedFeatures.add(feature);
            }
            markForUpdate(true);
        }
    }

    /**
     * returns the comparator to be used in building the list of ordered
     * (sorted) features
     */
    protected Comparator<RichFeature> featureComparator() {
        // update groups features into rows in the order this comparator gives, closing a row
        // whenever the row start changes.
        return new FeatureComparator.byLocation();
    }

    @Override
    public void preChange(ChangeEvent event) throws ChangeVetoException {
    }

    @Override
    public void postChange(ChangeEvent event) {
        // Only FEATURES events are handled: a change with no previous value is an added feature, a
        // previous value with no change is a removal, and any other combination is only logged.
        ChangeType type = event.getType();
        if (FEATURES_CHANGE == type) {
            final RichFeature newFeature = (RichFeature) event.getChange();
            final RichFeature oldFeature = (RichFeature) event.getPrevious();
            if (newFeature != null && oldFeature == null) {
                addFeature(newFeature);
            } else if (newFeature == null && oldFeature != null) {
                removeFeature(oldFeature);
            } else {
                LOGGER.log(Level.INFO, "Unkwown feature change in switch: Previous={0} Change={1}",
                        new Object[]{
                            oldFeature != null ? oldFeature.toString() : "null",
                            newFeature != null ? newFeature.toString() : "null"
                        });
            }
        }
    }

    /**
     * Collects features from the viewer's current selection, either nodes whose lookup holds a
     * RichFeatureCookie or RichFeature objects themselves; returns an empty list for a null
     * context or an empty selection.
     */
    private List<RichFeature> getSelectedFeatures(SequenceViewerComponent context) {
        Set featureSet = getSequence().getFeatureSet();
        List<RichFeature> features = new ArrayList<RichFeature>();
        if (context != null) {
            Object[] objs = context.getSelectedObjects();
            if (objs != null) {
                for (int i = 0; i < objs.length; i++) {
                    Object object = objs[i];
                    RichFeature feature = null;
                    if (object instanceof Node) {
                        RichFeatureCookie cookie = ((Node) object).getLookup().lookup(RichFeatureCookie.class);
                        if (cookie != null) {
                            feature = cookie.getFeature();
                        }
                    } else if (object instanceof RichFeature) {
                        feature = (RichFeature) object;
                    }
                    if (feature != null) {
                        // Off the event dispatch thread a feature is kept only if the sequence's
                        // feature set contains it; on that thread no such check is made.
                        if (!SwingUtilities.isEventDispatchThread()) {
                            if (featureSet.contains(feature)) {
                                features.add(feature);
                            }
                        } else {
                            features.add(feature);
                        }
                    }
                }
            }
        }
        return features;
    }

    /**
     * For data "delete", removes every selected feature from the sequence and returns the smallest
     * location minimum among them, or 0 when there are none. Each minimum is read before its
     * removal, so a removal that fails is logged under the sequence name and still counts.
     */
    @Override
    public int editLine(SequenceViewerComponent context, Object data) {
        if ("delete".equals(data)) {
            List<RichFeature> features = getSelectedFeatures(context);
            int line = 0;
            for (RichFeature feature : features) {
                try {
                    // 0 serves as no minimum yet; features starting at 40 and 12 give 12.
                    if (line == 0) {
                        line = feature.getLocation().getMin();
                    } else {
                        int tLine = feature.getLocation().getMin();
                        if (tLine < line) {
                            line = tLine;
                        }
                    }
                    getSequence().removeFeature(feature);
                } catch (BioException ex) {
                    LOGGER.log(Level.INFO, getSequence().getName(), ex);
                }
            }
            if (line != 0) {
                return line;
            }
        }
        return 0;
    }

    @Override
    public boolean canEdit(SequenceViewerComponent context, Object data) {
        // Delete is offered only while at least one selected feature is found; any other data
        // value is refused.
        if ("delete".equals(data)) {
            List<RichFeature> features = getSelectedFeatures(context);
            if (!features.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards type-term changes of a known feature to changeFeature as a change, not a removal.
     * It is registered in addFeature and removed in update or invalidate.
     */
    final class TypeChangeListener implements ChangeListener {

        private SymbolLiner liner;

        private TypeChangeListener() {
            liner = SymbolLiner.this;
        }

        @Override
        public final void preChange(ChangeEvent event) throws ChangeVetoException {
        }

        @Override
        public final void postChange(ChangeEvent event) {
            final ChangeEvent ce = event;
            ChangeType type = event.getType();
            if (RichFeature.TYPETERM == type) {
                LOGGER.info("FeatureLineSwitch: Feature type change");
                RichFeature feature = (RichFeature) ce.getSource();
                liner.changeFeature(feature, ce, false);
            }
        }
    }

    /**
     * Watches one feature's location, its annotation, and the term and value of each of its notes;
     * every event it receives ends in changeFeature, so update rebuilds the feature's lines.
     */
    final class FeatureListener implements ChangeListener {

        private RichFeature feature;
        private SymbolLiner liner;

        /**
         * The constructor attaches all registrations, so creating the listener subscribes it;
         * detach undoes them, as update does for removed features.
         */
        private FeatureListener(RichFeature feature) {
            liner = SymbolLiner.this;
            this.feature = feature;
            //register listener
            feature.addChangeListener(this, RichFeature.LOCATION);
            RichAnnotation ra = feature.getRichAnnotation();
            ra.addChangeListener(this, Annotatable.ANNOTATION);
            // Notes present now are watched from here; notes added or removed later are handled in
            // postChange through annotation events.
            Set noteSet = feature.getNoteSet();
            for (Iterator it = noteSet.iterator(); it.hasNext();) {
                Note note = (Note) it.next();
                listenToNote(note);
            }
        }

        /**
         * Removes the same registrations, walking the feature's notes as they are at detach time.
         */
        public final void detach() {
            feature.removeChangeListener(this, RichFeature.LOCATION);
            RichAnnotation ra = feature.getRichAnnotation();
            ra.removeChangeListener(this, Annotatable.ANNOTATION);
            for (Iterator it = feature.getNoteSet().iterator(); it.hasNext();) {
                Note note = (Note) it.next();
                unlistenFromNote(note);
            }
        }

        private void listenToNote(Note note) {
            note.addChangeListener(FeatureListener.this, Note.TERM);
            note.addChangeListener(FeatureListener.this, Note.VALUE);
        }

        private void unlistenFromNote(Note note) {
            note.removeChangeListener(FeatureListener.this, Note.TERM);
            note.removeChangeListener(FeatureListener.this, Note.VALUE);
        }

        @Override
        public final void preChange(ChangeEvent event) throws ChangeVetoException {
        }

        @Override
        public final void postChange(ChangeEvent event) {
            final ChangeEvent ce = event;
            ChangeType type = event.getType();
            // A note added to the annotation starts being watched and a removed one stops being
            // watched; other annotation changes just fall through to changeFeature.
            if (Annotatable.ANNOTATION == type) {
                LOGGER.log(Level.FINE, "FeatureLiner: Feature annotation change: {0}", ce.getChange() == null ? "null" : ce.getChange().toString());
                //check if the change was an addition
                final Note addition = (Note) ce.getChange();
                final Note removal = (Note) ce.getPrevious();
                if (addition != null && removal == null) {
                    //note added so listen for info changes
                    listenToNote(addition);
                } else if (addition == null && removal != null) {
                    // note was removed so stop listeing
                    unlistenFromNote(removal);
                }
            } else if (Note.TERM == type) {
                LOGGER.fine("FeatureLiner: Note term change");
            } else if (Note.VALUE == type) {
                LOGGER.fine("FeatureLiner: Note value change");
            }
            // Every event, including location, term and value changes, marks the feature as
            // changed.
            liner.changeFeature(feature, ce, false);
        }
    }

    /**
     * Two lists match only with equal size and, index by index, equal positions and the same
     * feature object; the same sites in another order count as different.
     */
    private static boolean sameSites(List<FeatureSite> newSites, List<FeatureSite> oldSites) {
        //only positions and features are compared
        if (newSites.size() != oldSites.size()) {
            return false;
        }
        for (int i = 0; i < newSites.size(); i++) {
            FeatureSite newSite = newSites.get(i);
            FeatureSite oldSite = oldSites.get(i);
            if (newSite.getPosition() != oldSite.getPosition() ||
                    newSite.getFeature() != oldSite.getFeature()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances the old-line iterator past lines starting before positionPrev, removing each from
     * its parent, and returns the first line reached at or after that position. A cached line that
     * already starts at or after positionPrev is returned without advancing.
     */
    private static ViewLine skipLinesBefore(List<ViewLine> lines, Iterator<ViewLine> it, ViewLine nLine, int positionPrev) {
        //remove cached line if it refers to an index before this one
        if (nLine != null) {
            if (nLine.getSequenceStart() < positionPrev) {
                ViewLine parentLine = (ViewLine) nLine.getParentElement();
                parentLine.removeLine(nLine);
                nLine = null;//force new
            }
        }
        //if lines is null we're going to leave line as null 
        // so we'll create one eventually
        if (lines != null && nLine == null) {
            //remove existing lines before this position
            while (it.hasNext()) {
                nLine = it.next();
                int start = nLine.getSequenceStart();
                // Old rows earlier than the current one received no new sites, so they are removed
                // rather than reused.
                if (start < positionPrev) {
                    //remove line
                    ViewLine parentLine = (ViewLine) nLine.getParentElement();
                    parentLine.removeLine(nLine);
                } else {
                    break;
                }
            }
        }
        return nLine;
    }

    //FeatureSiteBindingProvider implementation
    @Override
    public List<FeatureBinding> getFeatureSiteBinding(FeatureSite site) {
        // Finds where a site's feature is drawn, as document offsets with one binding per row
        // piece. It takes the first line whose row reaches the site's position; if that line's
        // sites include the feature, its children are searched for a site of that feature. When
        // the piece reaches a child's end offset, past is set and the next line is checked too, so
        // a site spanning rows yields one binding per row.
        List<FeatureBinding> results = new ArrayList<FeatureBinding>();
        // site structures don't exist
        if (lines == null) {
            return results;
        }
        int pos = site.getPosition();
        //skip up to the first line that could have this site (if any)
        boolean past = false;//has passed first line
        for (ViewLine vl : lines) {
            // A line covers start through start + width - 2: with width 61, a line at 61 is
            // skipped for a site at 121 but kept for one at 120.
            if (past || vl.getSequenceStart() + getDocumentWidth() - 1 > pos) {
                past = false;
            } else {
                continue;
            }
            boolean found = false;
            List<FeatureSite> psites = ((FeatureSiteHolder) vl).getSites();
            for (FeatureSite parentSite : psites) {
                if (site.getFeature() == parentSite.getFeature()) {
                    found = true;
                    break;
                }
            }
            if (found) {
                //we found the potential line, now look for the site in its children
                found = false;
                for (int i = 0; i < vl.getElementCount(); i++) {
                    ViewLine child = (ViewLine) vl.getElement(i);
                    List<FeatureSite> vSites = ((FeatureSiteHolder) child).getSites();
                    for (FeatureSite vSite : vSites) {
                        if (site.getFeature() != vSite.getFeature()) {
                            continue;
                        }
                        found = true;
                        // Offsets are relative to the child's text: with child start 61 at offset
                        // 1000, a site at 58 of length 10 gives offset -3, start 1000 and end 1007
                        // (positions 61 to 67), and a site at 65 gives start 1004 and end 1014.
                        int offset = site.getPosition() - child.getSequenceStart();
                        int startOffset = child.getStartOffset() + (offset < 0 ? 0 : offset);
                        int endOffset = startOffset + site.getRepresentation().length() +
                                (offset > 0 ? 0 : offset);
                        //the site continues on the next line
                        if (endOffset >= child.getEndOffset()) {
                            // Clamped to the child's end; past tells the outer loop the site
                            // continues on the next row.
                            endOffset = child.getEndOffset();
                            past = true;
                        }
                        // A piece with no width yields no binding.
                        if (endOffset > startOffset) {
                            FeatureBinding binding =
                                    new FeatureBinding(site.getFeature());
                            binding.setStartOffset(startOffset);
                            binding.setEndOffset(endOffset);
                            results.add(binding);
                        }
                        found = true;
                        break;
                    }
                    if (found) {
                        break;
                    }
                }
                //the site may have disappeared while updating collections
                if (!found) {
                    // The line lists the feature but no child holds it, as when sites change
                    // during an update, so the next line is tried.
                    past = true;
                }
            }
            // past is false when this line finished the site or did not list the feature, so no
            // later line is checked.
            if (!past) {
                break;
            }
        }
        return results;
    }

    /**
     * Gathers sites from every line: all of them for a null argument, otherwise those whose
     * feature has the same type string as the argument's. Duplicates are filtered with
     * List.contains, which relies on FeatureSite equality.
     */
    public List<FeatureSite> getAllFeatureSiteForFeatureType(RichFeature type) {
        List<FeatureSite> results = new ArrayList<FeatureSite>();
        if (lines != null) {
            //get sites for lines in document
            List<FeatureSite> sites = null;

            for (Iterator<ViewLine> it = lines.iterator(); it.hasNext();) {
                ViewLine nextLine = it.next();
                sites = ((FeatureSiteHolder) nextLine).getSites();
                for (FeatureSite site : sites) {
                    if (type == null) {
                        if (!results.contains(site)) {
                            results.add(site);
                        }
                    } else {
                        if (type.getType().equals(site.getFeature().getType())) {
                            if (!results.contains(site)) {
                                results.add(site);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Same walk as above, but keeps only sites whose feature is the very object passed in.
     */
    public List<FeatureSite> getAllFeatureSite(RichFeature type) {
        List<FeatureSite> results = new ArrayList<FeatureSite>();
        if (lines != null) {
            //get sites for lines in document
            List<FeatureSite> sites = null;

            for (Iterator<ViewLine> it = lines.iterator(); it.hasNext();) {
                ViewLine nextLine = it.next();
                sites = ((FeatureSiteHolder) nextLine).getSites();
                for (Iterator<FeatureSite> it2 = sites.iterator(); it2.hasNext();) {
                    FeatureSite site = it2.next();
                    if (site.getFeature() == type && !results.contains(site)) {
                        results.add(site);
                    }
                }
            }
        }
        return results;
    }

    /**
     * get color regions for this lane
     */
    public List<FeatureBinding> getColoredBindings() {
        // Works like getFeatureSiteBinding but for every site of every child line. Sites whose
        // feature ColorUtilities reports as symbol-colorable with a valid color become bindings
        // carrying that color, and each child piece is clipped on its own without following the
        // site to the next row.
        List<FeatureBinding> results = new ArrayList<FeatureBinding>();
        // site structures don't exist
        if (lines == null) {
            return results;
        }

        Iterator<ViewLine> it = lines.iterator();
        while (it.hasNext()) {
            ViewLine vl = it.next();
            for (int i = 0; i < vl.getElementCount(); i++) {
                ViewLine child = (ViewLine) vl.getElement(i);
                List<FeatureSite> vSites = ((FeatureSiteHolder) child).getSites();
                for (FeatureSite vSite : vSites) {
                    RichFeature feature = vSite.getFeature();
                    int symbolColorCode = -1;
                    if (!ColorUtilities.isSymbolColorable(feature)) {
                        continue;
                    }
                    symbolColorCode = ColorUtilities.getSymbolColor(feature);
                    if (!ColorUtilities.isValidColor(symbolColorCode)) {
                        continue;
                    }
                    // A negative offset means the site began on an earlier row, so the piece
                    // starts at the child's start offset and is shortened by that amount.
                    int offset = vSite.getPosition() - child.getSequenceStart();
                    int startOffset = child.getStartOffset() + (offset < 0 ? 0 : offset);
                    int endOffset = startOffset + vSite.getRepresentation().length() +
                            (offset > 0 ? 0 : offset);
                    if (endOffset >= child.getEndOffset()) {
                        endOffset = child.getEndOffset();
                    }
                    if (endOffset > startOffset) {
                        FeatureBinding binding =
                                new FeatureBinding(vSite.getFeature());
                        binding.setStartOffset(startOffset);
                        binding.setEndOffset(endOffset);
                        binding.setColor(symbolColorCode);
                        results.add(binding);
                    }
                }
            }
        }
        return results;
    }
}
