package org.mellavio.modules.biocore.seqfiles.gck;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.mellavio.modules.biocore.seqfiles.raw.RawFormat;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojavax.Namespace;

/**
 * Reads the DNA sequence of a Gene Construction Kit (GCK) file. The file is
 * binary and big-endian: a 24-byte header, then a packet made of its length,
 * the sequence length and the sequence in ASCII. The rest of the file
 * (features and so on) is ignored. The reader passed in must be a
 * {@link DataReader}. Writing is not supported.
 */
public class GCKFormat extends RawFormat {

    /** Bytes of the file header, skipped. */
    private static final int HEADER = 24;

    /** Reads the sequence packet from the binary stream behind the reader. */
    @Override
    protected String readResidues(BufferedReader reader) throws BioException, IOException {
        // Reading characters would pull bytes through the decoder, and a plain BufferedReader has
        // no binary stream behind it, so it is refused.
        if (!(reader instanceof DataReader)) {
            throw new BioException("A GCK file must be read through a GCKFormat.DataReader");
        }
        DataInputStream in = ((DataReader) reader).getDataInput();
        // readFully throws EOFException when the file is shorter than the header, rather than
        // reading a partial one.
        in.readFully(new byte[HEADER]);
        // readInt reads four bytes big-endian, as the file stores them.
        int packetLen = in.readInt();
        int seqLen = in.readInt();
        // The four bytes of the length field count in the packet, so a 10-byte packet holds at
        // most 6 residues. A negative length is refused before the array is made.
        if (seqLen < 0 || seqLen > packetLen - 4) {
            throw new BioException("GCK sequence length " + seqLen
                    + " does not fit its packet of " + packetLen + " bytes");
        }
        byte[] seq = new byte[seqLen];
        in.readFully(seq);
        // Bytes above 0x7F decode to the replacement character, not to a residue letter.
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
