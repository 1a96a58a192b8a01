package org.taldavik.modules.seqviewer.features;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.biojava.bio.Annotatable;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.Note;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.modules.seqcore.sequences.features.FeatureComparator;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.BasicLineContainer;

/**
 * Line container fed with the features of one type (the key) of the document's sequence.
 * <p>
 * A feature line switch holds one piper per sequence and feature type, while several liners may
 * show the same type (the two CDS strands, the six translation frames). So every liner of a
 * (sequence, key) pair joins one shared dispatcher, which is the piper registered with the switch
 * and fans the switch's events out to its liners.
 */
public abstract class FeaturePiper extends BasicLineContainer {

    /** Dispatchers by sequence (identity) and by key + extra flag. */
    private static final Map<RichSequence, Map<String, Dispatcher>> dispatchers =
            new IdentityHashMap<RichSequence, Map<String, Dispatcher>>();

    private final String key;
    private final boolean extra;
    /** Features shown by this liner, by identity. */
    private final Set<RichFeature> features = new IdentityHashSet<RichFeature>();
    private final Map<RichFeature, FeatureListener> listeners =
            new IdentityHashMap<RichFeature, FeatureListener>();
    private boolean loaded;

    /**
     * @param doc the viewer document
     * @param key the feature type shown, e.g. "CDS"
     * @param extra true to take the features from the extra features of the sequence
     */
    protected FeaturePiper(ViewerDocument doc, String key, boolean extra) {
        super(doc);
        this.key = key;
        this.extra = extra;
        RichSequence seq = getSequence();
        if (seq != null) {
            synchronized (dispatchers) {
                Map<String, Dispatcher> byKey = dispatchers.get(seq);
                if (byKey == null) {
                    byKey = new HashMap<String, Dispatcher>();
                    dispatchers.put(seq, byKey);
                }
                // The map key joins the type and the extra flag, e.g. "CDS" + true gives
                // "CDStrue", so a type's ordinary features and its extra features get separate
                // dispatchers.
                Dispatcher dispatcher = byKey.get(key + extra);
                if (dispatcher == null) {
                    dispatcher = new Dispatcher(seq, key);
                    byKey.put(key + extra, dispatcher);
                    if (extra) {
                        // The switch gets a dispatcher only when the dispatcher is created, so it
                        // sees one piper per sequence, key and flag however many liners join.
                        ExtraFeatureLineSwitch.addPiper(dispatcher);
                    } else {
                        FeatureLineSwitch.addPiper(dispatcher);
                    }
                }
                // The liner list is only touched under the dispatchers lock, which
                // Dispatcher.liners() also takes to copy it.
                dispatcher.liners.add(this);
            }
        }
    }

    /** Whether this liner shows the feature; all features of the key by default. */
    protected boolean acceptFeature(RichFeature feature) {
        return true;
    }

    /** Called only for accepted features. */
    protected void addFeature(RichFeature feature) {
        synchronized (getlineLock()) {
            // A feature added twice is kept once and gets only one listener, but the lines are
            // still marked for update.
            if (features.add(feature)) {
                listeners.put(feature, new FeatureListener(feature));
            }
            markForUpdate(true);
        }
    }

    /** Called only for shown features. */
    protected void removeFeature(RichFeature feature) {
        synchronized (getlineLock()) {
            features.remove(feature);
            FeatureListener listener = listeners.remove(feature);
            if (listener != null) {
                listener.detach();
            }
            markForUpdate(true);
        }
    }

    /**
     * A feature no longer accepted (or with remove set) is removed, a newly accepted one is added,
     * any other change marks the lines for update.
     */
    protected void changeFeature(RichFeature feature, ChangeEvent ev, boolean remove) {
        synchronized (getlineLock()) {
            // A feature that is not shown is ignored here, so a change that a liner never accepted
            // removes nothing.
            if (remove || !acceptFeature(feature)) {
                if (features.contains(feature)) {
                    // removeFeature takes the same line lock again, which a Java monitor allows to
                    // its current holder.
                    removeFeature(feature);
                }
            } else {
                // A feature that this liner now accepts is added with its listener; one already
                // shown only marks the lines.
                if (features.add(feature)) {
                    listeners.put(feature, new FeatureListener(feature));
                }
                markForUpdate(true);
            }
        }
    }

    final boolean isShown(RichFeature feature) {
        synchronized (getlineLock()) {
            return features.contains(feature);
        }
    }

    /** The shown features, sorted by {@link #featureComparator()}. */
    protected Set<RichFeature> getFeatures() {
        synchronized (getlineLock()) {
            // The result is a new set, so callers can iterate it outside the lock; features that
            // the comparator ranks equal keep only one entry.
            Set<RichFeature> sorted = new TreeSet<RichFeature>(featureComparator());
            sorted.addAll(features);
            return sorted;
        }
    }

    protected Comparator<RichFeature> featureComparator() {
        return new FeatureComparator.byLocation();
    }

    /** Rebuilds the lines from the shown features. */
    protected abstract void updateLines();

    /**
     * The first call loads the features the sequence already holds (the switch reports only later
     * additions); then the lines are rebuilt when marked for update.
     */
    @Override
    public void update() {
        synchronized (getlineLock()) {
            RichSequence seq = getSequence();
            // If the sequence is still null, loading is put off to a later call, because loaded
            // stays false.
            if (!loaded && seq != null) {
                loaded = true;
                Iterator<?> it = null;
                if (!extra) {
                    it = ((FeatureHolder) seq).features();
                } else if (seq instanceof ExtraFeatureHolder) {
                    it = ((ExtraFeatureHolder) seq).extraFeatures();
                }
                while (it != null && it.hasNext()) {
                    RichFeature feature = (RichFeature) it.next();
                    // The holder yields features of every type, so only those of this key that
                    // pass acceptFeature are taken.
                    if (key.equals(feature.getType()) && acceptFeature(feature)) {
                        addFeature(feature);
                    }
                }
            }
            if (needUpdate()) {
                updateLines();
                // The mark is cleared only after the lines are rebuilt.
                markForUpdate(false);
            }
        }
    }

    /** Leaves the dispatcher and stops listening to the shown features. */
    @Override
    public void invalidate() {
        RichSequence seq = getSequence();
        synchronized (dispatchers) {
            Map<String, Dispatcher> byKey = dispatchers.get(seq);
            Dispatcher dispatcher = (byKey == null) ? null : byKey.get(key + extra);
            if (dispatcher != null) {
                dispatcher.liners.remove(this);
                // Once its last liner leaves, the dispatcher is dropped from the map, and an empty
                // sequence entry too, so a later liner creates a new one.
                if (dispatcher.liners.isEmpty()) {
                    byKey.remove(key + extra);
                    if (byKey.isEmpty()) {
                        dispatchers.remove(seq);
                    }
                }
            }
        }
        // Listeners are detached outside the dispatchers lock, after the liner has left, so no new
        // event reaches it through the dispatcher.
        synchronized (getlineLock()) {
            for (FeatureListener listener : listeners.values()) {
                listener.detach();
            }
            listeners.clear();
            features.clear();
        }
    }

    /**
     * The dispatcher is looked up afresh each time; it is null once this liner has been
     * invalidated or had no sequence.
     */
    private Dispatcher dispatcher() {
        synchronized (dispatchers) {
            Map<String, Dispatcher> byKey = dispatchers.get(getSequence());
            return (byKey == null) ? null : byKey.get(key + extra);
        }
    }

    /** The piper registered with the switch for all liners of one sequence and key. */
    private static final class Dispatcher implements FeatureEventPiper {

        private final RichSequence sequence;
        private final String key;
        final List<FeaturePiper> liners = new ArrayList<FeaturePiper>();

        Dispatcher(RichSequence sequence, String key) {
            this.sequence = sequence;
            this.key = key;
        }

        private List<FeaturePiper> liners() {
            synchronized (dispatchers) {
                // The copy lets liner callbacks run without holding the dispatchers lock while
                // liners join or leave.
                return new ArrayList<FeaturePiper>(liners);
            }
        }

        public RichSequence getSequence() {
            return sequence;
        }

        public String getKey() {
            return key;
        }

        public void addFeature(RichFeature rf) {
            for (FeaturePiper liner : liners()) {
                // Only liners that accept the feature get it, e.g. only the liner of the feature's
                // frame.
                if (liner.acceptFeature(rf)) {
                    liner.addFeature(rf);
                }
            }
        }

        public void removeFeature(RichFeature rf) {
            for (FeaturePiper liner : liners()) {
                // Only liners that show the feature are asked to remove it.
                if (liner.isShown(rf)) {
                    liner.removeFeature(rf);
                }
            }
        }

        public void changeFeature(RichFeature rf, ChangeEvent ce, boolean remove) {
            for (FeaturePiper liner : liners()) {
                // Both the liners that show the feature and those that would now accept it are
                // called, so a feature that changes frame or strand leaves one liner and joins
                // another.
                if (liner.isShown(rf) || liner.acceptFeature(rf)) {
                    liner.changeFeature(rf, ce, remove);
                }
            }
        }
    }

    /**
     * Reports location, annotation and note value changes of a shown feature to every liner of the
     * key (a location change may move a feature to the other strand or frame).
     */
    private final class FeatureListener implements ChangeListener {

        private final RichFeature feature;

        FeatureListener(RichFeature feature) {
            this.feature = feature;
            feature.addChangeListener(this, RichFeature.LOCATION);
            feature.getRichAnnotation().addChangeListener(this, Annotatable.ANNOTATION);
            for (Object note : feature.getNoteSet()) {
                ((Note) note).addChangeListener(this, Note.VALUE);
            }
        }

        void detach() {
            feature.removeChangeListener(this, RichFeature.LOCATION);
            feature.getRichAnnotation().removeChangeListener(this, Annotatable.ANNOTATION);
            for (Object note : feature.getNoteSet()) {
                ((Note) note).removeChangeListener(this, Note.VALUE);
            }
        }

        public void preChange(ChangeEvent ev) throws ChangeVetoException {
        }

        public void postChange(ChangeEvent ev) {
            // A note added to the annotation gets a value listener, so that its later value
            // changes are reported too.
            if (Annotatable.ANNOTATION == ev.getType() && ev.getChange() instanceof Note) {
                ((Note) ev.getChange()).addChangeListener(this, Note.VALUE);
            }
            // The change goes to every liner of the key, because the feature may now belong to
            // another liner; without a dispatcher only this liner handles it.
            Dispatcher dispatcher = dispatcher();
            if (dispatcher != null) {
                dispatcher.changeFeature(feature, ev, false);
            } else {
                changeFeature(feature, ev, false);
            }
        }
    }
}
