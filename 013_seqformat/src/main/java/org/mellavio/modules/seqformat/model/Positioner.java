package org.mellavio.modules.seqformat.model;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SeqElement;

/**
 * Chooses where new members are inserted.
 */
public interface Positioner {

    /** Insert before all members. */
    Element FIRST = new SeqElement();

    /** For each new element: {@link #FIRST}, the member to insert after, or null to append. */
    Element[] findPositions(Element[] els);

    /** A positioner that may refuse an insertion point. */
    interface Acceptor extends Positioner {

        /**
         * Returning false makes ObjectCollection append that new element instead.
         */
        boolean canInsertAfter(Element e);
    }
}
