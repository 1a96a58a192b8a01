package org.taldavik.modules.seqcore.sequences.features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.biojava.bio.seq.Feature;
import org.biojavax.bio.seq.RichSequence;
import org.junit.Test;
import org.taldavik.modules.seqformat.source.SeqEditSupport;

import static org.junit.Assert.assertEquals;

/**
 * The order of the sequence model's feature set (FeatureComparator: start, end, type, then rank),
 * through the model: features stay in that order as they are added and removed, and features of
 * one span and type are told apart, so each of them can be removed.
 */
public class FeatureComparatorTest {

    /** "start type" of each feature, in the model's order. */
    private static List<String> order(RichSequence seq) {
        List<String> out = new ArrayList<String>();
        for (Feature f : seq.getFeatureSet()) {
            // Only start and type are shown, so features equal in both but differing in end or
            // rank look identical in the result.
            out.add(f.getLocation().getMin() + " " + f.getType());
        }
        return out;
    }

    @Test
    public void featuresStayInLocationThenTypeOrderAsTheyAreAddedAndRemoved() throws Exception {
        RichSequence seq = FeatureTestSupport.model(false);
        seq.createFeature(FeatureTestSupport.template("gene", 20, 40, null, null));
        Feature cds = seq.createFeature(FeatureTestSupport.template("CDS", 10, 30, null, null));
        seq.createFeature(FeatureTestSupport.template("gene", 10, 30, null, null));
        seq.createFeature(FeatureTestSupport.template("source", 1, 60, null, null));
        // Both 10..30 features share start and end, so type decides: "CDS" sorts before "gene"
        // because upper case comes before lower case.
        assertEquals(Arrays.asList("1 source", "10 CDS", "10 gene", "20 gene"), order(seq));

        seq.removeFeature(cds);
        seq.createFeature(FeatureTestSupport.template("misc_feature", 15, 18, null, null));
        // The misc_feature at 15 falls between the starts 10 and 20, and removing the CDS leaves
        // the other 10..30 feature in place.
        assertEquals(Arrays.asList("1 source", "10 gene", "15 misc_feature", "20 gene"), order(seq));
    }

    /**
     * Clear Restriction Map's way: the sites of a circular plasmid, made one by one in the mapper's
     * order (two enzymes cut at 5 and at 40), copied into a HashSet and removed in one edit.
     * <p>
     * Fails while createFeature ranks a new feature after the last one in location order rather
     * than after the highest rank: ranks repeat, a second site on one span is dropped as "the same
     * feature", and sites of one rank are equal to BioJava, so the HashSet keeps one of them.
     */
    @Test
    public void everySiteOfOneTypeIsKeptAndEveryOneCanBeRemoved() throws Exception {
        final RichSequence seq = FeatureTestSupport.model(true);
        // Fifteen sites in all. 5 and 40 each occur twice, so two sites share 5..10 and two share
        // 40..45, and only their rank tells them apart.
        int[] starts = {40, 5, 20, 5, 33, 12, 50, 1, 27, 40, 8, 44, 16, 24, 55};
        for (int start : starts) {
            seq.createFeature(FeatureTestSupport.template("misc_binding", start, start + 5, null, "EcoRI"));
        }
        // This count is 15 only if both sites of each repeated span are kept.
        assertEquals(starts.length, seq.getFeatureSet().size());

        // Removal goes through a copy so the loop does not iterate over the set it removes from.
        final Set<Feature> sites = new HashSet<Feature>(seq.getFeatureSet());
        // All removals are made in one atomic edit on the sequence, as Clear Restriction Map makes
        // them.
        SeqEditSupport.invokeAtomicOnSequence(seq, new SeqEditSupport.BioExceptionalRunnable() {
            public void run() {
                for (Feature site : sites) {
                    try {
                        seq.removeFeature(site);
                    } catch (Exception ex) {
                        // Any failure of a removal is rethrown unchecked so it ends the edit and
                        // fails the test.
                        throw new IllegalStateException(ex);
                    }
                }
            }
        });
        assertEquals(0, seq.getFeatureSet().size());
    }
}
