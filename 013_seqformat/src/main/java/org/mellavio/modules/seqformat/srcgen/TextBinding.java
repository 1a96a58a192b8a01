package org.mellavio.modules.seqformat.srcgen;

import org.openide.text.PositionBounds;

/**
 * The text ranges of a bound element.
 */
public interface TextBinding {

    /** The whole record. */
    int ELEMENT = 0;
    /** The header text. */
    int HEADER = 1;
    /** The residues. */
    int BODY = 2;

    /**
     * part is ELEMENT, HEADER or BODY (0 to 2), not an ElementPrinter mark code. ElementBinding
     * throws for other values.
     */
    PositionBounds getElementRange(int part);

    /** A binding that holds member containers. */
    interface Container {

        PositionBounds findContainerBounds(Container child);
    }
}
