package org.mellavio.modules.seqformat.srcgen;

import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.source.SrcElement;

/**
 * The text of a source: the whole document.
 */
public abstract class SrcBinding extends ElementBinding implements Binding.Source {

    public SrcBinding(SrcElement source, SrcText text) {
        super(source, text);
    }

    /** The source holds every offset. */
    @Override
    public ElementBinding findBindingAt(int offset) {
        // wholeBounds is not checked, so this matches even before ranges are set.
        return this;
    }
}
