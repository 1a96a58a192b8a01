package org.taldavik.modules.seqcore.actions.oligo;

import static org.junit.Assert.assertTrue;

import org.biojava.bio.seq.DNATools;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.taldavik.ibe.seqcore.sequences.RecordingIO;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;

/**
 * The oligo analyses, checked against values worked out by hand from nntables.properties.
 */
public class OligoActionsTest {

    /** 16 nt, 8 GC, not self-complementary. */
    private static final String OLIGO = "aaaaaaaagggggggg";

    @Before
    public void setUp() {
        // Output tabs are looked up as RecordingIO so their text can be read back. Clearing first
        // keeps text from an earlier test from satisfying these checks.
        MockServices.setServices(RecordingIO.class);
        RecordingIO.clear();
    }

    @Test
    public void oligoTmGivesBasicSaltAndNearestNeighbourTm() throws Exception {
        assertTrue(SeqNodes.perform(OligoTmAction.class, SeqNodes.node("oligo", DNATools.createDNASequence(OLIGO, "oligo"))));
        // The tab is found by the node name followed by the action name in parentheses.
        String out = RecordingIO.text("oligo (Oligo Tm)");
        // basic: 64.9 + 41 * (8 - 16.4) / 16 = 43.375 -> 43.4
        assertTrue(out, out.contains("Basic Tm: 43.4\u00b0C"));
        // salt adjusted: 100.5 + 41 * 0.5 - 820/16 (51.25) + 16.6 * log10(0.05) = 48.153 -> 48.2
        assertTrue(out, out.contains("Salt adjusted Tm (50 mM Na+): 48.2\u00b0C"));
        // NN: dH = 2.3 (A) + 7*AA(-7.9) + AG(-7.8) + 7*GG(-8.0) + 0.1 (G) = -116.7 kcal/mol
        //     dS = 4.1 (A) + 7*AA(-22.2) + AG(-21.0) + 7*GG(-19.9) - 2.8 (G) = -314.4 e.u.
        //     Tm(1 M) = -116700 / (-314.4 + 1.987 * ln(0.25e-6 / 4)) = 335.962 K
        //     salt m = (4.29*0.5 - 3.95)e-5 * ln(0.05) + 9.4e-6 * ln(0.05)^2 = 1.3843e-4
        //     Tm = 1 / (1/335.962 + m) = 321.032 K = 47.88 C -> 47.9
        assertTrue(out, out.contains("0.25 \u00b5M oligo, 50 mM Na+): 47.9\u00b0C"));
        // salt x formamide table, 50 mM and 0%: 81.5 + 16.6*log10(0.05) + 41*0.5 - 675/16 (42.1875) = 38.2
        assertTrue(out, out.contains("|   50 |  0.3  | 38.2 |"));
    }

    @Test
    public void oligomerAnalysisGivesReverseComplementAndEpsilon() throws Exception {
        assertTrue(SeqNodes.perform(OligomerAnalysisAction.class, SeqNodes.node("oligo", DNATools.createDNASequence(OLIGO, "oligo"))));
        String out = RecordingIO.text("oligo (Oligomer Analysis)");
        // The reverse complement of aaaaaaaagggggggg is cccccccctttttttt. Lower-casing lets this
        // check pass whatever case the report prints.
        assertTrue(out, out.toLowerCase().contains("cccccccctttttttt"));
        // pairs 7*AA(27400) + AG(25000) + 7*GG(21600) = 368000, inner bases 7*A(15400) + 7*G(11500) = 188300
        assertTrue(out, out.contains("Extinction coefficient(260) = 179700.0 L/mol.cm"));
        // 8 G of 16 nt is 50.0%.
        assertTrue(out, out.contains("GC = 50.0%"));
        // single strand: 8 * 313.21 (A) + 8 * 329.21 (G) + 18.01 - 62.97 (no 5' phosphate) = 5094.4
        assertTrue(out, out.contains("Molecular Weight = 5094.4 Daltons (no 5' phosphate, ssDNA)"));
    }

    @Test
    public void dimersAndHairpinsGivePalindromeWithItsFreeEnergy() throws Exception {
        // ggaattcc is its own reverse complement, so all 8 bases pair in the self-dimer.
        assertTrue(SeqNodes.perform(DimersNHairpinsAction.class, SeqNodes.node("pal", DNATools.createDNASequence("ggaattcc", "pal"))));
        // Waits for the free-energy text instead of reading the tab at once.
        String out = RecordingIO.await("pal (Dimers and Hairpins)", "kcal/mol");
        // full self-dimer, stacks GG GA AA AT TT TC CC:
        //   dH = -8.0 - 8.2 - 7.9 - 7.2 - 7.9 - 8.2 - 8.0 = -55.4 kcal/mol
        //   dS = -19.9 - 22.2 - 22.2 - 20.4 - 22.2 - 22.2 - 19.9 = -149.0 e.u., + 0.368 * 8 pairs * ln(50/1000) = -157.819
        //   dG(37) = -55.4 + 310.15 * 0.157819 = -6.45 kcal/mol
        assertTrue(out, out.contains("1. Palindrome length = 8"));
        assertTrue(out, out.contains("= -6.45 kcal/mol"));
    }
}
