/*
 * Runs the sequence listing actions on nodes made by SeqNodes and checks the text that RecordingIO
 * records under each output tab's name. setUp registers RecordingIO as the service and clears it
 * before every test, so each test reads only its own output. The second test runs all three
 * actions before it reads any tab, which works because each action writes to a tab of its own
 * name.
 */
package org.taldavik.modules.seqcore.actions.list;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.taldavik.ibe.seqcore.sequences.RecordingIO;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;

public class ListSeqActionsTest {

    @Before
    public void setUp() {
        MockServices.setServices(RecordingIO.class);
        RecordingIO.clear();
    }

    @Test
    public void listSequencePrintsNucleicAndProteinSequences() throws Exception {
        assertTrue(SeqNodes.perform(ListNucleicAcidSeqAction.class, SeqNodes.node("dna", DNATools.createDNASequence("aacgttgcat", "s1"))));
        String out = RecordingIO.text("dna");
        assertTrue(out, out.contains("AACGTTGCAT"));
        // The 120-nt repeat needs more than one line, and the expected ruler ends at 60 followed
        // by a newline, so a line holds 60 bases.
        assertTrue(SeqNodes.perform(ListNucleicAcidSeqAction.class, SeqNodes.node("long", DNATools.createDNASequence("aacgttgcat".repeat(12), "s2"))));
        out = RecordingIO.text("long");
        // each number of the ruler ends its block of ten
        assertTrue(out, out.contains("1.......10 ........20 ........30 ........40 ........50 ........60\n"));
        assertTrue(SeqNodes.perform(ListProteinSeqAction.class, SeqNodes.node("prot", ProteinTools.createProteinSequence("MKVLAW", "p1"))));
        out = RecordingIO.text("prot");
        assertTrue(out, out.contains("MKVLAW"));
    }

    @Test
    public void complementInverseAndReverseComplementGetTheirOwnTabs() throws Exception {
        for (Class<? extends ListSeqAction> c : Arrays.<Class<? extends ListSeqAction>>asList(
                ListNucleicCompAction.class, ListNucleicInverseAction.class, ListNucleicRevCompAction.class)) {
            // For aacgttgcag the complement is ttgcaacgtc, the reverse is gacgttgcaa and the
            // reverse complement is ctgcaacgtt, which the checks below expect in upper case.
            assertTrue(c.getName(), SeqNodes.perform(c, SeqNodes.node("dna", DNATools.createDNASequence("aacgttgcag", "s1"))));
        }
        String comp = RecordingIO.text("dna (List Complement )");
        String inv = RecordingIO.text("dna (List Inverse )");
        String rc = RecordingIO.text("dna (List Reverse Complement )");
        assertTrue(comp, comp.contains("TTGCAACGTC") && comp.contains("Complement of"));
        assertTrue(inv, inv.contains("GACGTTGCAA") && inv.contains("Inverse of"));
        assertTrue(rc, rc.contains("CTGCAACGTT") && rc.contains("Reverse complement of") && rc.contains(">s1_"));
    }
}
