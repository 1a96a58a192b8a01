/*
 * Runs the DNA and protein property actions on one node each and checks single lines of the
 * recorded report. RecordingIO is registered and cleared before every test.
 */
package org.taldavik.modules.seqcore.actions.properties;

import static org.junit.Assert.assertTrue;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.ProteinTools;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.taldavik.ibe.seqcore.sequences.RecordingIO;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;

public class PropertiesActionsTest {

    /** 120 nt: DNA properties are for sequences over 100 nt. */
    private static final String DNA = "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt"
            + "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt" + "aacgtacgtt";

    @Before
    public void setUp() {
        MockServices.setServices(RecordingIO.class);
        RecordingIO.clear();
    }

    @Test
    public void dnaProperties() throws Exception {
        assertTrue(SeqNodes.perform(DNAPropertiesAction.class, SeqNodes.node("dna", DNATools.createDNASequence(DNA, "d"))));
        String out = RecordingIO.text("dna (Properties)");
        assertTrue(out, out.contains("\nLength = 0.12 kB\n"));
        // Each 10-nt unit aacgtacgtt holds 3 A, 3 T, 2 C and 2 G, so the 120-nt sequence is
        // 30/30/20/20%, with AT 60% and GC 40%. Its length of 120 nt prints as 0.12 kB.
        assertTrue(out, out.contains("\n   A = 30.0%  T = 30.0%\n   C = 20.0%  G = 20.0%\n  AT = 60.0% GC = 40.0%\n"));
        assertTrue(out, out.contains("\nMW = 74.05 kDa (no 5' phosphate, dsDNA)\n"));
    }

    @Test
    public void proteinProperties() throws Exception {
        assertTrue(SeqNodes.perform(ProteinPropertiesAction.class, SeqNodes.node("prot", ProteinTools.createProteinSequence("MKWYCCDEAVIL*", "p"))));
        String out = RecordingIO.text("prot (Properties)");
        // the final stop is dropped
        assertTrue(out, out.contains("\nNumber of amino acids: 12\n"));
        // Once the stop is dropped, 2 of the 12 residues are Cys, and 2 / 12 gives 16.7%.
        assertTrue(out, out.contains("\n  Cys (C)     2  16.7%\n"));
        // 1 Trp * 5500 + 1 Tyr * 1490 (+ 1 cystine * 125)
        assertTrue(out, out.contains("\nEC = 7115 M-1 cm-1 (all Cys residues form cystines)\n"));
        // When every Cys is reduced, the cystine term of 125 drops out, leaving 5500 + 1490 =
        // 6990.
        assertTrue(out, out.contains("\nEC = 6990 M-1 cm-1 (all Cys residues are reduced)\n"));
    }
}
