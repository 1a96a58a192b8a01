/*
 * Builds the fixtures shared by the feature tests: a bare 60 nt DNA sequence, the same sequence
 * held by a live sequence model, feature templates, and an EcoRI-only enzyme provider. model()
 * creates a record through a DefaultSeqModel whose source side is stubbed out and whose text
 * generator is disabled. It then sets the sequence into the record and returns the record's own
 * sequence, so features made on it go through the model. template() fills each Template field and
 * adds a REBASE reference when an enzyme is named.
 */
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
import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.model.DefaultSeqModel;
import org.mellavio.modules.seqformat.model.SeqElementImpl;
import org.mellavio.modules.seqformat.model.SrcElementImpl;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.SrcText;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.modules.seqformat.RichParserEnv;
import org.taldavik.modules.seqformat.model.RichSeqElementImpl;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * Sequences and feature templates for the feature tests, and an enzyme
 * provider that knows EcoRI only.
 */
public final class FeatureTestSupport {

    private FeatureTestSupport() {
    }

    /** A 60 nt DNA sequence. */
    public static RichSequence sequence() throws Exception {
        // Positions 4..9 of this sequence read gaattc, which is the EcoRI site that the site and
        // copy tests rely on.
        return RichSequence.Tools.createRichSequence("test",
                "atggaattcaaacccgggtttaaacccgggtttaaacccgggtttaaacccgggtttaaa", DNATools.getDNA());
    }

    /**
     * The sequence model (RichSequenceImpl) of a live record holding the 60 nt sequence, as the
     * parser leaves it; its text writer is off, as no document is open.
     */
    public static RichSequence model(boolean circular) throws Exception {
        // The environment is given null and overrides two hooks: no local source element is found,
        // and the sequence binding gets its own SrcText with the generator switched off, so model
        // edits produce no text.
        RichParserEnv env = new RichParserEnv(null) {
            @Override
            public SrcElement getLocalSrcElement(SrcElement.Impl impl) {
                return null;
            }

            @Override
            protected Binding.Seq createSeqBindingFormat(SeqElement element, SrcText text) {
                SrcText off = new SrcText(this);
                off.setGeneratorEnabled(false);
                return super.createSeqBindingFormat(element, off);
            }
        };
        // The overridden factory pairs each new RichSeqElementImpl with a RichSeqElement on the
        // given parent, which is what makes the cast hold; createSourceFormat returning null
        // leaves the record without a source element.
        RichSeqElementImpl record = (RichSeqElementImpl) new DefaultSeqModel(env) {
            @Override
            protected SeqElementImpl createSeqElementFormat(SrcElement parent) {
                RichSeqElementImpl impl = new RichSeqElementImpl(this);
                new RichSeqElement(impl, parent);
                return impl;
            }

            @Override
            protected SrcElementImpl createSourceFormat() {
                return null;
            }
        }.createSeqElement(null);
        RichSequence content = sequence();
        // Circularity is set on the content before the content goes into the record.
        content.setCircular(circular);
        record.setSequence(content);
        // notifyCreate runs after setSequence, so the record is announced with its content already
        // in place; the sequence is then read back from the record instead of using content.
        record.notifyCreate();
        return record.getSequence();
    }

    /**
     * Template of a feature of the given key on min..max (positive strand),
     * with an optional "note" qualifier and an optional REBASE reference.
     */
    public static RichFeature.Template template(String key, int min, int max, String note, String enzyme)
            throws Exception {
        RichFeature.Template t = new RichFeature.Template();
        // The location is rank 1 on the positive strand, and min and max are inclusive positions.
        t.location = new SimpleRichLocation(new SimplePosition(min), new SimplePosition(max), 1,
                RichLocation.Strand.POSITIVE_STRAND);
        // Terms come from the default ontology and are created on first use, so a repeated key
        // reuses one term.
        t.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm(key);
        t.sourceTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm("test");
        t.annotation = new SimpleRichAnnotation();
        if (note != null) {
            ((SimpleRichAnnotation) t.annotation).addNote(
                    new SimpleNote(RichObjectFactory.getDefaultOntology().getOrCreateTerm("note"), note, 1));
        }
        // Both sets are filled in even when they stay empty; they are raw TreeSets, so their
        // members are kept sorted.
        t.featureRelationshipSet = new TreeSet();
        t.rankedCrossRefs = new TreeSet();
        if (enzyme != null) {
            // The cross-reference uses database REBASE, the enzyme name as accession and version
            // 0, at rank 1; the tests expect a feature marked this way to be listed as a
            // restriction site.
            t.rankedCrossRefs.add(new SimpleRankedCrossRef(new SimpleCrossRef("REBASE", enzyme, 0), 1));
        }
        return t;
    }

    /** Restriction enzyme provider (default lookup) that knows EcoRI only. */
    public static final class EcoRIProvider implements RestrictionEnzymeProvider {

        private final RestrictionEnzyme ecoRI;

        public EcoRIProvider() throws Exception {
            // The recognition site is gaattc, with the two cut values passed to the
            // RestrictionEnzyme constructor as they stand.
            ecoRI = new RestrictionEnzyme("EcoRI", DNATools.createDNA("gaattc"), 1, 5);
        }

        @Override
        public RestrictionEnzyme getEnzyme(String enzymeName) {
            // Names are matched case-sensitively, and any other name yields null.
            return "EcoRI".equals(enzymeName) ? ecoRI : null;
        }

        @Override
        public Set getAllRestrictionEnzymes() {
            return Collections.singleton(ecoRI);
        }

        @Override
        public Set<RestrictionEnzyme> getSelectedRestrictionEnzymes() {
            // No enzyme is ever reported as selected.
            return Collections.emptySet();
        }
    }
}
