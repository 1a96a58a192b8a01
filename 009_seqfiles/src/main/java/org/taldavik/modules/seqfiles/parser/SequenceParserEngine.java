package org.taldavik.modules.seqfiles.parser;

import java.io.BufferedReader;
import java.io.StringReader;

import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.parser.ElementFactory;
import org.mellavio.modules.seqformat.parser.ParserEngine;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.RichSequenceIterator;
import org.taldavik.modules.seqfiles.model.ElementFormat;
import org.taldavik.modules.seqformat.parser.RichElementFactory;
import org.taldavik.modules.seqformat.parser.RichSeqInfo;
import org.openide.util.NbBundle;

/**
 * Parser engine for GenBank, EMBL, GenPept, UniProt and INSD XML files. The text is split into
 * records, each record is read alone with the BioJava reader of its format and handed to the
 * builder with its range; a record that cannot be read gives an error message at its first line.
 */
public class SequenceParserEngine implements ParserEngine {

    /** One engine per element format 1 to 5; index 0 is unused. */
    private static final SequenceParserEngine[] engines = new SequenceParserEngine[6];

    /** The element format read by this engine. */
    private final int elementFormat;

    private SequenceParserEngine(int elementFormat) {
        this.elementFormat = elementFormat;
    }

    /**
     * @return the engine of an element format (1 to 5), or null for any other value
     */
    public static synchronized SequenceParserEngine getEngine(int elementFormat) {
        // Only the five element formats get an engine. Index 0 and out-of-range values give null.
        if (elementFormat < ElementFormat.GENBANK || elementFormat > ElementFormat.INSD) {
            return null;
        }
        // Created lazily under the class lock, so each format has exactly one shared engine.
        if (engines[elementFormat] == null) {
            engines[elementFormat] = new SequenceParserEngine(elementFormat);
        }
        return engines[elementFormat];
    }

    /**
     * Reports every record of the text through the factory, which must be a
     * {@link RichElementFactory}. Offsets index the text; a record range runs from its first
     * character to the end of its last line, without the line end.
     */
    public void parse(ParserEnv env, char[] chars, ElementFactory factory) {
        // Offsets into this string equal indices into the chars given.
        String text = new String(chars);
        // A factory of any other type fails here with a ClassCastException.
        RichElementFactory rf = (RichElementFactory) factory;
        if (elementFormat == ElementFormat.INSD) {
            parseINSD(text, rf);
        } else {
            parseFlat(text, rf);
        }
    }

    /**
     * Flat files: a record begins at a line starting with LOCUS (GenBank, GenPept) or ID (EMBL,
     * UniProt) and ends with the line starting with "//", or before the next record, or at the end
     * of the text. Text outside the records that is not blank is an error.
     */
    private void parseFlat(String text, RichElementFactory factory) {
        // "ID " keeps its space so that a line starting with a longer word beginning "ID" does not
        // open a record.
        String start = (elementFormat == ElementFormat.GENBANK || elementFormat == ElementFormat.GENPEPT)
                ? "LOCUS" : "ID "; // NOI18N
        int begin = -1; // begin of the open record
        int end = -1; // end of the last line of the open record
        int outside = -1; // first non-blank line outside a record
        // A last line without '\n' ends at the end of the text, and pos then passes the length.
        for (int pos = 0; pos < text.length();) {
            int eol = text.indexOf('\n', pos);
            int lineEnd = eol < 0 ? text.length() : eol;
            // A new start line closes the open record at its last line, even if it had no "//".
            if (text.startsWith(start, pos)) {
                if (begin >= 0) {
                    readRecord(text, begin, end, factory);
                }
                begin = pos;
            } else if (begin < 0 && outside < 0 && text.substring(pos, lineEnd).trim().length() > 0) {
                outside = pos;
            }
            if (begin >= 0) {
                end = lineEnd;
                // The "//" line belongs to the record, so end is set to the end of that line
                // before the record is read.
                if (text.startsWith("//", pos)) { // NOI18N
                    readRecord(text, begin, end, factory);
                    begin = -1;
                }
            }
            pos = lineEnd + 1;
        }
        // A record cut off by the end of the text is still read.
        if (begin >= 0) {
            readRecord(text, begin, end, factory);
        }
        // One message covers all the stray text, at its first line, and comes after the records.
        if (outside >= 0) {
            factory.addMessage(new ParserMessage(ParserMessage.ERROR, outside,
                    NbBundle.getMessage(SequenceParserEngine.class, "MSG_outsideRecord")));
        }
    }

    /**
     * INSD XML: a record runs from &lt;INSDSeq&gt; through &lt;/INSDSeq&gt;; the prolog and the
     * INSDSet element around the records are not records.
     */
    private void parseINSD(String text, RichElementFactory factory) {
        final String open = "<INSDSeq>"; // NOI18N
        final String close = "</INSDSeq>"; // NOI18N
        // Each search starts after the current opening tag, so each record is visited once.
        for (int begin = text.indexOf(open); begin >= 0; begin = text.indexOf(open, begin + open.length())) {
            int next = text.indexOf(open, begin + open.length());
            int end = text.indexOf(close, begin);
            // Treated as unclosed when there is no closing tag, or when the first closing tag
            // found belongs to a later record.
            if (end < 0 || (next >= 0 && end > next)) {
                // not closed: the record runs to the next one or to the end of the text
                end = next >= 0 ? lastLineEnd(text, next) : text.length();
                // When the next tag is on the line of this one, the line end found lies before
                // begin, so the record stops at the next tag.
                if (end < begin) {
                    end = next;
                }
            } else {
                end += close.length();
            }
            readRecord(text, begin, end, factory);
        }
    }

    /** The end of the line before the offset, or the offset at a line start of the first line. */
    private static int lastLineEnd(String text, int offset) {
        // Searching from offset - 1 makes a '\n' just before the offset count. In "a\n<", offset 2
        // gives 1.
        int eol = text.lastIndexOf('\n', offset - 1);
        return eol < 0 ? offset : eol;
    }

    /**
     * Reads the record text [begin, end) and reports it, or reports an error at its begin.
     */
    private void readRecord(String text, int begin, int end, RichElementFactory factory) {
        // The added '\n' ends the last line for the reader. The reported range still excludes it.
        String record = text.substring(begin, end) + "\n";
        try {
            RichSequenceIterator it = createIterator(new BufferedReader(new StringReader(record)));
            // A record the reader yields nothing for is reported as a bad record.
            if (!it.hasNext()) {
                throw new org.biojava.bio.BioException(NbBundle.getMessage(SequenceParserEngine.class, "MSG_noSequence"));
            }
            RichSequence seq = it.nextRichSequence();
            RichSeqInfo info = factory.createSeq(seq);
            // The range is set in offsets of the whole text, not of the record string.
            info.setRange(TextBinding.ELEMENT, begin, end);
            factory.addSeq(info);
        } catch (Exception | org.biojava.bio.BioError e) {
            // BioJava also throws runtime exceptions and errors on records it cannot read
            factory.addMessage(new ParserMessage(ParserMessage.ERROR, begin,
                    NbBundle.getMessage(SequenceParserEngine.class, "MSG_badRecord", reason(e))));
        }
    }

    /** The BioJava reader of the element format, as SequenceDataObject.getSequenceIterator uses. */
    private RichSequenceIterator createIterator(BufferedReader re) {
        // The default serves INSD, the only format left after the range check in getEngine.
        switch (elementFormat) {
            case ElementFormat.GENBANK:
                return RichSequence.IOTools.readGenbankDNA(re, null);
            case ElementFormat.EMBL:
                return RichSequence.IOTools.readEMBLDNA(re, null);
            case ElementFormat.GENPEPT:
                return RichSequence.IOTools.readGenbankProtein(re, null);
            case ElementFormat.UNIPROT:
                return RichSequence.IOTools.readUniProt(re, null);
            default:
                return RichSequence.IOTools.readINSDseqDNA(re, null);
        }
    }

    /**
     * The innermost message of an exception; BioJava parse exceptions carry their reason on a
     * "Comments=" line.
     */
    private static String reason(Throwable e) {
        String msg = null;
        // Keeps the last non-blank message along the cause chain, which is the innermost one.
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c.getMessage() != null && c.getMessage().trim().length() > 0) {
                msg = c.getMessage();
            }
        }
        if (msg == null) {
            // If no exception in the chain has a message, the class name serves as the reason.
            return e.getClass().getSimpleName();
        }
        int i = msg.indexOf("Comments="); // NOI18N
        if (i >= 0) {
            int eol = msg.indexOf('\n', i);
            // 9 is the length of "Comments=". "x Comments=bad line\nmore" gives "bad line".
            msg = msg.substring(i + 9, eol < 0 ? msg.length() : eol);
        }
        return msg.trim();
    }
}
