/*
 * Round-trips one feature through the comment format. A misc_feature on 4..9 carries three
 * qualifiers: a note, a pseudo with an empty value, and codon_start. It is written with
 * writeExtraFeatures and read back with generateExtraFeaturesFromComment onto a fresh sequence.
 * The test then expects one feature with start 4 and all three notes.
 */
package org.taldavik.modules.seqcore.sequences.features;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Set;

import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.junit.Test;

/**
 * Extra features kept in a sequence comment: what writeExtraFeatures writes is read back.
 */
public class FeatureUtilitiesTest {

    @Test
    public void writtenExtraFeatureReadsBackWithBareAndUnquotedQualifiers() throws Exception {
        RichFeature.Template t = FeatureTestSupport.template("misc_feature", 4, 9, "x", null);
        ((SimpleRichAnnotation) t.annotation).addNote(
                new SimpleNote(RichObjectFactory.getDefaultOntology().getOrCreateTerm("pseudo"), "", 2));
        ((SimpleRichAnnotation) t.annotation).addNote(
                new SimpleNote(RichObjectFactory.getDefaultOntology().getOrCreateTerm("codon_start"), "1", 3));
        RichFeature feature = (RichFeature) FeatureTestSupport.sequence().createFeature(t);

        // The quoted codon_start is rewritten in its unquoted form, so the reader is tested on an
        // unquoted value; the text is then split into one array element per line.
        String comment = FeatureUtilities.writeExtraFeatures(Collections.singleton(feature))
                .replace("/codon_start=\"1\"", "/codon_start=1");
        Set<RichFeature> read = FeatureUtilities.generateExtraFeaturesFromComment(
                FeatureTestSupport.sequence(), comment.split("\n"));

        // The written comment serves as the assertion message, so a failure shows the text that
        // was parsed.
        assertEquals(comment, 1, read.size());
        RichFeature back = read.iterator().next();
        assertEquals(4, back.getLocation().getMin());
        assertEquals(comment, 3, back.getNoteSet().size());
    }
}
