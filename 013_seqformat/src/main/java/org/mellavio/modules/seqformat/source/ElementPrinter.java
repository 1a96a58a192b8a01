package org.mellavio.modules.seqformat.source;

/**
 * Receives the text of printed elements and the marks around their parts.
 */
public interface ElementPrinter {

    /**
     * Part mark codes. ElementBinding stores one offset per code in an array of six, so the codes
     * must stay within 0 to 5.
     */
    int ELEMENT_BEGIN = 0;
    int ELEMENT_END = 1;
    int HEADER_BEGIN = 2;
    int HEADER_END = 3;
    int BODY_BEGIN = 4;
    int BODY_END = 5;

    void print(String text) throws ElementPrinterInterruptException;

    void println(String text) throws ElementPrinterInterruptException;

    /** Marks the current position as the given part boundary of the element. */
    void mark(Element el, int what) throws ElementPrinterInterruptException;
}
