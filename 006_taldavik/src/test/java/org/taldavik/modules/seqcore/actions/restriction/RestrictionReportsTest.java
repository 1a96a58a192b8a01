/*
 * Runs the restriction reports on the 44-nt sequence and on a 20-nt circle, and matches the
 * recorded text with regular expressions whose (?s) prefix lets .* cross line breaks. Before every
 * test, setUp registers RecordingIO and Provider, selects the three enzymes, turns on only the
 * isoschizomer filter and clears recorded output. Most reports are started with performSeqAction
 * directly and read with RecordingIO.await, which takes a word that the named tab has to show.
 * Site usage is started through a node instead.
 */
package org.taldavik.modules.seqcore.actions.restriction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojavax.bio.seq.RichSequence;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.util.actions.SystemAction;
import org.taldavik.ibe.seqcore.sequences.RecordingIO;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.ibe.seqcore.sequences.SeqNodes;
import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.taldavik.modules.seqcore.re.RETestSupport;

/**
 * The restriction analyses on one 44 nt sequence with EcoRI sites at 5 and 35 and a BamHI site at
 * 21, with EcoRI, BamHI and HindIII selected in the manager.
 */
public class RestrictionReportsTest {

    private Sequence seq;

    @Before
    public void setUp() throws Exception {
        MockServices.setServices(RecordingIO.class, Provider.class);
        RETestSupport.select("EcoRI", "BamHI", "HindIII");
        RETestSupport.filters(false, false, false, true, false, false);
        seq = DNATools.createDNASequence("aaaagaattcaaaaaaaaaaggatccaaaaaaaagaattcaaaa", "demo");
        RecordingIO.clear();
    }

    /** Runs the action on the sequence and waits for its output tab to print first and end. */
    private String output(Class<? extends ListAllSitesAction> c, String first) throws InterruptedException {
        // SystemAction.get returns the shared instance of the class. That instance's getName
        // supplies the text inside the brackets of the tab title.
        SystemAction a = SystemAction.get(c);
        ((ListAllSitesAction) a).performSeqAction(null, new Sequence[]{seq}, true);
        return RecordingIO.await("demo (" + a.getName() + ")", first);
    }

    @Test
    public void digestionReportListsFragmentsByLength() throws Exception {
        // EcoRI G^AATTC cuts after G at 5 and 35, and BamHI G^GATCC cuts after G at 21. This gives
        // fragments 1-5, 6-21, 22-35 and 36-44, of 5, 16, 14 and 9 nt, and the last fragment's end
        // prints as 45, one past the final base.
        SystemAction.get(DigestionReportAction.class).performSeqAction(null, new Sequence[]{seq}, true);
        String out = RecordingIO.await("demo (Digestion Report)", "Fragment");
        // The order of the enzymes in the header is not fixed, so both orders are accepted.
        assertTrue(out, out.matches("(?s).*\nDigestion with (EcoRI, BamHI|BamHI, EcoRI)\n.*"));
        // sites are given by the first base after the cut; the longest fragments come first
        assertTrue(out, out.matches("(?s).*\n16 +EcoRI +6 +BamHI +22 *\n14 +BamHI +22 +EcoRI +36 *\n"
                + "9 +EcoRI +36 +- +45 *\n5 +- +1 +EcoRI +6 *\n.*"));
    }

    @Test
    public void digestionOfACircleCutOnceGivesOneFragmentOfTheWholeLength() throws Exception {
        RichSequence ring = RichSequence.Tools.createRichSequence("ring", "aaaagaattcaaaaaaaaaa", DNATools.getDNA());
        ring.setCircular(true);
        SystemAction.get(DigestionReportAction.class).performSeqAction(null, new Sequence[]{ring}, true);
        String out = RecordingIO.await("ring (Digestion Report)", "Fragment");
        // A single EcoRI cut at 6 on a circle leaves one 20-nt fragment that runs from 6 round to
        // 6.
        assertTrue(out, out.matches("(?s).*\n20 +EcoRI +6 +EcoRI +6 *\n.*"));
    }

    @Test
    public void uniqueSitesListBamHIAndAbsentHindIII() throws Exception {
        String out = output(ListUniqueSitesAction.class, "HindIII");
        // BamHI has one site, listed at 21 where GGATCC begins rather than at 22 after the cut.
        // EcoRI has two sites and so must not appear.
        assertTrue(out, out.matches("(?s).*\nBamHI +G\\^GATCC +1 +21 .*"));
        assertFalse(out, out.matches("(?s).*\nEcoRI .*"));
    }

    @Test
    public void allSitesGiveEcoRITwice() throws Exception {
        String out = output(ListAllSitesAction.class, "HindIII");
        // EcoRI appears with its count of 2 and its first site, 5, on its own line, and its second
        // site, 35, on the next line.
        assertTrue(out, out.matches("(?s).*\nEcoRI +G\\^AATTC +2 +5 .*\n +2 +35 .*"));
    }

    @Test
    public void siteUsageCountsTheCutsOfEachSelectedEnzyme() throws Exception {
        assertTrue(SeqNodes.perform(SiteUsageAction.class, SeqNodes.node("plasmid", seq)));
        String out = RecordingIO.await("plasmid (Site Usage)", "HindIII");
        // The header uses the sequence name demo, not the node name plasmid. HindIII is selected
        // but cuts nowhere, so it shows - in place of a count.
        assertTrue(out, out.matches("(?s).*\ndemo .* Restriction site usage\n.*\nBamHI +1 +EcoRI +2 +HindIII +- *\n.*"));
    }

    @Test
    public void restrictionMapLabelsTheSites() throws Exception {
        SystemAction.get(MapAllSitesAction.class).performSeqAction(null, new Sequence[]{seq}, true);
        String out = RecordingIO.await("demo (Restriction Map)", "Restriction map");
        // The enzyme labels sit on a line above the bases, which print on one line numbered 1 to
        // 44.
        assertTrue(out, out.matches("(?s).*\n +EcoRI +BamHI +EcoRI *\n.*\n +1 aaaagaattcaaaaaaaaaaggatccaaaaaaaagaattcaaaa 44 *\n.*"));
    }

    /** Stands for the layer's Services registration of the manager. */
    public static final class Provider implements RestrictionEnzymeProvider {
        /**
         * Each method passes the call to DefaultRestrictionManager.getDefault(), so the actions
         * see the enzymes and the selection made in setUp.
         */
        public RestrictionEnzyme getEnzyme(String name) {
            return DefaultRestrictionManager.getDefault().getEnzyme(name);
        }

        public Set getAllRestrictionEnzymes() {
            return DefaultRestrictionManager.getDefault().getAllRestrictionEnzymes();
        }

        public Set<RestrictionEnzyme> getSelectedRestrictionEnzymes() {
            return DefaultRestrictionManager.getDefault().getSelectedRestrictionEnzymes();
        }
    }
}
