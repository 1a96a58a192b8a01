package org.taldavik.modules.seqviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.biojavax.bio.seq.RichFeature;
import org.junit.Before;
import org.junit.Test;
import org.taldavik.modules.seqviewer.ViewerFiles.Viewed;
import org.taldavik.modules.seqviewer.actions.RestrictAction;
import org.taldavik.modules.seqviewer.actions.SetOriginAction;
import org.taldavik.modules.seqviewer.actions.TranslateFrameAction;
import org.taldavik.modules.seqviewer.actions.TranslateRCFrameAction;
import org.taldavik.modules.seqviewer.options.ViewerSettings;
import org.taldavik.modules.seqviewer.search.SequenceFindSupport;

/**
 * The rules of the viewer's layout and of its tools: lines, frames, sites, origin and motifs.
 */
public class ViewerRulesTest {

    @Before
    public void narrowLines() {
        ViewerSettings.getDefault().setLineWidth(40);
        ViewerSettings.getDefault().setComp(false);
        ViewerSettings.getDefault().setLadder(false);
    }

    /** The lines of the document as text, one per document line, without the label lines. */
    private static String[] text(Viewed dobj) throws Exception {
        return ViewerFiles.lines(dobj);
    }

    @Test
    public void rowsHoldTheLineWidthWithComplementAndLadderUnderTheSense() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        ViewerFiles.show(dobj);
        ViewerSettings.getDefault().setComp(true);
        ViewerSettings.getDefault().setLadder(true);
        ViewerFiles.settle(dobj);
        String[] lines = text(dobj);
        int sense = Arrays.asList(lines).indexOf("atggaattcaaacccgggtttaaacccgggtttaaacgcg");
        assertEquals(40, lines[sense + 1].length());
        assertEquals("taccttaagtttgggcccaaatttgggcccaaatttgcgc", lines[sense + 2]);
        assertEquals("tagagtcgacctgcaggcat", lines[lines.length - 3]);
        assertEquals("atctcagctggacgtccgta", lines[lines.length - 1]);
    }

    @Test
    public void framesAreWrittenOverTheirCodonsOnBothStrands() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 21, 32);
        ViewerFiles.perform(tab, TranslateFrameAction.class);
        ViewerFiles.select(tab, 41, 52);
        ViewerFiles.perform(tab, TranslateRCFrameAction.class);
        java.util.List<String> lines = Arrays.asList(text(dobj));
        // frame 3 over 21..32: codons start at 21, 24, 27, 30, the amino acid over the first base
        int row1 = lines.indexOf("atggaattcaaacccgggtttaaacccgggtttaaacgcg");
        assertEquals("                    *  T  R  V          ", lines.get(row1 - 1));
        // frame 5 over 41..52: reverse codons, the amino acid under the 3' base of the forward strand
        int row2 = lines.indexOf("tgtttaaacccgggtttaaaggatccaagcttgcatgctc");
        assertEquals("  T  *  V  R                            ", lines.get(row2 + 1));
    }

    @Test
    public void siteNamesStandOverTheirSites() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 1, 100);
        ViewerFiles.perform(tab, RestrictAction.class);
        String[] lines = text(dobj);
        assertEquals("   EcoRI                                ", lines[0]);
        int row2 = Arrays.asList(lines).indexOf("tgtttaaacccgggtttaaaggatccaagcttgcatgctc");
        assertEquals("                    BamHI HindIII       ", lines[row2 - 1]);
    }

    @Test
    public void originMovesToTheSelectionOnACircularSequence() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        SequenceViewerComponent tab = ViewerFiles.show(dobj);
        ViewerFiles.select(tab, 61, 61);
        assertTrue(ViewerFiles.perform(tab, SetOriginAction.class));
        assertEquals("ggatccaagcttgcatgctctagagtcgacctgcaggcatatggaattcaaacccgggtttaaacccgggtttaaacgcgtgtttaaacccgggtttaaa",
                ViewerFiles.document(dobj).getSequence().seqString());
        // complement(61..72) moves to 1..12 and 1..12 to 41..52, in location order
        List<Integer> starts = new ArrayList<Integer>();
        for (Iterator<?> it = ViewerFiles.document(dobj).getSequence().filter(
                new org.biojava.bio.seq.FeatureFilter.ByType("CDS")).features(); it.hasNext();) {
            starts.add(((RichFeature) it.next()).getLocation().getMin());
        }
        assertEquals(Arrays.asList(1, 41), starts);
    }

    @Test
    public void motifBlocksFollowIupacCodesOnBothStrands() throws Exception {
        Viewed dobj = ViewerFiles.open(ViewerFiles.GB);
        ViewerFiles.show(dobj);
        SequenceFindSupport find = SequenceFindSupport.getInstance();
        Map<String, Object> props = find.createDefaultFindProperties();
        props.put(SequenceFindSupport.FIND_WHAT, "acccn");
        find.putFindProperties(props);
        assertArrayEquals(new int[]{12, 17, 24, 29, 48, 53, -1, -1},
                find.getBlocks(new int[]{-1, -1}, ViewerFiles.document(dobj), 1, 100));
        props.put(SequenceFindSupport.FIND_REV_COMP, Boolean.TRUE);
        find.putFindProperties(props);
        assertArrayEquals(new int[]{12, 17, 15, 20, 24, 29, 27, 32, 48, 53, 51, 56, -1, -1},
                find.getBlocks(new int[]{-1, -1}, ViewerFiles.document(dobj), 1, 100));
    }
}
