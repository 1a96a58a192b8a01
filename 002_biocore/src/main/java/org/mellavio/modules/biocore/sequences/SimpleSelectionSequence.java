/*
 * Holds a sequence selected from another rich sequence, together with that parent and the location
 * it came from. Both are stored exactly as passed and returned unchanged by the two getters. As in
 * the shadow class, a null name is stored as the empty string.
 */
package org.mellavio.modules.biocore.sequences;

import org.biojava.bio.symbol.SymbolList;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;

/**
 * A plain rich sequence that remembers the sequence and the location it was
 * selected from. Made by RichSequenceFactory.createSelectionSequence.
 */
class SimpleSelectionSequence extends SimpleRichSequence implements SelectionSequence {

    private final RichSequence parent;
    private final RichLocation location;

    SimpleSelectionSequence(RichIdentifier id, SymbolList syms, RichSequence parent, RichLocation location) {
        super(id.getNamespace(), id.getName() == null ? "" : id.getName(), id.getAccession(),
                id.getVersion(), syms, 0.0);
        this.parent = parent;
        this.location = location;
    }

    @Override
    public RichSequence getParent() { return parent; }

    @Override
    public RichLocation getSelectionLocation() { return location; }
}
