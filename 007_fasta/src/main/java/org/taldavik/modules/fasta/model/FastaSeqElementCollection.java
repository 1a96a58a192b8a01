/*
 * Keeps the FASTA sequence elements under the "seqelement" key of the generic object collection
 * and builds each one through the creator. It also says where new children go: every child is
 * placed after the same spot, which is the last marked element, or the start when none is marked.
 */
package org.taldavik.modules.fasta.model;

import java.util.Arrays;

import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.model.ElementCreator;
import org.mellavio.modules.seqformat.model.ElementEvents;
import org.mellavio.modules.seqformat.model.ElementImpl;
import org.mellavio.modules.seqformat.model.ObjectCollection;
import org.mellavio.modules.seqformat.model.Positioner;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.taldavik.modules.fasta.source.FastaSeqElement;

final class FastaSeqElementCollection extends ObjectCollection
                                           implements Positioner.Acceptor {

    static final FastaSeqElement[] EMPTY = new FastaSeqElement[0];

    public FastaSeqElementCollection(Binding.Container container,
                                     ElementCreator creator,
                                     ElementEvents events) {
        super(container, creator, events, "seqelement");
    }

    protected final ElementImpl createElement(Element el) {
        return creator.createSeqElement((SrcElement)el);
    }

    protected final Element[] createEmpty(int size) {
        // Requests for zero elements share the one EMPTY array instead of allocating a new one.
        return size == 0 ? (Element[])EMPTY : new FastaSeqElement[size];
    }

    public final Element[] findPositions(Element[] children) {
        Element[] offsets = new Element[children.length];
        Element start = Positioner.FIRST;
        Element[] elements = getElements();
        // Later marked elements overwrite earlier ones. For elements a, b (marked) and c (marked),
        // start ends as c, and two children get the offsets c, c.
        for(int i = 0; i < elements.length; i++)
            if(elements[i].isMarked())
                start = elements[i];
        Arrays.fill(offsets, start);
        return offsets;
    }

    public final boolean canInsertAfter(Element offset) {
        return true;
    }
}
