/*
 * A FilterWriter that also serves as an ElementPrinter, passing printed strings straight to the
 * wrapped writer.
 */
package org.taldavik.modules.seqformat.srcgen;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;

public class RichSeqFormatter extends FilterWriter implements ElementPrinter {

    /**
     * Does nothing, so no element offsets are recorded.
     */
    public void mark(Element element, int offset)
            throws ElementPrinterInterruptException {

    }

    public void print(String s) throws ElementPrinterInterruptException {
        // Null and empty strings are skipped, and likewise println writes no newline for them.
        if (s == null || s.length() == 0) return;
        try {
            // Any IOException is dropped, so printing goes on and the lost text is not reported.
            write(s, 0, s.length());
        } catch (IOException e) {
            // write errors are ignored
        }
    }

    public void println(String s) throws ElementPrinterInterruptException {
        if (s == null || s.length() == 0) return;
        try {
            write(s, 0, s.length());
            // The line end is always "\n", whatever the platform.
            write("\n");
        } catch (IOException e) {
            // write errors are ignored
        }
    }

    public void write(String s, int off, int len) throws IOException{
        // Also reached by write("\n"), since Writer routes whole-string writes through this
        // method.
        out.write(s, off, len);
    }

    public RichSeqFormatter(Writer target) {
        super(target);
    }
}
