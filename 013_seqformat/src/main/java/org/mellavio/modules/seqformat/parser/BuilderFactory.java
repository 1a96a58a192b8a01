package org.mellavio.modules.seqformat.parser;

import org.openide.nodes.Node;

/**
 * Gives a new builder for each parse.
 */
public interface BuilderFactory extends Node.Cookie {

    DocModelBuilder createBuilder();
}
