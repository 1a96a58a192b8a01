/*
 * Exercises a FASTA file end to end through the module's loader. The tests open the file as a node
 * with one child per record, colour its text with the FASTA lexer, and rename and delete records
 * from their nodes. They also run sequence actions on record nodes, paste a sequence onto the file
 * node and justify a record. Actions run as their popup items would, with a mock global selection
 * set to the record. The document is read only after the queued edits finish.
 */
package org.taldavik.modules.fasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import org.biojava.bio.seq.DNATools;
import org.junit.BeforeClass;
import org.mellavio.modules.biocore.actions.list.ListRawDNAAction;
import org.junit.Test;
import org.netbeans.api.lexer.TokenHierarchy;
import org.netbeans.api.lexer.TokenSequence;
import org.netbeans.junit.MockServices;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.ContextGlobalProvider;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.taldavik.modules.fasta.editor.FastaTokenId;
import org.taldavik.modules.fasta.nodes.FastaSeqNode;
import org.taldavik.modules.fasta.ui.JustifySequenceAction;
import org.taldavik.modules.seqcore.actions.properties.DNAPropertiesAction;
import org.taldavik.modules.seqcore.actions.transformation.RevCompTransformerAction;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;

/**
 * The jobs of a FASTA file: its node and records, its editor's colouring, and the edits of
 * records from their nodes.
 */
public class FastaFileTest {

    /**
     * Two records; the first body spans two lines, which a reprint joins as 'ACGTACGG' at the
     * default width.
     */
    static final String TWO = ">s1 first\nACGTAC\nGG\n>s2 second\nTTTT\n";

    @Test
    public void fileOpensAsNodeWithOneChildPerRecord() throws Exception {
        FastaDataObject dobj = FastaFiles.open("two", TWO);
        assertTrue(dobj.getNodeDelegate() instanceof FastaNode);
        Node[] nodes = FastaFiles.records(dobj);
        assertEquals(2, nodes.length);
        assertTrue(nodes[0] instanceof FastaSeqNode);
        assertEquals("s1", nodes[0].getDisplayName());
        assertEquals("s2", nodes[1].getDisplayName());
        // the 008 tools find the source in the file node's lookup
        assertSame(dobj.getSource(), dobj.getNodeDelegate().getLookup().lookup(SrcElement.class));
        // The symbols come back in lower case, with both body lines of s1 joined.
        assertEquals("acgtacgg", dobj.getSequences()[0].seqString());
        // the editor's document comes from the FASTA kit
        assertTrue(dobj.getFastaEditor().openDocument() instanceof org.netbeans.modules.editor.NbEditorDocument);
    }

    @Test
    public void editorColoursHeaderPartsAndSequence() {
        TokenSequence<FastaTokenId> ts = TokenHierarchy.create(">s1 first\nACGT\n", FastaTokenId.language())
                .tokenSequence(FastaTokenId.language());
        List<FastaTokenId> ids = new ArrayList<FastaTokenId>();
        while (ts.moveNext()) {
            ids.add(ts.token().id());
        }
        // The header gives three tokens and the body line one; the space and the newlines form no
        // tokens of their own.
        assertEquals("[INDEX, NAME, DESCRIPTION, SEQUENCE]", ids.toString());
    }

    @Test
    public void recordNodeRenamesAndDeletesItsRecord() throws Exception {
        FastaDataObject dobj = FastaFiles.open("rename", TWO);
        Node[] nodes = FastaFiles.records(dobj);
        // Renaming reprints the whole record, so its body is rejoined on one line while the second
        // record stays as it was.
        nodes[0].setName("t1");
        assertEquals(">t1 first\nACGTACGG\n>s2 second\nTTTT\n", FastaFiles.text(dobj));
        nodes[1].destroy();
        assertEquals(">t1 first\nACGTACGG\n", FastaFiles.text(dobj));
    }

    /** The global selection of the menus. */
    public static final class Selection implements ContextGlobalProvider {
        /**
         * Volatile because the test thread sets it while the action reads it on the event queue.
         */
        static volatile Lookup selected = Lookup.EMPTY;

        public Lookup createGlobalContext() {
            // The proxy reads the field each time, so a new selection takes effect without a new
            // context.
            return Lookups.proxy(new Lookup.Provider() {
                public Lookup getLookup() {
                    return selected;
                }
            });
        }
    }

    /** Runs the action on the node as its popup menu item does. */
    static void perform(Class<? extends SystemAction> type, final Node node) throws Exception {
        // A context-aware instance bound only to this node, as the popup menu builds it.
        final Action a = ((ContextAwareAction) SystemAction.get(type)).createContextAwareInstance(Lookups.singleton(node));
        // The enablement check and the action both run on the event queue while the test waits;
        // the assertion makes a disabled action fail the test.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                assertTrue(a.isEnabled());
                a.actionPerformed(new ActionEvent(node, ActionEvent.ACTION_PERFORMED, ""));
            }
        });
    }

    @BeforeClass
    public static void selection() {
        // Registers the selection provider as the global context before any test runs.
        MockServices.setServices(Selection.class);
    }

    @Test
    public void sequenceOperationModifiesTheRecordInPlace() throws Exception {
        FastaDataObject dobj = FastaFiles.open("modify", TWO);
        Node record = FastaFiles.records(dobj)[0];
        Selection.selected = record.getLookup();
        // The reverse of ACGTACGG is GGCATGCA, and its complement is CCGTACGT; the header and the
        // second record stay unchanged.
        perform(RevCompTransformerAction.class, record);
        assertEquals(">s1 first\nCCGTACGT\n>s2 second\nTTTT\n", FastaFiles.text(dobj));
    }

    @Test
    public void recordNodeActionTakesThatRecordOnlyAndIsOffWhenNoSequenceFits() throws Exception {
        FastaDataObject dobj = FastaFiles.open("three", TWO + ">s3 third\nCCCC\n");
        // a filter of the record node (as in Favorites) whose lookup gives the file's provider first
        Node original = FastaFiles.records(dobj)[1];
        Node record = new FilterNode(original, null, new ProxyLookup(Lookups.singleton(dobj), original.getLookup()));
        Selection.selected = record.getLookup();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The listing action prints to standard output, so that stream is captured and then
        // restored even if the action fails.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            perform(ListRawDNAAction.class, record);
        } finally {
            System.setOut(old);
        }
        String listed = captured.toString("UTF-8");
        // Only the symbols of s2 are listed; those of s1 and s3, which the file-level provider
        // would add, are absent.
        assertTrue(listed, listed.contains("tttt"));
        assertFalse(listed, listed.contains("acgtac") || listed.contains("cccc"));
        // DNA Properties takes 101 bp and more
        assertFalse(((ContextAwareAction) SystemAction.get(DNAPropertiesAction.class))
                .createContextAwareInstance(Lookups.singleton(record)).isEnabled());
    }

    @Test
    public void pasteOnFileNodeAddsRecordFirstAndJustifyRewrapsARecord() throws Exception {
        FastaDataObject dobj = FastaFiles.open("paste", TWO);
        FastaFiles.records(dobj);
        // Pasting onto the file node puts the new record before the existing ones, with its
        // symbols in capitals.
        assertTrue(((FastaNode) dobj.getNodeDelegate()).pasteSequence(DNATools.createDNASequence("aaccggtt", "p1")));
        assertEquals(">p1\nAACCGGTT\n>s1 first\nACGTAC\nGG\n>s2 second\nTTTT\n", FastaFiles.text(dobj));
        // Index 1 is now s1, so s1 is deleted and s2 moves to index 1.
        FastaFiles.records(dobj)[1].destroy();

        // A width of 3 makes the rewrap visible; the finally block restores the default for the
        // other tests.
        SequenceSettings.getDefault().setLineWidth(3);
        try {
            perform(JustifySequenceAction.class, FastaFiles.records(dobj)[1]);
        } finally {
            SequenceSettings.getDefault().setLineWidth(SequenceSettings.DEFAULT_LINE_WIDTH);
        }
        // Justifying s2 at width 3 splits TTTT into 'TTT' and 'T', while p1 keeps its single line.
        assertEquals(">p1\nAACCGGTT\n>s2 second\nTTT\nT\n", FastaFiles.text(dobj));
    }
}
