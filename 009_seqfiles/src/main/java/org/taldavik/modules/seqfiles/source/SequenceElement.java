/*
 * Renders a sequence element as flat-file text in one of several biojavax formats. print asks the
 * element's ElementFormat.Provider cookie for a format number. It writes the sequence through the
 * matching writer into an in-memory BufferStream and hands the text, minus one trailing line
 * break, to the ElementPrinter between mark calls. toString runs the same path through a
 * RichSeqElementPrinter over a string. The nested Memory implementation remembers the format
 * provider of a copied element, so a clone keeps printing in that format, and on deserialization
 * it is replaced by a new SequenceElement.
 */
package org.taldavik.modules.seqfiles.source;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.ElementPrinterInterruptException;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.INSDseqFormat;
import org.biojavax.bio.seq.io.RichSequenceFormat;
import org.taldavik.modules.seqfiles.model.ElementFormat;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.RichSeqElementPrinter;
import org.openide.ErrorManager;
import org.openide.nodes.Node;

public class SequenceElement
        extends RichSeqElement
        implements Cloneable {

    static final long serialVersionUID = 200507010147001L;

    public SequenceElement() {
        this(new Memory(), null);
    }

    public SequenceElement(final RichSequence sequence) {
        this(new Memory(sequence), null);
    }

    /**
     * The other constructors delegate here; source may be null, as in clone.
     */
    public SequenceElement(final Impl impl, final SrcElement source) {
        super(impl, source);
    }

    @Override
    public Object clone() {
        // The clone gets a new Memory built from this element, keeping its format, and no source
        // element.
        Memory impl = new Memory(this);
        SequenceElement newElement;
        return newElement = new SequenceElement(impl, null);
    }
    
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // An interrupt from the printer is swallowed, and whatever was written before it is still
        // returned.
        try {
            print(new RichSeqElementPrinter(pw));
        } catch (ElementPrinterInterruptException e) {
        }

        // Closing the PrintWriter flushes it into sw before the text is read.
        pw.close();
        return sw.toString();
    }
    
    /** Output stream collecting bytes as characters; drops one trailing line break on toString(). */
    final class BufferStream extends OutputStream {
        /**
         * Each int passed to write is cast straight to one char, with no charset decoding.
         */
        private StringBuffer b = new StringBuffer(2048);
        public BufferStream() {}
        public final void write(int i) {
            b.append((char)i);
        }
        public final String toString() {
            int len;
            // Example: "LOCUS x\r\n" becomes "LOCUS x", and "a\n\n" loses only the last '\n'; an
            // empty buffer is returned as is.
            if ((len = b.length()) > 0 && b.charAt(len - 1) == '\n') {
                b.deleteCharAt(len - 1);
                if (len > 1 && b.charAt(len - 2) == '\r')
                    b.deleteCharAt(len - 2);
            }
            return b.toString();
        }
    }

    public void print(ElementPrinter elmPrinter)
            throws ElementPrinterInterruptException {

        elmPrinter.mark(this, 0);
        elmPrinter.mark(this, 4);

        BufferStream bos = new BufferStream();
        RichSequence seq = getSequence();

        int elementFormat = 0; // no format: nothing is written
        final ElementFormat.Provider lookup = (ElementFormat.Provider)getCookie(ElementFormat.Provider.class);
        
        // Without a provider the format stays 0, no branch below matches, and an empty string is
        // printed.
        if (lookup != null) {
            elementFormat = lookup.getElementFormat();
        }

        try {
            // 1 and 3 both write GenBank, 2 writes EMBL, 4 writes UniProt and 5 writes INSDseq;
            // any other value writes nothing.
            if (elementFormat == 1) {
                RichSequence.IOTools.writeGenbank(bos, seq, null);
            } else if (elementFormat == 3) {
                RichSequence.IOTools.writeGenbank(bos, seq, null);
            } else if (elementFormat == 2) {
                RichSequence.IOTools.writeEMBL(bos, seq, null);
            } else if (elementFormat == 4) {
                RichSequence.IOTools.writeUniProt(bos, seq, null);
            } else if (elementFormat == 5) {
                // The INSDseq format writes through a PrintStream wrapped around bos, and the
                // flush pushes any bytes it holds into bos before bos is read.
                RichSequenceFormat format = new INSDseqFormat();
                PrintStream ps = new PrintStream(bos);
                format.setPrintStream(ps);
                format.writeSequence(seq, (org.biojavax.Namespace) null);
                ps.flush();
            }
        } catch (IOException e) {
            // A write failure is reported, not rethrown, so whatever was written before it is
            // still printed below.
            ErrorManager em = ErrorManager.getDefault();
            em.annotate(e, "IOException writing sequence");
            em.notify(e);
        }

        // Marks 0 and 4 come before the text and marks 5 and 1 after it, the second pair in
        // reverse order of the first.
        elmPrinter.print(bos.toString());

        elmPrinter.mark(this, 5);
        elmPrinter.mark(this, 1);
    }

    /**
     * Serializable implementation that also keeps the format provider of the element it was copied
     * from.
     */
    static final class Memory
            extends RichSeqElement.Memory implements Impl {

        static final long serialVersionUID = 200312170957001L;

        /** The format of the copied element, so that a copy prints in the same format. */
        private transient ElementFormat.Provider format;

        public Memory() {
        }
        
        public Memory(final RichSequence sequence) {
            super( sequence );
        }

        /**
         * The provider may be null; getCookie then falls back to the inherited lookup.
         */
        public Memory(final SequenceElement element) {
            super( element );
            format = (ElementFormat.Provider) element.getCookie(ElementFormat.Provider.class);
        }

        @Override
        public <T extends Node.Cookie> T getCookie(Class<T> type) {
            if (type == ElementFormat.Provider.class && format != null) {
                return type.cast(format);
            }
            return super.getCookie(type);
        }

        /**
         * Because format is transient it is null after deserialization, and the Memory read from
         * the stream is replaced by a new SequenceElement around it with no source element.
         */
        public final Object readResolve() {
            return new SequenceElement(this, null);
        }
    }

    public  static interface Impl
            extends RichSeqElement.Impl {

        static final long serialVersionUID = 200506300214001L;
    }
}
