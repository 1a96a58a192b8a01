/*
 * Runs each FASTA tool on the node of a two-record file and checks the text the tool writes back
 * into the file's document. A test first stores a customizer in the static answer field, and the
 * action subclasses return it from getCustomizer in place of a dialog, so answer must be set
 * before run is called. run writes the text to a fresh memory file, checks that the action is
 * enabled for the node, performs it, waits until the document text differs from the input, and
 * then reads the text under the document's lock. The static file field keeps the last run's data
 * object, so a test can look at its reparsed records afterwards.
 */
package org.taldavik.modules.seqbeans.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.biojava.bio.seq.DNATools;
import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;
import org.taldavik.modules.fasta.FastaDataObject;
import org.taldavik.modules.seqbeans.fasta.HeaderTransformer;
import org.taldavik.modules.seqbeans.fasta.SequenceCutter;
import org.taldavik.modules.seqbeans.fasta.SequenceRemover;

/**
 * Each FASTA tool on the node of a two-record file, as its menu item runs it once the dialog
 * is answered.
 */
public class FastaToolsTest {

    /**
     * Each body is eight bases, which the cutter and extractor expectations count on, and
     * accession order (A1.1 before B2.1) is the reverse of the file order.
     */
    static final String TWO = ">B2.1|gamma one\nACGTACGT\n>A1.1|zeta two\nGGAATTCC\n";

    /** The dialogs' answers. */
    static Object answer;

    /** The file of the last run. */
    static FastaDataObject file;

    /**
     * This subclass and the three below stand in for the dialogs: each casts answer to the type
     * its action takes, so answer must hold that type when the action runs.
     */
    public static final class Cutter extends FastaCutterAction {
        protected SeqModifier.Transformer getCustomizer() {
            return (SeqModifier.Transformer) answer;
        }
    }

    public static final class Extractor extends FastaExtractAction {
        protected SeqModifier.Transformer getCustomizer() {
            return (SeqModifier.Transformer) answer;
        }
    }

    public static final class Headers extends FastaHeaderCustomizationAction {
        protected org.taldavik.modules.seqbeans.sequences.ElementModifier getCustomizer() {
            return (org.taldavik.modules.seqbeans.sequences.ElementModifier) answer;
        }
    }

    public static final class Remover extends FastaRemoverAction {
        protected org.taldavik.modules.seqbeans.sequences.ElementModifier getCustomizer() {
            return (org.taldavik.modules.seqbeans.sequences.ElementModifier) answer;
        }
    }

    /** Runs the tool on the file node and gives the file's text once it has changed. */
    static String run(Class<? extends FastaCustomizerAction> type, String text) throws Exception {
        // A new memory filesystem on every call, so each run gets its own f.fasta untouched by
        // earlier runs.
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData("f", "fasta");
        try (OutputStream os = fo.getOutputStream()) {
            os.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        FastaDataObject dobj = file = (FastaDataObject) DataObject.find(fo);
        // Called only for its effect of making the file's sequence type known before the tool
        // runs; the returned type is not used.
        dobj.getSequenceType();
        Node node = dobj.getNodeDelegate();
        FastaCustomizerAction action = SystemAction.get(type);
        // Enablement is checked on a context-aware instance over the node's lookup, as a popup
        // would make it; the run itself goes through performAction on the node array.
        assertTrue(((ContextAwareAction) action).createContextAwareInstance(Lookups.singleton(node)).isEnabled());
        action.performAction(new Node[] {node});
        StyledDocument doc = dobj.getFastaEditor().openDocument();
        // Polls up to 100 times at 100 ms; if the text never changes, the loop ends and the
        // caller's assertion fails on the unchanged text.
        for (int i = 0; i < 100 && doc.getText(0, doc.getLength()).equals(text); i++) {
            Thread.sleep(100);
        }
        // Returns only once this empty task has run on the modifier processor.
        SeqModifier.Processor.get().post(new Runnable() {
            public void run() {
            }
        }).waitFinished();
        // read under the document's lock, so that a rewrite still running is waited for
        final String[] result = new String[1];
        // The one-element array lets the runnable hand the text out of the anonymous class.
        doc.render(new Runnable() {
            public void run() {
                try {
                    result[0] = doc.getText(0, doc.getLength());
                } catch (BadLocationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return result[0];
    }

    @Test
    public void cutterKeepsTheRegionCountedFromStartOrEnd() throws Exception {
        // Start 2 with length 3 on ACGTACGT gives CGT, and on GGAATTCC gives GAA, so the start is
        // 1-based.
        answer = new SequenceCutter.Truncater(SequenceCutter.MODE_START, 2, 3);
        assertEquals(">B2.1|gamma one\nCGT\n>A1.1|zeta two\nGAA\n", run(Cutter.class, TWO));
        // In end mode, 1 and 3 keep the last three bases: CGT of ACGTACGT and TCC of GGAATTCC.
        answer = new SequenceCutter.Truncater(SequenceCutter.MODE_END, 1, 3);
        assertEquals(">B2.1|gamma one\nCGT\n>A1.1|zeta two\nTCC\n", run(Cutter.class, TWO));
    }

    @Test
    public void motifExtractorKeepsTheRegionBetweenTheMotifs() throws Exception {
        // ACGTACGT: acg sits at its start and is left out (false), with no tt, so TACGT remains;
        // GGAATTCC: no acg, so the region runs from the start to tt, which is kept (true), giving
        // GGAATT.
        answer = new SequenceCutter.MotifExtractor(DNATools.createDNA("acg"), false, DNATools.createDNA("tt"), true);
        assertEquals(">B2.1|gamma one\nTACGT\n>A1.1|zeta two\nGGAATT\n", run(Extractor.class, TWO));
    }

    @Test
    public void headersAreRebuiltFromTheirFields() throws Exception {
        // With '|' as the separator on both sides, the map swaps the two header fields, so
        // B2.1|gamma one becomes gamma one|B2.1.
        Map<Integer, Integer> fields = new HashMap<Integer, Integer>();
        fields.put(1, 2);
        fields.put(2, 1);
        answer = new HeaderTransformer('|', '|', fields);
        assertEquals(">gamma one|B2.1\nACGTACGT\n>zeta two|A1.1\nGGAATTCC\n", run(Headers.class, TWO));
    }

    @Test
    public void recordsWhoseHeaderMatchesAreRemoved() throws Exception {
        // The pattern matches the whole second header, so only the first record remains.
        answer = new SequenceRemover(".*zeta.*");
        assertEquals(">B2.1|gamma one\nACGTACGT\n", run(Remover.class, TWO));
    }

    @Test
    public void laterRecordsWithADuplicateNameAreRemoved() throws Exception {
        // No answer is needed here; the third record, named a again, goes and the first a stays.
        assertEquals(">a\nAC\n>b\nGG\n", run(FastaDuplicateRemoverAction.class, ">a\nAC\n>b\nGG\n>a\nTT\n"));
    }

    @Test
    public void recordsAreSortedByNameOrByAccession() throws Exception {
        assertEquals(">A1.1|zeta two\nGGAATTCC\n>B2.1|gamma one\nACGTACGT\n",
                run(FastaOrderingAccessionAction.class, TWO));
        // the rewritten text is parsed again: the records follow
        for (int i = 0; i < 100 && !"zeta".equals(file.getSource().getAllSeqElements()[0].getIdentifier().getName()); i++) {
            Thread.sleep(100);
        }
        assertEquals("zeta", file.getSource().getAllSeqElements()[0].getIdentifier().getName());
        assertEquals(">alpha\nGG\n>zeta\nAC\n", run(FastaOrderingNameAction.class, ">zeta\nAC\n>alpha\nGG\n"));
    }
}
