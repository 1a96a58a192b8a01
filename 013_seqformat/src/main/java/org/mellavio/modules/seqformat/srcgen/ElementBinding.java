/*
 * Keeps the text ranges of one element within the document of a `SrcText` and writes or deletes
 * the element's text. `create` prints the element through `print`, which records where the
 * element's own marks fall in the printed text. It then inserts the text, and `setPrinted` turns
 * those mark offsets into position bounds. `remove` deletes the element range plus at most one
 * following line end. Subclasses can supply a formatting writer through `findFormatWriter`; if
 * that writer is also an `ElementPrinter`, it receives the marks too.
 */
package org.mellavio.modules.seqformat.srcgen;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Position;
import javax.swing.text.StyledDocument;

import org.mellavio.modules.seqformat.model.Binding;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;
import org.mellavio.modules.seqformat.source.SrcException;
import org.openide.text.PositionBounds;
import org.openide.text.PositionRef;

/**
 * The text of one element: its element, header and body ranges, and how it is printed.
 */
public abstract class ElementBinding implements TextBinding, Binding {

    protected final SrcText source;

    /** The element range. */
    protected PositionBounds wholeBounds;

    /**
     * Header and body are only set by `setRanges`, directly or from `setPrinted` with `all`; until
     * then they are null.
     */
    private PositionBounds headerBounds;
    private PositionBounds bodyBounds;
    private final Element element;

    /** Does not touch the document. */
    protected ElementBinding(Element element, SrcText source) {
        this.element = element;
        this.source = source;
    }

    public Element getElement() {
        return element;
    }

    @Override
    public PositionBounds getElementRange(int part) {
        // The part values are the `TextBinding` constants; any other value throws.
        switch (part) {
            case ELEMENT:
                return wholeBounds;
            case HEADER:
                return headerBounds;
            case BODY:
                return bodyBounds;
            default:
                throw new IllegalArgumentException("part " + part);
        }
    }

    /** This binding if its element range holds the offset, ends included. */
    public ElementBinding findBindingAt(int offset) {
        PositionBounds b = wholeBounds;
        // A binding with no range is never found. Because both ends count, adjacent members
        // sharing an offset both match, and the container resolves this by searching from the last
        // member.
        if (b != null && b.getBegin().getOffset() <= offset && offset <= b.getEnd().getOffset()) {
            return this;
        }
        return null;
    }

    protected PositionRef createPos(int offset, Position.Bias bias) {
        return source.createPos(offset, bias);
    }

    /** The writer the element is printed to; may be an {@link ElementPrinter}. */
    protected Writer findFormatWriter(Document doc, int offset, Writer target) {
        // By default marks reach only the counting printer in `print`, and the text goes straight
        // to the string target.
        return target;
    }

    public void setRanges(PositionBounds element, PositionBounds header, PositionBounds body) {
        wholeBounds = element;
        headerBounds = header;
        bodyBounds = body;
    }

    /** Prints the element on a new line at the position, ending the text with a line end. */
    void create(PositionRef at) throws SrcException {
        StyledDocument doc = source.getDocument();
        int offset = at.getOffset();
        int[] marks = new int[6];
        String text = print(getElement(), doc, offset, marks);
        // Example: in document "ab" at offset 2, the character before is 'b', so the prefix is
        // "\n". Printing "X" then inserts "\nX\n". At offset 0 no prefix is added.
        String prefix = offset > 0 && charAt(doc, offset - 1) != '\n' ? "\n" : "";
        String line = text.endsWith("\n") ? text : text + "\n";
        source.replace(offset, offset, prefix + line);
        // The base skips the prefix, and the length is that of the printed text, so the ranges
        // exclude the added line end. In the example, base is 3 and length is 1.
        setPrinted(offset + prefix.length(), text.length(), marks, true);
    }

    /** Deletes the element text and its line end. */
    void remove() throws SrcException {
        StyledDocument doc = source.getDocument();
        int begin = wholeBounds.getBegin().getOffset();
        int end = wholeBounds.getEnd().getOffset();
        // Takes one following line end only if the range is empty or does not already end in one.
        // Example: in "A\nB\n" with range 2..3, the character at 3 is '\n' and the one at 2 is
        // 'B', so end becomes 4 and "B\n" is deleted.
        if (end < doc.getLength() && charAt(doc, end) == '\n' && (end == begin || charAt(doc, end - 1) != '\n')) {
            end++;
        }
        source.replace(begin, end, "");
    }

    /** Prints the element; {@code marks[part mark]} gets the offset of each mark of that element, else -1. */
    String print(final Element el, Document doc, int offset, final int[] marks) {
        final StringWriter target = new StringWriter();
        final Writer out = findFormatWriter(doc, offset, target);
        // A writer that is also a printer gets the calls directly. Otherwise an adapter writes
        // text to it and drops marks.
        final ElementPrinter inner = out instanceof ElementPrinter ? (ElementPrinter) out : new ElementPrinter() {
            @Override
            public void print(String text) {
                write(out, text);
            }

            @Override
            public void println(String text) {
                write(out, text + "\n");
            }

            @Override
            public void mark(Element e, int what) {
            }
        };
        // Starting at -1 lets `setPrinted` tell unprinted marks apart from offset 0.
        java.util.Arrays.fill(marks, -1);
        ElementPrinter counting = new ElementPrinter() {
            @Override
            public void print(String text) throws ElementPrinterInterruptException {
                inner.print(text);
            }

            @Override
            public void println(String text) throws ElementPrinterInterruptException {
                inner.println(text);
            }

            @Override
            public void mark(Element e, int what) throws ElementPrinterInterruptException {
                // Only the element's own marks are recorded; marks of nested elements are passed
                // on but not stored. The flush makes the target length include buffered text, so
                // offsets count from the start of the printed text.
                if (e == el && what >= 0 && what < marks.length) {
                    flush(out);
                    marks[what] = target.getBuffer().length();
                }
                inner.mark(e, what);
            }
        };
        try {
            el.print(counting);
        } catch (ElementPrinterInterruptException e) {
            // the text printed so far is used
        }
        // Flushes even after an interrupt, so text still buffered in a formatting writer reaches
        // the target.
        flush(out);
        return target.toString();
    }

    /** Sets the ranges of text printed at {@code base}; a missing mark takes the nearest range end. */
    void setPrinted(int base, int length, int[] marks, boolean all) {
        // Example with length 10 and only HEADER_END = 4: the element is 0..10, the body 0..10 and
        // the header 0..4. With no marks at all, the header is the empty range 0..0.
        int eb = marks[ElementPrinter.ELEMENT_BEGIN] >= 0 ? marks[ElementPrinter.ELEMENT_BEGIN] : 0;
        int ee = marks[ElementPrinter.ELEMENT_END] >= 0 ? marks[ElementPrinter.ELEMENT_END] : length;
        PositionBounds whole = bounds(base + eb, base + ee);
        // With `all` false, header and body keep their earlier ranges.
        if (!all) {
            wholeBounds = whole;
            return;
        }
        int bb = marks[ElementPrinter.BODY_BEGIN] >= 0 ? marks[ElementPrinter.BODY_BEGIN] : eb;
        int be = marks[ElementPrinter.BODY_END] >= 0 ? marks[ElementPrinter.BODY_END] : ee;
        int hb = marks[ElementPrinter.HEADER_BEGIN] >= 0 ? marks[ElementPrinter.HEADER_BEGIN] : eb;
        int he = marks[ElementPrinter.HEADER_END] >= 0 ? marks[ElementPrinter.HEADER_END] : bb;
        setRanges(whole, bounds(base + hb, base + he), bounds(base + bb, base + be));
    }

    private PositionBounds bounds(int begin, int end) {
        // Begin and end positions are created with opposite biases.
        return new PositionBounds(createPos(begin, Position.Bias.Forward), createPos(end, Position.Bias.Backward));
    }

    static char charAt(Document doc, int offset) {
        try {
            return doc.getText(offset, 1).charAt(0);
        } catch (BadLocationException e) {
            // Out-of-range offsets read as line ends. So `create` adds no prefix when the
            // preceding character cannot be read.
            return '\n';
        }
    }

    private static void write(Writer out, String text) {
        try {
            out.write(text);
        } catch (IOException e) {
            // a StringWriter target does not fail
        }
    }

    private static void flush(Writer out) {
        try {
            out.flush();
        } catch (IOException e) {
            // a StringWriter target does not fail
        }
    }
}
