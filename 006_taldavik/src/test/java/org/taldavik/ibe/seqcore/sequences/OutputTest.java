/*
 * Runs Output.translation on two DNA sequences in three frames and checks the text it writes, read
 * back from the RecordingIO output window registered through MockServices.
 */
package org.taldavik.ibe.seqcore.sequences;

import static org.junit.Assert.assertTrue;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.junit.Test;
import org.netbeans.junit.MockServices;

public class OutputTest {

    private static Sequence seq(String name, String dna, String description) throws Exception {
        RichSequence s = RichSequence.Tools.createRichSequence(name, dna, DNATools.getDNA());
        s.setDescription(description);
        return s;
    }

    @Test
    public void threeFrameTranslationOfTwoSequences() throws Exception {
        // RecordingIO must be registered before translation opens its tab; clear empties any tab
        // text left by earlier tests.
        MockServices.setServices(RecordingIO.class);
        RecordingIO.clear();
        Output.translation(new Sequence[]{seq("one", "atgaaatttggg", "first"), seq("two", "atgcccgggttt", "second")}, 3, "tr");
        // Waits for the second sequence's title, so the output for both sequences is complete
        // before the checks.
        String out = RecordingIO.await("tr", "second");
        assertTrue(out, out.contains("\none  \u2022   3 frames translation of first\n"));
        // the second title is not built on the first one ("... of first of second")
        assertTrue(out, out.contains("\ntwo  \u2022   3 frames translation of second\n"));
        assertTrue(out, out.contains("\n      M   K   F   G   \n    1 ATG AAA TTT GGG\n"));
        assertTrue(out, out.contains("\n>one_F1\nMKFG\n"));
        // Frame 3 of atgcccgggttt starts at the third base and reads gcc cgg gtt as A R V; the
        // trailing t makes no codon.
        assertTrue(out, out.contains("\n>two%3_F3\nARV\n"));
    }
}
