package org.mellavio.modules.seqformat.source;

import org.openide.nodes.Node;

/**
 * Gives the sequence source of a data object.
 */
public interface SrcCookie extends Node.Cookie {

    SrcElement getSource();

    /** Maps text offsets to elements. */
    interface Env extends Node.Cookie {

        /** The sequence element at the offset, else the source; null before the first parse. */
        Element findElement(int offset);
    }
}
