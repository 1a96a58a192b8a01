/*
 * Holds one immutable parser message: its kind, ERROR or WARNING, the text offset used to place it
 * on a line, and the text shown for it.
 */
package org.mellavio.modules.seqformat.parser;

/**
 * A problem found while parsing, at a text offset.
 */
public final class ParserMessage {

    /**
     * Only ERROR messages lower the parse status; a message of any type becomes an annotation.
     */
    public static final int ERROR = 1;
    public static final int WARNING = 2;

    private final int type;
    private final int offset;
    private final String text;

    public ParserMessage(int type, int offset, String text) {
        this.type = type;
        this.offset = offset;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public int getOffset() {
        return offset;
    }

    public String getText() {
        return text;
    }
}
