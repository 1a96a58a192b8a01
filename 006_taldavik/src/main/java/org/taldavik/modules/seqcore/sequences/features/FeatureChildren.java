package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.utils.ChangeEvent;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeVetoException;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * Children of a sequence node: one feature node per feature of the sequence,
 * in location order. The feature type chooses the restriction site features
 * only ({@link #ENZYMES_ONLY}) or all other features ({@link #NON_ENZYMES}).
 * The keys follow the feature changes of the sequence while the children are
 * in use.
 */
public class FeatureChildren extends Children.Keys<FeatureChildren.FeatureKey> implements ChangeListener {

    /** Feature type of every feature that is not a restriction site. */
    public static final String NON_ENZYMES = "nonenzymes"; // NOI18N
    /** Feature type of the restriction site features. */
    public static final String ENZYMES_ONLY = "enzymesonly"; // NOI18N

    private final RichSequence sequence;
    private final String featureType;

    public FeatureChildren(RichSequence sequence, String featureType) {
        super();
        this.sequence = sequence;
        this.featureType = featureType;
    }

    @Override
    protected void addNotify() {
        // Listen first, then fill the keys: a feature change between the two steps still triggers
        // a refresh and is not missed.
        sequence.addChangeListener(this, RichSequence.FEATURES);
        refreshKeys();
    }

    @Override
    protected void removeNotify() {
        // Stops listening and drops every key, which releases the feature nodes while the children
        // are not in use.
        sequence.removeChangeListener(this, RichSequence.FEATURES);
        setKeys(Collections.<FeatureKey>emptySet());
    }

    @Override
    protected Node[] createNodes(FeatureKey key) {
        // The one-argument form gives nodes that follow their feature; the navigator detaches
        // them on release.
        return new Node[]{DefaultFeatureNodeFactory.DEFAULT_FACTORY.createRichFeatureNode(key.feature)};
    }

    private void refreshKeys() {
        boolean enzymes = ENZYMES_ONLY.equals(featureType);
        FeatureFilter filter = RestrictionSiteFeatureFilter.getDefault();
        // byLocation separates features equal in span, type and rank, so none is lost from the
        // set; the set's order is the display order.
        SortedSet<RichFeature> keys = new TreeSet<RichFeature>(new FeatureComparator.byLocation());
        for (Iterator<Feature> i = sequence.features(); i.hasNext();) {
            Feature feature = i.next();
            // Features that are not RichFeature are left out. With ENZYMES_ONLY only features the
            // restriction site filter accepts go in; with any other type string only the rejected
            // ones.
            if (feature instanceof RichFeature && filter.accept(feature) == enzymes) {
                keys.add((RichFeature) feature);
            }
        }
        // Fresh keys on every refresh; because keys compare by feature identity, setKeys keeps the
        // existing node of a feature that is still present.
        List<FeatureKey> featureKeys = new ArrayList<FeatureKey>();
        for (RichFeature feature : keys) {
            featureKeys.add(new FeatureKey(feature));
        }
        setKeys(featureKeys);
    }

    /**
     * No veto: every feature change of the sequence is allowed.
     */
    public void preChange(ChangeEvent event) throws ChangeVetoException {
    }

    public void postChange(ChangeEvent event) {
        // Any feature change rebuilds the whole key list.
        refreshKeys();
    }

    /**
     * A feature as a key, by identity: a feature's own hash follows its parent sequence's,
     * which changes when the sequence is renamed.
     */
    static final class FeatureKey {

        private final RichFeature feature;

        FeatureKey(RichFeature feature) {
            this.feature = feature;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FeatureKey && ((FeatureKey) o).feature == feature;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(feature);
        }
    }
}
