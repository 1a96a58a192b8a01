/*
 * Checks how a sequence's features are split between two navigator lists, with one FeatureChildren
 * in ENZYMES_ONLY mode and one in NON_ENZYMES mode, each under a plain AbstractNode. The nodes are
 * read with getNodes(true), which waits until the child list is computed. The first test adds a
 * feature and reads both lists again to see that they follow the sequence. The second changes the
 * sequence's hash before removing a feature.
 */
package org.taldavik.modules.seqcore.sequences.features;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Features / Restriction sites navigator: the children of a
 * sequence split into restriction sites and other features, in location
 * order, and follow the features added to the sequence.
 */
public class FeatureChildrenTest {

    @BeforeClass
    public static void enzymes() {
        // Runs once before the tests so that the default lookup answers enzyme lookups with the
        // provider that knows EcoRI only.
        MockServices.setServices(FeatureTestSupport.EcoRIProvider.class);
    }

    private static RichFeature feature(Node node) {
        // Each feature node is expected to carry a RichFeatureCookie in its lookup; a node without
        // one makes this throw a NullPointerException.
        return node.getLookup().lookup(RichFeatureCookie.class).getFeature();
    }

    @Test
    public void enzymesOnlyAndNonEnzymesSplitTheFeaturesAndFollowChanges() throws Exception {
        RichSequence seq = FeatureTestSupport.sequence();
        // Only this feature carries the REBASE reference to EcoRI, so it alone is expected in the
        // enzymes list.
        RichFeature site = (RichFeature) seq.createFeature(FeatureTestSupport.template("misc_binding", 4, 9, null, "EcoRI"));
        RichFeature gene = (RichFeature) seq.createFeature(FeatureTestSupport.template("gene", 20, 40, null, null));

        Node enzymes = new AbstractNode(new FeatureChildren(seq, FeatureChildren.ENZYMES_ONLY));
        Node others = new AbstractNode(new FeatureChildren(seq, FeatureChildren.NON_ENZYMES));

        Node[] siteNodes = enzymes.getChildren().getNodes(true);
        assertEquals(1, siteNodes.length);
        assertTrue(siteNodes[0] instanceof RestrictionSiteNode);
        assertSame(site, feature(siteNodes[0]));
        Node[] otherNodes = others.getChildren().getNodes(true);
        assertEquals(1, otherNodes.length);
        assertSame(gene, feature(otherNodes[0]));

        // The CDS starts at 12, before the gene at 20, so it is expected first: children follow
        // location order, not creation order.
        RichFeature cds = (RichFeature) seq.createFeature(FeatureTestSupport.template("CDS", 12, 50, null, null));
        otherNodes = others.getChildren().getNodes(true);
        assertEquals(2, otherNodes.length);
        assertSame(cds, feature(otherNodes[0]));
        assertSame(gene, feature(otherNodes[1]));
        // Adding a feature that is not a site must leave the enzymes list at its single node.
        assertEquals(1, enzymes.getChildren().getNodes(true).length);
    }

    @Test
    public void featureNodeGoesWithItsFeatureAfterTheSequenceHashChanged() throws Exception {
        // A one-element array lets the anonymous subclass return a hash value that the test
        // changes later.
        final int[] hash = {1};
        // a record's hash follows its name, which a rename changes
        RichSequence seq = new SimpleRichSequence(RichObjectFactory.getDefaultNamespace(), "test", "test", 0,
                FeatureTestSupport.sequence(), null) {
            @Override
            public int hashCode() {
                return hash[0];
            }
        };
        RichFeature gene = (RichFeature) seq.createFeature(FeatureTestSupport.template("gene", 20, 40, null, null));
        Node others = new AbstractNode(new FeatureChildren(seq, FeatureChildren.NON_ENZYMES));
        assertEquals(1, others.getChildren().getNodes(true).length);
        // The hash changes after the children were built, yet the removal below is still expected
        // to empty the list.
        hash[0] = 2;
        seq.removeFeature(gene);
        assertEquals(0, others.getChildren().getNodes(true).length);
    }
}
