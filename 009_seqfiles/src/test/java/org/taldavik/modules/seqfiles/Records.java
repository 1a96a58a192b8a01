/*
 * Builds small one-record texts in the GenBank, EMBL, GenPept, UniProt and INSD XML layouts,
 * writes a text into a file on a fresh in-memory file system, and parses that file through its
 * data object. Tests join two records of one format into one text and pass it to open under a name
 * whose extension matches the format. They cast the returned data object to the kind they expect,
 * then call parse to get the records as elements.
 */
package org.taldavik.modules.seqfiles;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

/**
 * Tiny records of each format and files holding them, opened through the layer's loaders.
 */
public final class Records {

    /**
     * Only static helpers, so no instances are made.
     */
    private Records() {
    }

    /**
     * Each record carries one gene feature at 1..6 whatever the sequence length, and the whole
     * sequence sits on a single ORIGIN line after position 1, so sequences are kept short; for
     * "atgaaaaccgcg" the LOCUS length is 12.
     */
    public static String genbank(String acc, String seq) {
        return "LOCUS       " + acc + "                   " + seq.length() + " bp    DNA     linear   SYN 01-JAN-2020\n"
                + "DEFINITION  record " + acc + ".\nACCESSION   " + acc + "\nVERSION     " + acc + ".1\n"
                + "FEATURES             Location/Qualifiers\n     gene            1..6\n                     /gene=\"g" + acc + "\"\n"
                + "ORIGIN\n        1 " + seq + "\n//\n";
    }

    /**
     * Same content as genbank in EMBL line codes: the length appears on both the ID and SQ lines,
     * and the single feature is again gene 1..6.
     */
    public static String embl(String acc, String seq) {
        return "ID   " + acc + "; SV 1; linear; DNA; STD; SYN; " + seq.length() + " BP.\nXX\nAC   " + acc + ";\nXX\n"
                + "DE   record " + acc + ".\nXX\nFH   Key             Location/Qualifiers\nFH\n"
                + "FT   gene            1..6\nFT                   /gene=\"g" + acc + "\"\nXX\n"
                + "SQ   Sequence " + seq.length() + " BP;\n     " + seq + "\n//\n";
    }

    /**
     * The one Protein feature spans 1 to the sequence length, so an 8-residue sequence gives 1..8,
     * and the residues are written in lower case after ORIGIN.
     */
    public static String genpept(String acc, String seq) {
        return "LOCUS       " + acc + "                    " + seq.length() + " aa            linear   SYN 01-JAN-2020\n"
                + "DEFINITION  protein " + acc + ".\nACCESSION   " + acc + "\nVERSION     " + acc + ".1\n"
                + "FEATURES             Location/Qualifiers\n     Protein         1.." + seq.length() + "\n"
                + "                     /product=\"p" + acc + "\"\nORIGIN\n        1 " + seq.toLowerCase() + "\n//\n";
    }

    /**
     * The CHAIN feature spans the whole sequence; the weight and checksum on the SQ line are fixed
     * text, not computed from the residues.
     */
    public static String uniprot(String acc, String seq) {
        return "ID   " + acc + "_SYNTH              Reviewed;         " + seq.length() + " AA.\nAC   " + acc + ";\n"
                + "DE   RecName: Full=Protein " + acc + ";\n"
                + "FT   CHAIN         1      " + seq.length() + "       Protein " + acc + ".\n"
                + "SQ   SEQUENCE   " + seq.length() + " AA;   900 MW;  0000000000000000 CRC64;\n     " + seq + "\n//\n";
    }

    /**
     * One INSDSeq element with a single gene feature at 1..6; it is not a whole document and must
     * be wrapped by insd.
     */
    public static String insdSeq(String acc, String seq) {
        return "<INSDSeq>\n  <INSDSeq_locus>" + acc + "</INSDSeq_locus>\n  <INSDSeq_length>" + seq.length() + "</INSDSeq_length>\n"
                + "  <INSDSeq_moltype>DNA</INSDSeq_moltype>\n  <INSDSeq_topology>linear</INSDSeq_topology>\n"
                + "  <INSDSeq_definition>record " + acc + ".</INSDSeq_definition>\n"
                + "  <INSDSeq_accession-version>" + acc + ".1</INSDSeq_accession-version>\n"
                + "  <INSDSeq_feature-table>\n    <INSDFeature>\n      <INSDFeature_key>gene</INSDFeature_key>\n"
                + "      <INSDFeature_location>1..6</INSDFeature_location>\n    </INSDFeature>\n  </INSDSeq_feature-table>\n"
                + "  <INSDSeq_sequence>" + seq + "</INSDSeq_sequence>\n</INSDSeq>\n";
    }

    /**
     * Joins the INSDSeq elements with no separator inside one INSDSet after the XML declaration
     * and doctype, so two records give one set of two.
     */
    public static String insd(String... seqs) {
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE INSDSet PUBLIC \"-//NCBI//INSD INSDSeq/EN\" "
                + "\"http://www.ncbi.nlm.nih.gov/dtd/INSD_INSDSeq.dtd\">\n<INSDSet>\n" + String.join("", seqs) + "</INSDSet>\n";
    }

    /** A file with the text in a new memory file system, as its data object. */
    public static DataObject open(String name, String text) throws IOException {
        // A new memory file system for each call, so files from different tests, even with the
        // same name, never share a folder.
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData(name);
        // The try block closes the stream before DataObject.find, so the file already holds the
        // whole text when a data object is made for it.
        try (OutputStream os = fo.getOutputStream()) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return DataObject.find(fo);
    }

    /** The records of the file once parsed. */
    public static Element[] parse(SequenceDataObject dobj) {
        SrcElement src = dobj.getSource();
        // Blocks until the task returned by prepare has finished, so getAllElements reads the
        // parsed records.
        src.prepare().waitFinished();
        return src.getAllElements();
    }
}
