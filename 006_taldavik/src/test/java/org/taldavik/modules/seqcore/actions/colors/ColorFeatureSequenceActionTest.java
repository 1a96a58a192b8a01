package org.taldavik.modules.seqcore.actions.colors;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.junit.Test;
import org.taldavik.modules.seqcore.sequences.features.ColorUtilities;
import org.taldavik.modules.seqcore.sequences.features.FeatureTestSupport;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureCookie;
import org.taldavik.modules.seqcore.sequences.features.RichFeatureNode;

/**
 * A feature node's Colour submenu, on a feature of the sequence model. The submenu's items
 * show the GenBank editor's colours (009), so the test does what an item does for the selected
 * feature node.
 */
public class ColorFeatureSequenceActionTest {

    @Test
    public void aColourItemColoursTheSelectedFeatureAndNoColourClearsIt() throws Exception {
        RichSequence seq = FeatureTestSupport.model(false);
        // A gene feature is created at positions 4 to 9 of the model sequence.
        RichFeature gene = (RichFeature) seq.createFeature(FeatureTestSupport.template("gene", 4, 9, null, null));
        RichFeatureCookie selected = new RichFeatureNode(gene).getLookup().lookup(RichFeatureCookie.class);

        // Colour index 3 is applied to the selected feature. Index 0 then stands for "no colour"
        // and clears it.
        ColorFeatureSequenceAction.colorFeatures(3, Collections.singleton(selected));
        assertEquals(3, ColorUtilities.getSymbolColor(gene));
        ColorFeatureSequenceAction.colorFeatures(0, Collections.singleton(selected));
        assertEquals(0, ColorUtilities.getSymbolColor(gene));
    }
}
