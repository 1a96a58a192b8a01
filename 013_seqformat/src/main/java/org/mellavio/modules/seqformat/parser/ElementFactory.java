package org.mellavio.modules.seqformat.parser;

/**
 * Collects what an engine finds.
 */
public interface ElementFactory {

    void addSeq(SeqInfo info);

    void addMessage(ParserMessage msg);
}
