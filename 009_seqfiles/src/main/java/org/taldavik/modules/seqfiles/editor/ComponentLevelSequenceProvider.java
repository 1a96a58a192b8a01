/*
 * Adapts a sequence editor component to the component-level sequence provider type by reporting
 * that component's selected sequence.
 */
package org.taldavik.modules.seqfiles.editor;

import org.mellavio.modules.biocore.sequences.SeqProvider;
import org.biojava.bio.seq.Sequence;

/**
 * Provides the sequence currently selected in the given editor component.
 */
final class ComponentLevelSequenceProvider
extends SeqProvider.ComponentLevel
{

    private SequenceEditorSupport.SequenceEditorComponent editorComponent;

    ComponentLevelSequenceProvider(SequenceEditorSupport.SequenceEditorComponent ec) {
        editorComponent = ec;
    }
    public Sequence[] getSequences() {

        // The array always has one element, read from the component at call time, so the result
        // follows the current selection.
        return new Sequence[] {
          editorComponent.getSelectedSequence(),
        };

    }



}
