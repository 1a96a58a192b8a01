package org.mellavio.modules.biocore.seqfiles.raw;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOListener;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojavax.Namespace;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.RichSeqIOListener;
import org.biojavax.bio.seq.io.RichSequenceFormat;

/**
 * Format of a raw sequence file: residues only, one sequence per file. White
 * space and digits are skipped. The file has no name, so the caller gives one
 * through setName; it is used as name and accession.
 */
public class RawFormat extends RichSequenceFormat.HeaderlessFormat {

    /** Residues per line when writing. */
    private static final int LINE = 60;

    /**
     * Used when setName is not called before reading.
     */
    private String name = "untitled";

    /** Sets the name (and accession) given to the sequence read. */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the whole stream as one sequence.
     *
     * @throws IllegalSymbolException if a residue is not in the alphabet of tok
     */
    @Override
    public boolean readRichSequence(BufferedReader reader, SymbolTokenization tok,
            RichSeqIOListener l, Namespace ns) throws BioException, IOException {
        // Symbols are parsed before startSequence, so an illegal residue throws before the
        // listener sees a half-begun sequence.
        SimpleSymbolList syms = new SimpleSymbolList(tok, readResidues(reader));
        l.startSequence();
        // A null namespace falls back to the default one.
        l.setNamespace(ns != null ? ns : RichObjectFactory.getDefaultNamespace());
        l.setName(name);
        // The name doubles as accession, since the file carries none.
        l.setAccession(name);
        l.setVersion(0);
        l.addSymbols(tok.getAlphabet(), syms.getSymbolArray(), 0, syms.length());
        l.endSequence();
        // False tells the caller no further sequence follows: one sequence per file.
        return false;
    }

    @Override
    public boolean readSequence(BufferedReader reader, SymbolTokenization tok,
            SeqIOListener l) throws BioException, IOException {
        SimpleSymbolList syms = new SimpleSymbolList(tok, readResidues(reader));
        l.startSequence();
        l.setName(name);
        l.addSymbols(tok.getAlphabet(), syms.getSymbolArray(), 0, syms.length());
        l.endSequence();
        return false;
    }

    /** @return every character of the stream that is neither white space nor a digit */
    protected String readResidues(BufferedReader reader) throws BioException, IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            // Dropping digits and white space removes position numbers and line breaks. Anything
            // else, punctuation included, is kept and must parse in the alphabet.
            if (!Character.isWhitespace(c) && !Character.isDigit(c)) {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    @Override
    public void writeSequence(Sequence seq, Namespace ns) throws IOException {
        // The namespace is ignored. The sequence goes to the format's own print stream.
        writeSequence(seq, getPrintStream());
    }

    /** Writes the residues, 60 per line. */
    @Override
    public void writeSequence(Sequence seq, PrintStream os) throws IOException {
        int len = seq.length();
        for (int start = 1; start <= len; start += LINE) {
            os.println(seq.subStr(start, Math.min(len, start + LINE - 1)));
        }
    }

    @Override
    public void writeSequence(Sequence seq, String format, PrintStream os) throws IOException {
        writeSequence(seq, os);
    }

    @Override
    public boolean canRead(BufferedInputStream stream) throws IOException {
        // Any stream is accepted; this check never rejects.
        return true;
    }

    @Override
    public SymbolTokenization guessSymbolTokenization(BufferedInputStream stream) throws IOException {
        // Always the DNA parser. The content is not examined.
        return RichSequence.IOTools.getDNAParser();
    }

    @Override
    public String getDefaultFormat() {
        return "Raw";
    }
}
