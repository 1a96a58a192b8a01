package org.taldavik.modules.seqcore.sequences.features;

import java.io.Serializable;
import java.util.Comparator;

import org.biojava.bio.seq.Feature;
import org.biojava.bio.symbol.Location;
import org.biojavax.bio.seq.RichFeature;

/**
 * Orders features by location start, then location end, then type name, then rank.
 * <P>
 * Two features equal in all of these compare as 0, that is as "the same feature":
 * the sequence model keeps one of them in its sorted feature set and merges them
 * when a new feature set is set.
 */
public class FeatureComparator implements Comparator<RichFeature>, Serializable {

    private static final long serialVersionUID = 1L;

    /** Creates a new instance of FeatureComparator */
    public FeatureComparator() {
    }

    @Override
    public int compare(RichFeature feature1, RichFeature feature2) {
        // Rank only breaks the tie left by span and type.
        int result = compareSpanAndType(feature1, feature2);
        return result != 0 ? result : Integer.compare(feature1.getRank(), feature2.getRank());
    }

    /**
     * Shared by both comparators: start (min), then end (max), then type name. feature1 must have
     * a non-null type, or compareTo throws NullPointerException.
     */
    static int compareSpanAndType(Feature feature1, Feature feature2) {
        Location location1 = feature1.getLocation();
        Location location2 = feature2.getLocation();
        // Integer.compare avoids the overflow that subtracting two positions could give.
        int result = Integer.compare(location1.getMin(), location2.getMin());
        if (result != 0) {
            return result;
        }
        result = Integer.compare(location1.getMax(), location2.getMax());
        if (result != 0) {
            return result;
        }
        return feature1.getType().compareTo(feature2.getType());
    }

    /**
     * Orders features by location start, end, type name and rank; features
     * equal in all of these are told apart by identity, so only a feature
     * compared with itself gives 0 and no feature is dropped from a sorted set.
     * <P>
     * Raw on purpose: it sorts plain features as well as rich ones.
     */
    public static class byLocation implements Comparator {

        public byLocation() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The same object gives 0 before any field is read.
            if (o1 == o2) {
                return 0;
            }
            Feature feature1 = (Feature) o1;
            Feature feature2 = (Feature) o2;
            int result = compareSpanAndType(feature1, feature2);
            if (result != 0) {
                return result;
            }
            // Plain features have no rank and count as rank 0.
            int rank1 = (feature1 instanceof RichFeature) ? ((RichFeature) feature1).getRank() : 0;
            int rank2 = (feature2 instanceof RichFeature) ? ((RichFeature) feature2).getRank() : 0;
            result = Integer.compare(rank1, rank2);
            if (result != 0) {
                return result;
            }
            // The last tie-break uses identity hashes, so the order of two such features is not
            // the same from one run to the next.
            return Integer.compare(System.identityHashCode(feature1), System.identityHashCode(feature2));
        }
    }
}
