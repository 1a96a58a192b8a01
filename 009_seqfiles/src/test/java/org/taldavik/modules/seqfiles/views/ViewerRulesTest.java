/*
 * Checks the viewer's layout and tool rules on the 100-base GenBank record. It covers how rows
 * stack when the complement and ladder rows are on, how setting the origin rotates the sequence
 * and moves its features, and where IUPAC motif matches fall on one or both strands. Each test
 * opens and shows its own file through Viewers, and the shared settings are reset to 40 columns
 * with complement and ladder off before every test.
 */
package org.taldavik.modules.seqfiles.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.biojava.bio.seq.FeatureFilter;
import org.biojavax.bio.seq.RichFeature;
import org.junit.Before;
import org.junit.Test;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqviewer.SequenceViewerComponent;
import org.taldavik.modules.seqviewer.actions.SetOriginAction;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.taldavik.modules.seqviewer.search.SequenceFindSupport;

/**
 * The rules of the viewer's layout and of its tools: rows, origin and motifs.
 */
public class ViewerRulesTest {

    @Before
    public void narrowLines() {
        // The settings are shared, so each test starts at 40 columns whatever an earlier test set.
        ViewerSettings.getDefault().setLineWidth(40);
        ViewerSettings.getDefault().setComp(false);
        ViewerSettings.getDefault().setLadder(false);
    }

    @Test
    public void rowsHoldTheLineWidthWithComplementAndLadderUnderTheSense() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        Viewers.show(dobj);
        ViewerSettings.getDefault().setComp(true);
        ViewerSettings.getDefault().setLadder(true);
        // The settings change after the tab is shown, so the file is settled before the rows are
        // read again.
        Viewers.settle(dobj);
        String[] lines = Viewers.lines(dobj);
        int sense = Arrays.asList(lines).indexOf("atggaattcaaacccgggtttaaacccgggtttaaacgcg");
        // The row right under the sense row spans the same 40 columns, and the complement follows
        // it.
        assertEquals(40, lines[sense + 1].length());
        assertEquals("taccttaagtttgggcccaaatttgggcccaaatttgcgc", lines[sense + 2]);
        // The last sense row holds bases 81 to 100, 20 long, with its complement two rows below.
        assertEquals("tagagtcgacctgcaggcat", lines[lines.length - 3]);
        assertEquals("atctcagctggacgtccgta", lines[lines.length - 1]);
    }

    @Test
    public void originMovesToTheSelectionOnACircularSequence() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        SequenceViewerComponent tab = Viewers.show(dobj);
        // A zero-length selection at 61 marks the new first base.
        Viewers.select(tab, 61, 61);
        assertTrue(Viewers.perform(tab, SetOriginAction.class));
        // Old bases 61 to 100 now come first, followed by old bases 1 to 60.
        assertEquals("ggatccaagcttgcatgctctagagtcgacctgcaggcatatggaattcaaacccgggtttaaacccgggtttaaacgcgtgtttaaacccgggtttaaa",
                Viewers.document(dobj).getSequence().seqString());
        // complement(61..72) moves to 1..12 and 1..12 to 41..52, in location order
        List<Integer> starts = new ArrayList<Integer>();
        for (Iterator<?> it = Viewers.document(dobj).getSequence().filter(new FeatureFilter.ByType("CDS")).features(); it.hasNext();) {
            starts.add(((RichFeature) it.next()).getLocation().getMin());
        }
        assertEquals(Arrays.asList(1, 41), starts);
    }

    @Test
    public void motifBlocksFollowIupacCodesOnBothStrands() throws Exception {
        SequenceDataObject dobj = Viewers.open(Viewers.GB);
        Viewers.show(dobj);
        SequenceFindSupport find = SequenceFindSupport.getInstance();
        Map<String, Object> props = find.createDefaultFindProperties();
        props.put(SequenceFindSupport.FIND_WHAT, "acccn");
        find.putFindProperties(props);
        // acccn, with n matching any base, hits bases 12 to 16, 24 to 28 and 48 to 52; each hit is
        // a pair, such as 12 and 17 for the first, and -1, -1 ends the list.
        assertArrayEquals(new int[]{12, 17, 24, 29, 48, 53, -1, -1},
                find.getBlocks(new int[]{-1, -1}, Viewers.document(dobj), 1, 100));
        props.put(SequenceFindSupport.FIND_REV_COMP, Boolean.TRUE);
        find.putFindProperties(props);
        // With the reverse complement on, ngggt is also searched: cgggt at 15 to 19 adds 15 and 20
        // after the first forward hit, and the pairs stay in position order.
        assertArrayEquals(new int[]{12, 17, 15, 20, 24, 29, 27, 32, 48, 53, 51, 56, -1, -1},
                find.getBlocks(new int[]{-1, -1}, Viewers.document(dobj), 1, 100));
    }
}
