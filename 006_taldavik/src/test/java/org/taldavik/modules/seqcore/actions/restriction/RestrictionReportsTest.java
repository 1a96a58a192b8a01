package org.taldavik.modules.seqcore.actions.restriction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Set;

import javax.swing.Action;

import org.biojava.bio.molbio.RestrictionEnzyme;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.junit.Before;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.util.actions.SystemAction;
import org.openide.windows.IOProvider;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputListener;
import org.openide.windows.OutputWriter;
import org.taldavik.ibe.seqcore.sequences.RestrictionEnzymeProvider;
import org.taldavik.modules.seqcore.re.DefaultRestrictionManager;
import org.taldavik.modules.seqcore.re.RETestSupport;

/**
 * The restriction analyses on one 44 nt sequence with EcoRI sites at 5 and 35 and a BamHI site at
 * 21, with EcoRI, BamHI and HindIII selected in the manager.
 */
public class RestrictionReportsTest {

    static final StringWriter text = new StringWriter();

    private Sequence seq;

    @Before
    public void setUp() throws Exception {
        MockServices.setServices(RecordingIO.class, Provider.class);
        RETestSupport.select("EcoRI", "BamHI", "HindIII");
        RETestSupport.filters(false, false, false, true, false, false);
        seq = DNATools.createDNASequence("aaaagaattcaaaaaaaaaaggatccaaaaaaaagaattcaaaa", "demo");
        text.getBuffer().setLength(0);
    }

    /** Waits for the mapping thread to print first, then for the report to end. */
    private static String output(String first) throws InterruptedException {
        for (int i = 0; i < 100 && !text.toString().contains(first); i++) {
            Thread.sleep(100);
        }
        for (int n = -1; n != text.getBuffer().length(); Thread.sleep(200)) {
            n = text.getBuffer().length();
        }
        return text.toString().replace("\r", "");
    }

    @Test
    public void digestionReportListsFragmentsByLength() throws Exception {
        SystemAction.get(DigestionReportAction.class).performSeqAction(null, new Sequence[]{seq}, true);
        String out = output("Fragment");
        assertTrue(out, out.matches("(?s).*\nDigestion with (EcoRI, BamHI|BamHI, EcoRI)\n.*"));
        // sites are given by the first base after the cut; the longest fragments come first
        assertTrue(out, out.matches("(?s).*\n16 +EcoRI +6 +BamHI +22 *\n14 +BamHI +22 +EcoRI +36 *\n"
                + "9 +EcoRI +36 +- +45 *\n5 +- +1 +EcoRI +6 *\n.*"));
    }

    @Test
    public void uniqueSitesListBamHIAndAbsentHindIII() throws Exception {
        SystemAction.get(ListUniqueSitesAction.class).performSeqAction(null, new Sequence[]{seq}, true);
        String out = output("HindIII");
        assertTrue(out, out.matches("(?s).*\nBamHI +G\\^GATCC +1 +21 .*"));
        assertFalse(out, out.matches("(?s).*\nEcoRI .*"));
    }

    @Test
    public void allSitesGiveEcoRITwice() throws Exception {
        SystemAction.get(ListAllSitesAction.class).performSeqAction(null, new Sequence[]{seq}, true);
        String out = output("HindIII");
        assertTrue(out, out.matches("(?s).*\nEcoRI +G\\^AATTC +2 +5 .*\n +2 +35 .*"));
    }

    @Test
    public void absentSitesNameHindIIIOnly() throws Exception {
        SystemAction.get(ListAbsentSitesAction.class).performSeqAction(null, new Sequence[]{seq}, true);
        String out = output("HindIII");
        assertTrue(out, out.contains("HindIII"));
        assertFalse(out, out.contains("BamHI"));
    }

    @Test
    public void restrictionMapLabelsTheSites() throws Exception {
        SystemAction.get(MapAllSitesAction.class).performSeqAction(null, new Sequence[]{seq}, true);
        String out = output("Restriction map");
        assertTrue(out, out.matches("(?s).*\n +EcoRI +BamHI +EcoRI *\n.*\n +1 aaaagaattcaaaaaaaaaaggatccaaaaaaaagaattcaaaa 44 *\n.*"));
    }

    /** Stands for the layer's Services registration of the manager. */
    public static final class Provider implements RestrictionEnzymeProvider {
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

    /** Output window that writes every tab into {@link #text}. */
    public static final class RecordingIO extends IOProvider implements InputOutput {
        public InputOutput getIO(String name, boolean newIO) {
            return this;
        }

        public InputOutput getIO(String name, Action[] a) {
            return this;
        }

        public OutputWriter getStdOut() {
            return getOut();
        }

        public OutputWriter getOut() {
            return new OutputWriter(new PrintWriter(text, true)) {
                public void println(String s, OutputListener l) {
                    println(s);
                }

                public void reset() {
                }
            };
        }

        public OutputWriter getErr() {
            return getOut();
        }

        public Reader getIn() {
            return null;
        }

        public void closeInputOutput() {
        }

        public boolean isClosed() {
            return false;
        }

        public void setOutputVisible(boolean value) {
        }

        public void setErrVisible(boolean value) {
        }

        public void setInputVisible(boolean value) {
        }

        public void select() {
        }

        public boolean isErrSeparated() {
            return false;
        }

        public void setErrSeparated(boolean value) {
        }

        public boolean isFocusTaken() {
            return false;
        }

        public void setFocusTaken(boolean value) {
        }

        public Reader flushReader() {
            return null;
        }
    }
}
