package org.taldavik.modules.seqcore.sequences.features;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.DNATools;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleCrossRef;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRankedCrossRef;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;

/**
 * Sequences and feature templates for the feature tests, and an enzyme
 * provider that knows EcoRI only.
 */
public final class FeatureTestSupport {

    private FeatureTestSupport() {
    }

    /** A 60 nt DNA sequence. */
    public static RichSequence sequence() throws Exception {
        return RichSequence.Tools.createRichSequence("test",
                "atggaattcaaacccgggtttaaacccgggtttaaacccgggtttaaacccgggtttaaa", DNATools.getDNA());
    }

    /**
     * Template of a feature of the given key on min..max (positive strand),
     * with an optional "note" qualifier and an optional REBASE reference.
     */
    public static RichFeature.Template template(String key, int min, int max, String note, String enzyme)
            throws Exception {
        RichFeature.Template t = new RichFeature.Template();
        t.location = new SimpleRichLocation(new SimplePosition(min), new SimplePosition(max), 1,
                RichLocation.Strand.POSITIVE_STRAND);
        t.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm(key);
        t.sourceTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm("test");
        t.annotation = new SimpleRichAnnotation();
        if (note != null) {
            ((SimpleRichAnnotation) t.annotation).addNote(
                    new SimpleNote(RichObjectFactory.getDefaultOntology().getOrCreateTerm("note"), note, 1));
        }
        t.featureRelationshipSet = new TreeSet();
        t.rankedCrossRefs = new TreeSet();
        if (enzyme != null) {
            t.rankedCrossRefs.add(new SimpleRankedCrossRef(new SimpleCrossRef("REBASE", enzyme, 0), 1));
        }
        return t;
    }

    /** Restriction enzyme provider (default lookup) that knows EcoRI only. */
    public static final class EcoRIProvider implements RestrictionEnzymeProvider {

        private final RestrictionEnzyme ecoRI;

        public EcoRIProvider() throws Exception {
            ecoRI = new RestrictionEnzyme("EcoRI", DNATools.createDNA("gaattc"), 1, 5);
        }

        @Override
        public RestrictionEnzyme getEnzyme(String enzymeName) {
            return "EcoRI".equals(enzymeName) ? ecoRI : null;
        }

        @Override
        public Set getAllRestrictionEnzymes() {
            return Collections.singleton(ecoRI);
        }

        @Override
        public Set<RestrictionEnzyme> getSelectedRestrictionEnzymes() {
            return Collections.emptySet();
        }
    }
}
