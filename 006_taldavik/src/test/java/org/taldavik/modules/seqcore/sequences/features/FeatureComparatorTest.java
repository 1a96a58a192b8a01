package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichFeature;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The two feature orders: FeatureComparator (span, type, then rank; 0 means the
 * same feature) and FeatureComparator.byLocation (a total order).
 */
public class FeatureComparatorTest {

    private static RichFeature feature(RichSequence seq, String key, int min, int max, int rank)
            throws Exception {
        // Not added to the sequence, so equal features can coexist.
        RichFeature f = new SimpleRichFeature(seq, FeatureTestSupport.template(key, min, max, null, null));
        f.setRank(rank);
        return f;
    }

    @Test
    public void featureComparatorOrdersBySpanThenTypeAndMatchesSameSpanAndType() throws Exception {
        RichSequence seq = FeatureTestSupport.sequence();
        RichFeature cds = feature(seq, "CDS", 10, 20, 1);
        RichFeature gene = feature(seq, "gene", 10, 20, 2);
        RichFeature longer = feature(seq, "CDS", 10, 30, 3);
        RichFeature earlier = feature(seq, "source", 1, 60, 4);
        List<RichFeature> list = new ArrayList<RichFeature>(Arrays.asList(longer, gene, earlier, cds));
        Collections.sort(list, new FeatureComparator());
        assertEquals(Arrays.asList(earlier, cds, gene, longer), list);
        // same span, type and rank: "the same feature"; another rank (a second translation frame) is not
        assertEquals(0, new FeatureComparator().compare(cds, feature(seq, "CDS", 10, 20, 1)));
        assertTrue(new FeatureComparator().compare(cds, feature(seq, "CDS", 10, 20, 9)) < 0);
    }

    @Test
    public void byLocationIsATotalOrderThatDropsNoFeature() throws Exception {
        RichSequence seq = FeatureTestSupport.sequence();
        RichFeature rank2 = feature(seq, "gene", 10, 20, 2);
        RichFeature rank1 = feature(seq, "gene", 10, 20, 1);
        RichFeature twinA = feature(seq, "gene", 5, 8, 1);
        RichFeature twinB = feature(seq, "gene", 5, 8, 1);
        RichFeature cds = feature(seq, "CDS", 10, 20, 7);
        FeatureComparator.byLocation byLocation = new FeatureComparator.byLocation();
        TreeSet<RichFeature> set = new TreeSet<RichFeature>(byLocation);
        set.addAll(Arrays.asList(rank2, twinA, cds, rank1, twinB));
        assertEquals(5, set.size());
        List<RichFeature> ordered = new ArrayList<RichFeature>(set);
        assertTrue(ordered.subList(0, 2).containsAll(Arrays.asList(twinA, twinB)));
        assertEquals(Arrays.asList(cds, rank1, rank2), ordered.subList(2, 5));
        assertEquals(0, byLocation.compare(twinA, twinA));
        assertEquals(-Integer.signum(byLocation.compare(twinA, twinB)), Integer.signum(byLocation.compare(twinB, twinA)));
    }
}
