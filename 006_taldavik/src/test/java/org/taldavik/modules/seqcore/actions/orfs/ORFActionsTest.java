/*
 * Checks the ORF and coding-region actions on DNA, both as lists and as frame maps, and reads each
 * result back from the tab that RecordingIO recorded. setUp clears the recorded output and lowers
 * the minimum ORF length setting to 10 before every test. The 12-codon ORFs used here need that
 * lower minimum to be reported. The setting is shared state, and nothing in this class restores
 * it.
 */
package org.taldavik.modules.seqcore.actions.orfs;

import static org.junit.Assert.assertTrue;

import org.biojava.bio.seq.DNATools;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.taldavik.ibe.seqcore.sequences.RecordingIO;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;
import org.taldavik.modules.seqcore.sequences.orfs.ORFsSettings;

public class ORFActionsTest {

    /** ATG (GCT)x10 TAA on the top strand, then CC, then the reverse complement of ATG (AAA)x10 TAG. */
    static final String SEQ = "atggctgctgctgctgctgctgctgctgctgcttaaccctattttttttttttttttttttttttttttttcat";

    @Before
    public void setUp() {
        MockServices.setServices(RecordingIO.class);
        RecordingIO.clear();
        ORFsSettings.getDefault().setORFMinLength(10);
    }

    @Test
    public void listORFsAndCodingRegionsOfTheTopStrand() throws Exception {
        assertTrue(SeqNodes.perform(ListORFsAction.class, SeqNodes.node("orf", DNATools.createDNASequence(SEQ, "orf"))));
        String out = RecordingIO.text("orf (ORFs )");
        // The top-strand ORF is ATG, ten GCT and TAA, which makes 12 codons, and the reported
        // length counts the stop. The reverse-strand ORF at the end of SEQ is not counted, so the
        // list covers the top strand only.
        assertTrue(out, out.contains("1 open reading frame(s) found\nPosition 1 - Length = 12 aa\n"));
        assertTrue(out, out.contains("MAAAAAAAAA A*"));
        assertTrue(SeqNodes.perform(ListCodingRegionsAction.class, SeqNodes.node("orf", DNATools.createDNASequence(SEQ, "orf"))));
        out = RecordingIO.text("orf (Coding Regions )");
        assertTrue(out, out.contains("4 coding region(s) found\nPosition 1 - Length = 11 aa\n"));
    }

    @Test
    public void orfStartingRightAfterAStopIsListed() throws Exception {
        // This is 36 nt of ATG (GCT)x10 TAA, followed directly by ATG, 30 a and TAG. The second
        // ORF therefore starts at 36 + 1 = 37, with no gap after the first stop.
        String seq = "atggctgctgctgctgctgctgctgctgctgcttaaatgaaaaaaaaaaaaaaaaaaaaaaaaaaaaaatag";
        assertTrue(SeqNodes.perform(ListORFsAction.class, SeqNodes.node("orf2", DNATools.createDNASequence(seq, "orf2"))));
        String out = RecordingIO.text("orf2 (ORFs )");
        assertTrue(out, out.contains("2 open reading frame(s) found\nPosition 1 - Length = 12 aa\n"));
        assertTrue(out, out.contains("Position 37 - Length = 12 aa\n"));
    }

    @Test
    public void orfMapShowsTheORFsOfBothStrandsOnly() throws Exception {
        assertTrue(SeqNodes.perform(MapORFsAction.class, SeqNodes.node("orf", DNATools.createDNASequence(SEQ, "orf"))));
        String out = RecordingIO.text("orf (ORFs )");
        // top strand, frame 1: M A..A stop; the other top frames are empty
        assertTrue(out, out.contains("\n      M   A   A   A   A   A   A   A   A   A   A   *   .   ."));
        assertTrue(out, out.contains("\n        .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   .   \n"));
        // bottom strand, read right to left: M K..K stop
        assertTrue(out, out.contains(".   .   *   K   K   K   K   K   K  \n"));
        assertTrue(out, out.contains("\n       K   K   K   K   M \n"));
        assertTrue(SeqNodes.perform(MapCodingRegionsAction.class, SeqNodes.node("orf", DNATools.createDNASequence(SEQ, "orf"))));
        out = RecordingIO.text("orf (Coding Regions )");
        // Frame 2 of the top strand reads tgg, nine ctg, ctt, aac, cct and att, which gives W, ten
        // L, N, P and I. This frame has no ATG, so it appears in the coding-region map but shows
        // only dots in the ORF map.
        assertTrue(out, out.contains("\n       W   L   L   L   L   L   L   L   L   L   L   N   P   I"));
    }
}
