/*
 * Tests a RichFeatureNode built directly on a feature of a bare sequence. Two services are
 * installed once: the EcoRI provider and a clipboard with no convertors, which the copy test reads
 * back through the default lookup. The copy test runs the context-aware Copy Sequence action on
 * the event thread. The edit test sets property values and then polls, because the changes are
 * applied asynchronously. The last test collects the note properties shown for a repeated
 * qualifier.
 */
package org.taldavik.modules.seqcore.sequences.features;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;

import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleNote;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichSequence;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.junit.MockServices;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.ExClipboard;
import org.openide.util.lookup.Lookups;
import org.taldavik.modules.seqcore.sequences.features.actions.CopyFeatureSequenceAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Feature node: the menu's Copy Sequence and edits in the
 * property sheet.
 */
public class RichFeatureNodeTest {

    /** Clipboard of the default lookup. */
    public static final class TestClipboard extends ExClipboard {

        public TestClipboard() {
            super("test");
        }

        @Override
        protected Convertor[] getConvertors() {
            // An empty convertor array leaves the contents unconverted, so the string placed by
            // the action reads back unchanged.
            return new Convertor[0];
        }
    }

    @BeforeClass
    public static void services() {
        MockServices.setServices(FeatureTestSupport.EcoRIProvider.class, TestClipboard.class);
    }

    @Test
    public void copySequenceOfTheMenuPutsTheFeatureResiduesOnTheClipboard() throws Exception {
        RichSequence seq = FeatureTestSupport.sequence();
        // Positions 4..9 of the test sequence are gaattc, which is exactly the text expected on
        // the clipboard.
        RichFeature gene = (RichFeature) seq.createFeature(FeatureTestSupport.template("gene", 4, 9, null, null));
        Node node = new RichFeatureNode(gene);

        // The action instance is bound to a lookup holding only this node, so its enabled state
        // and its work depend on that node alone.
        Action copy = ((CopyFeatureSequenceAction) SystemAction.get(CopyFeatureSequenceAction.class))
                .createContextAwareInstance(Lookups.singleton(node));
        assertTrue(copy.isEnabled());
        // invokeAndWait returns only after actionPerformed has finished on the event thread, so
        // the clipboard is read after the copy.
        EventQueue.invokeAndWait(() -> copy.actionPerformed(new ActionEvent(node, 0, "")));

        Transferable contents = Lookup.getDefault().lookup(ExClipboard.class).getContents(null);
        assertEquals("gaattc", contents.getTransferData(DataFlavor.stringFlavor));
    }

    @Test
    public void noteAndLocationEditsReachTheFeature() throws Exception {
        RichSequence seq = FeatureTestSupport.sequence();
        RichFeature gene = (RichFeature) seq.createFeature(FeatureTestSupport.template("gene", 4, 9, "old", null));
        Node node = new RichFeatureNode(gene);
        // The first property set is expected to hold both the note and the location properties.
        Node.Property<?>[] properties = node.getPropertySets()[0].getProperties();

        for (Node.Property<?> property : properties) {
            if ("note".equals(property.getName())) {
                ((Node.Property<String>) property).setValue("new");
            } else if ("location".equals(property.getName())) {
                ((Node.Property<String>) property).setValue("12..30");
            }
        }
        // the edits are posted to the request processor
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds and stops as soon as the start is 12 and the
        // first note reads new; if the deadline passes first, the asserts below report which value
        // is still stale.
        while ((gene.getLocation().getMin() != 12 || !"new".equals(gene.getNoteSet().iterator().next().getValue()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(12, gene.getLocation().getMin());
        // The text 12..30 sets both ends of the location, so the max is checked as well as the
        // min.
        assertEquals(30, gene.getLocation().getMax());
        assertEquals("new", gene.getNoteSet().iterator().next().getValue());
    }

    @Test
    public void everyNoteOfARepeatedQualifierShowsInTheSheet() throws Exception {
        RichFeature.Template t = FeatureTestSupport.template("gene", 4, 9, "first", null);
        ((SimpleRichAnnotation) t.annotation).addNote(
                new SimpleNote(RichObjectFactory.getDefaultOntology().getOrCreateTerm("note"), "second", 2));
        // Two notes of the same term, at ranks 1 and 2, make a repeated qualifier.
        RichFeature gene = (RichFeature) FeatureTestSupport.sequence().createFeature(t);
        Set<Object> notes = new HashSet<>();
        for (Node.Property<?> property : new RichFeatureNode(gene).getPropertySets()[0].getProperties()) {
            // A prefix match catches each note property even when repeated notes get distinct
            // names, and collecting the values in a set checks that both appear in any order.
            if (property.getName().startsWith("note")) {
                notes.add(property.getValue());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), notes);
    }
}
