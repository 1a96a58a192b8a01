/*
 * Exposes the active sequence of one FASTA editor component, as a one-element array, at
 * SeqProvider's component level.
 */
package org.taldavik.modules.fasta.editor;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.biojava.bio.seq.Sequence;

/** Provides the active sequence of the editor component.
 */
final class FastaEditorSupportClosure7 extends SeqProvider.ComponentLevel {
    private FastaEditorSupport.FastaEditorComponent component;

    FastaEditorSupportClosure7(FastaEditorSupport.FastaEditorComponent component) {
        this.component = component;
    }

    public final Sequence[] getSequences() {
        // The array holds whatever getActiveSequence returns, so its single entry can be null.
        return new Sequence[]{ component.getActiveSequence()};
    }

}
