package org.mellavio.modules.biocore.seqfiles.gck;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOListener;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojavax.Namespace;
import org.biojavax.RichObjectFactory;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.io.RichSeqIOListener;
import org.biojavax.bio.seq.io.RichSequenceFormat;

/**
 * Reads the DNA sequence of a Gene Construction Kit (GCK) file. The file is
 * binary and big-endian: a 24-byte header, then a packet made of its length,
 * the sequence length and the sequence in ASCII. The rest of the file
 * (features and so on) is ignored. The reader passed in must be a
 * {@link DataReader}. Writing is not supported.
 */
public class GCKFormat extends RichSequenceFormat.HeaderlessFormat {

    /** Bytes of the file header, skipped. */
    private static final int HEADER = 24;

    private String name = "untitled";

    /** Sets the name (and accession) given to the sequence read. */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean readRichSequence(BufferedReader reader, SymbolTokenization tok,
            RichSeqIOListener l, Namespace ns) throws BioException, IOException {
        SimpleSymbolList syms = new SimpleSymbolList(tok, readResidues(reader));
        l.startSequence();
        l.setNamespace(ns != null ? ns : RichObjectFactory.getDefaultNamespace());
        l.setName(name);
        l.setAccession(name);
        l.setVersion(0);
        l.addSymbols(tok.getAlphabet(), syms.getSymbolArray(), 0, syms.length());
        l.endSequence();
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

    /** Reads the sequence packet from the binary stream behind the reader. */
    private static String readResidues(BufferedReader reader) throws BioException, IOException {
        if (!(reader instanceof DataReader)) {
            throw new BioException("A GCK file must be read through a GCKFormat.DataReader");
        }
        DataInputStream in = ((DataReader) reader).getDataInput();
        in.readFully(new byte[HEADER]);
        int packetLen = in.readInt();
        int seqLen = in.readInt();
        if (seqLen < 0 || seqLen > packetLen - 4) {
            throw new BioException("GCK sequence length " + seqLen
                    + " does not fit its packet of " + packetLen + " bytes");
        }
        byte[] seq = new byte[seqLen];
        in.readFully(seq);
        return new String(seq, StandardCharsets.US_ASCII);
    }

    @Override
    public void writeSequence(Sequence seq, Namespace ns) throws IOException {
        throw new UnsupportedOperationException("GCK files cannot be written");
    }

    @Override
    public void writeSequence(Sequence seq, PrintStream os) throws IOException {
        throw new UnsupportedOperationException("GCK files cannot be written");
    }

    @Override
    public void writeSequence(Sequence seq, String format, PrintStream os) throws IOException {
        throw new UnsupportedOperationException("GCK files cannot be written");
    }

    @Override
    public boolean canRead(BufferedInputStream stream) throws IOException {
        return true;
    }

    @Override
    public SymbolTokenization guessSymbolTokenization(BufferedInputStream stream) throws IOException {
        return RichSequence.IOTools.getDNAParser();
    }

    @Override
    public String getDefaultFormat() {
        return "GCK";
    }

    /**
     * A BufferedReader that carries the binary stream of a GCK file. GCKFormat
     * reads only through getDataInput, never characters through the Reader,
     * which would take bytes away from the binary stream.
     */
    public static class DataReader extends BufferedReader {

        private final DataInputStream in;

        public DataReader(Reader r, DataInputStream in) {
            super(r);
            this.in = in;
        }

        public DataInputStream getDataInput() {
            return in;
        }
    }
}
