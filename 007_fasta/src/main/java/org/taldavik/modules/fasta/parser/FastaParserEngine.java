package org.taldavik.modules.fasta.parser;

import org.mellavio.modules.biocore.sequences.RichIdentifier;
import org.mellavio.modules.biocore.sequences.SeqType;
import org.mellavio.modules.seqformat.ParserEnv;
import org.mellavio.modules.seqformat.parser.ElementFactory;
import org.mellavio.modules.seqformat.parser.ParserEngine;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.taldavik.modules.fasta.model.FastaSymbolList;
import org.openide.util.NbBundle;

/**
 * Reads the records of a FASTA text: each line starting with '>' opens a record whose header is
 * the rest of the line and whose body is the following lines up to the next header. The body is
 * read in the alphabet of the file's sequence type.
 */
public final class FastaParserEngine implements ParserEngine {

    private static final FastaParserEngine ENGINE = new FastaParserEngine();

    private FastaParserEngine() {
    }

    public static FastaParserEngine getEngine() {
        return ENGINE;
    }

    public void parse(ParserEnv env, char[] text, ElementFactory factory) {
        int format = env.getSequenceFormat();
        SymbolTokenization tok = null;
        String alphabetName = null;
        // Format 0 is handled like a failed alphabet lookup: the same error is raised and nothing
        // is parsed.
        if (format != 0) {
            try {
                FiniteAlphabet alphabet = (FiniteAlphabet) SeqType.getAlphabetForFormat(format);
                tok = alphabet.getTokenization("token");
                alphabetName = alphabet.getName();
            } catch (Exception e) {
                tok = null;
            }
        }
        if (tok == null) {
            // without a sequence type no body can be read
            factory.addMessage(new ParserMessage(ParserMessage.ERROR, 0,
                    NbBundle.getMessage(FastaParserEngine.class, "ERR_unknowntype")));
            return;
        }

        int n = text.length;
        int pos = 0;
        // text before the first header
        boolean reported = false;
        // Blank lines before the first header are allowed. Only the first non-blank one is
        // reported, at its first non-blank character, and every line up to the first '>' is
        // skipped.
        while (pos < n && text[pos] != '>') {
            int eol = lineEnd(text, pos);
            int first = firstNonBlank(text, pos, eol);
            if (first >= 0 && !reported) {
                factory.addMessage(new ParserMessage(ParserMessage.ERROR, first,
                        NbBundle.getMessage(FastaParserEngine.class, "ERR_noheader")));
                reported = true;
            }
            pos = eol < n ? eol + 1 : n;
        }

        while (pos < n) {
            int begin = pos;
            int headerEnd = lineEnd(text, pos);
            // begin is at the '>', so the header leaves out the '>' and the '\n'. For ">s1
            // first\n" at 0, headerEnd is 9 and the header is "s1 first".
            String header = new String(text, begin + 1, headerEnd - begin - 1);
            int bodyBegin = headerEnd < n ? headerEnd + 1 : n;
            // bodyEnd follows the end of the last non-blank line, so trailing blank lines are
            // outside BODY but inside ELEMENT. An empty body gives bodyBegin == bodyEnd.
            int bodyEnd = bodyBegin;
            int p = bodyBegin;
            // p is always a line start, so a '>' starts a new record only at the beginning of a
            // line.
            while (p < n && text[p] != '>') {
                int eol = lineEnd(text, p);
                if (firstNonBlank(text, p, eol) >= 0) {
                    bodyEnd = eol;
                }
                p = eol < n ? eol + 1 : n;
            }
            RichIdentifier id = RichIdentifier.createFromDescription(header.trim());
            FastaSymbolList sym;
            try {
                sym = new FastaSymbolList(tok, text, bodyBegin, bodyEnd);
            } catch (IllegalSymbolException ex) {
                factory.addMessage(new ParserMessage(ParserMessage.ERROR,
                        findIllegalLine(tok, text, bodyBegin, bodyEnd),
                        NbBundle.getMessage(FastaParserEngine.class, "ERR_illegalsymbol",
                                id.getDisplayName(), ex.getMessage())));
                // A record with an illegal symbol is still added, with empty symbols and its
                // ranges, so later records are still read.
                sym = FastaSymbolList.makeEmptyFastaSymbolList(alphabetName);
            }
            FastaSeqInfo info = new FastaSeqInfo(id, sym);
            // For ">s1 first\nACGTAC\nGG\n>s2…" ELEMENT is [0, 20), HEADER [1, 9) and BODY [10,
            // 19). ELEMENT runs to the next '>' or the end of text.
            info.setRange(TextBinding.ELEMENT, begin, p);
            info.setRange(TextBinding.HEADER, begin + 1, headerEnd);
            info.setRange(TextBinding.BODY, bodyBegin, bodyEnd);
            factory.addSeq(info);
            pos = p;
        }
    }

    /** The offset of the line end ('\n') of the line at pos, or the text length. */
    private static int lineEnd(char[] text, int pos) {
        while (pos < text.length && text[pos] != '\n') {
            pos++;
        }
        return pos;
    }

    /** The first character of [from, to) that is not white space, or -1. */
    private static int firstNonBlank(char[] text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!Character.isWhitespace(text[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The start of the first body line holding an illegal symbol. */
    private static int findIllegalLine(SymbolTokenization tok, char[] text, int from, int to) {
        int p = from;
        while (p < to) {
            // Lines are clipped at to, because the last body line ends at bodyEnd, not at its
            // '\n'.
            int eol = Math.min(lineEnd(text, p), to);
            try {
                new FastaSymbolList(tok, text, p, eol);
            } catch (IllegalSymbolException e) {
                return p;
            }
            p = eol + 1;
        }
        // If no single line fails on its own, the error is placed at the body start.
        return from;
    }
}
