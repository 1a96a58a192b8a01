package org.mellavio.modules.seqformat.parser;

import org.mellavio.modules.seqformat.ParserEnv;
import org.openide.nodes.Node;

/**
 * Reads the records of one format.
 */
public interface ParserEngine extends Node.Cookie {

    /**
     * Reports each record of the text through {@link ElementFactory#addSeq} and each problem
     * through {@link ElementFactory#addMessage}. Offsets index {@code text}, whose line ends are
     * {@code '\n'}. Stateless; does not throw.
     */
    void parse(ParserEnv env, char[] text, ElementFactory factory);
}
