package org.taldavik.modules.seqcore.sequences.features;

import org.biojavax.Note;
import org.biojavax.bio.seq.RichSequence;

/**
 * Writes a new codon start in one atomic edit of the sequence and recomputes the translation of the feature.
 */
final class RichFeatureNodeClosure7 extends TranslationNoteUpdateTask
{
    RichFeatureNodeClosure7(RichFeatureNode.CodonStartProperty property, Note note, int value, RichSequence sequence)
    {
        super(property.outerNode(), note, value, sequence);
    }
}
