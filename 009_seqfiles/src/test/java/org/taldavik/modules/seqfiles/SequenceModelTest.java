/*
 * Builds a small GenBank record in memory, parses it, and tests the RichSequence behind its first
 * element. Helper methods open the record under a per-test name, take out the sequence, and render
 * its features as "type location" in iteration order for string comparison. Another helper wraps
 * changes in one atomic sequence change. Each test opens its own record, so no state passes
 * between tests.
 */
package org.taldavik.modules.seqfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Feature;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.symbol.Edit;
import org.biojavax.RankedCrossRef;
import org.biojavax.RichObjectFactory;
import org.biojavax.SimpleRichAnnotation;
import org.biojavax.bio.seq.RichFeature;
import org.biojavax.bio.seq.RichLocation;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimplePosition;
import org.biojavax.bio.seq.SimpleRichLocation;
import org.junit.Test;
import org.openide.cookies.EditorCookie;
import org.openide.util.Mutex;
import org.taldavik.ibe.seqcore.sequences.AtomicModifiable;
import org.taldavik.ibe.seqcore.sequences.ExtraFeatureHolder;
import org.taldavik.ibe.seqcore.sequences.Originable;
import org.taldavik.ibe.seqcore.sequences.Translatable;
import org.taldavik.ibe.seqviewer.UndoRedoCookie;
import org.taldavik.modules.seqcore.sequences.features.FeatureLocationFilter;
import org.taldavik.modules.seqformat.model.RichSeqElementImpl;
import org.taldavik.modules.seqformat.source.RichSeqElement;
import org.taldavik.modules.seqformat.source.SeqEditSupport;

/**
 * The parsed record's sequence model. Its write lock nests for one thread and holds others
 * off until the outermost release; its features stay in location order through creation, removal
 * and an edit that stretches them (and undoing that edit gives back the parsed features); two
 * frames translated on one span are two extra features, and removing one leaves the other; a
 * record read back from its serial form keeps its name and symbols.
 */
public class SequenceModelTest {

    /**
     * Sixty bases, matching the 60 bp header and the source feature 1..60.
     */
    private static final String SEQ = "atggcaaaaaccgcgtaaggcttaccgtaaggcttaatgaaaaccgcgtaaggcttaccg";

    /**
     * The record holds a source, a gene, a two-block CDS inside that gene, and a misc_feature,
     * with SEQ as its only origin line.
     */
    private static SequenceDataObject open(String name) throws Exception {
        String text = "LOCUS       TST0001                   60 bp    DNA     linear   SYN 01-JAN-2020\n"
                + "DEFINITION  record.\nACCESSION   TST0001\nVERSION     TST0001.1\n"
                + "FEATURES             Location/Qualifiers\n     source          1..60\n"
                + "     gene            8..45\n                     /gene=\"a\"\n"
                + "     CDS             join(8..15,25..45)\n                     /gene=\"a\"\n"
                + "     misc_feature    50..58\n"
                + "ORIGIN\n        1 " + SEQ + "\n//\n";
        return (SequenceDataObject) Records.open(name, text);
    }

    private static RichSequence sequence(SequenceDataObject dobj) {
        // Parses the data object and takes the sequence of its first element, the only record
        // here.
        return ((RichSeqElement) Records.parse(dobj)[0]).getSequence();
    }

    private static String features(RichSequence seq) {
        List<String> list = new ArrayList<String>();
        // The string keeps iteration order unsorted, because that order is what the order tests
        // check.
        for (Iterator<Feature> it = seq.features(); it.hasNext();) {
            Feature f = it.next();
            list.add(f.getType() + " " + f.getLocation());
        }
        return list.toString();
    }

    private interface Change {
        /**
         * Unlike Runnable, it may throw checked exceptions, so test lambdas can call methods that
         * declare them.
         */
        void run() throws Exception;
    }

    /** Runs the change as the viewer's actions do: one atomic change of the sequence. */
    private static void atomic(RichSequence seq, final Change change) throws Exception {
        SeqEditSupport.invokeAtomicOnSequence(seq, () -> {
            try {
                change.run();
            } catch (Exception e) {
                // The atomic call takes a lambda that cannot throw checked exceptions, so failures
                // are rethrown unchecked and still fail the test.
                throw new IllegalStateException(e);
            }
        });
    }

    private static RichLocation span(int min, int max) {
        // Rank 0; min and max are inclusive one-based positions, so span(25, 45) prints as 25..45.
        return new SimpleRichLocation(new SimplePosition(min), new SimplePosition(max), 0);
    }

    @Test
    public void writeLockNestsForItsThreadAndHoldsOthersOff() throws Exception {
        final AtomicModifiable seq = (AtomicModifiable) sequence(open("lock.gb"));
        Object outer = seq.masterWriteLock();
        // The second lock is taken on the same thread while the first is held; returning here
        // without blocking shows the nesting.
        Object inner = seq.writeLock();
        Thread other = new Thread(new Runnable() {
            public void run() {
                // Blocks in writeLock until the test thread gives up every level it holds.
                seq.releaseWriteLock(seq.writeLock());
            }
        });
        other.start();
        // After 300 ms the other thread is still waiting for the lock.
        other.join(300);
        assertTrue(other.isAlive());
        seq.releaseWriteLock(inner);
        other.join(300);
        assertTrue("still held by the outer lock", other.isAlive());
        seq.releaseWriteLock(outer);
        // Releasing the outermost level frees the lock, and the other thread acquires it, releases
        // it and ends.
        other.join(5000);
        assertFalse(other.isAlive());
    }

    @Test
    public void recordReadBackFromItsSerialFormKeepsItsSymbols() throws Exception {
        RichSeqElement record = (RichSeqElement) Records.parse(open("serial.gb"))[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Serializes the implementation cookie; the object read back is used as a
            // RichSeqElement.
            out.writeObject(record.getCookie(RichSeqElementImpl.class));
        }
        RichSeqElement back = (RichSeqElement) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("TST0001", back.getIdentifier().getName());
        assertEquals(SEQ, back.getSequence().seqString());
    }

    @Test
    public void featuresStayInLocationOrder() throws Exception {
        SequenceDataObject dobj = open("order.gb");
        final RichSequence seq = sequence(dobj);
        // Opens the editor document, which the undo at the end of the test works on.
        dobj.getLookup().lookup(EditorCookie.class).openDocument();
        final RichFeature.Template misc = new RichFeature.Template();
        misc.location = span(20, 22);
        misc.typeTerm = RichObjectFactory.getDefaultOntology().getOrCreateTerm("misc_feature");
        misc.annotation = new SimpleRichAnnotation();
        // Empty annotation, relationship set and cross-reference set.
        misc.featureRelationshipSet = new TreeSet<>();
        misc.rankedCrossRefs = new TreeSet<RankedCrossRef>();
        // The new misc_feature 20..22 lands between gene 8..45 and misc_feature 50..58, ordered by
        // start.
        atomic(seq, () -> seq.createFeature(misc));
        assertEquals("[source 1..60, CDS biojavax:join:[8..15,25..45], gene 8..45, misc_feature 20..22, misc_feature 50..58]", features(seq));
        final Feature gene = seq.filter(new FeatureFilter.ByType("gene")).features().next();
        // Removal keeps the remaining features in the same order.
        atomic(seq, () -> seq.removeFeature(gene));
        final String parsed = "[source 1..60, CDS biojavax:join:[8..15,25..45], misc_feature 20..22, misc_feature 50..58]";
        assertEquals(parsed, features(seq));
        // the sequence pad's edit: 14..17 becomes seven bases, stretching what holds it; the CDS
        // loses its first block and moves past misc_feature 20..22
        Map<String, Object> hints = Collections.<String, Object>singletonMap(FeatureLocationFilter.BY_DILATATION, true);
        // Seven bases replace four at position 14, a net gain of three, so positions past 17 shift
        // by three: 20..22 becomes 23..25, 25..45 becomes 28..48, 50..58 becomes 53..61, and the
        // source now ends at 63.
        final Edit edit = new Edit(14, 4, RichSequence.Tools.createRichSequence("edited", "ccccccc", DNATools.getDNA()), hints);
        atomic(seq, () -> seq.edit(edit));
        assertEquals("[source 1..63, misc_feature 23..25, CDS 28..48, misc_feature 53..61]", features(seq));
        // undoing it in the text gives back the parsed features once the text is parsed again
        ParsingTest.Parses parses = new ParsingTest.Parses();
        // Counts parses, so the test can wait for the one the undo triggers.
        dobj.addParsingListener(parses);
        final UndoRedoCookie undo = dobj.getLookup().lookup(UndoRedoCookie.class);
        Mutex.EVENT.writeAccess(new Mutex.ExceptionAction<Void>() {
            public Void run() throws Exception {
                // The undo runs inside Mutex.EVENT write access, on the event thread.
                undo.UndoRedo().undo();
                return null;
            }
        });
        // Expects exactly one parse after the undo.
        assertEquals(1, parses.awaitMore(0));
        // The same sequence object shows the parsed features again, with the gene still removed,
        // so the reparse updated it in place.
        assertEquals(parsed, features(seq));
    }

    @Test
    public void twoFramesOnOneSpanAreTwoExtraFeatures() throws Exception {
        RichSequence seq = sequence(open("frames.gb"));
        ExtraFeatureHolder extra = (ExtraFeatureHolder) seq;
        // Frames 1 and 2 on span 25..45 each become one extra feature.
        Translatable.Tools.translateSequence((Translatable) seq, span(25, 45), new int[] {1, 2});
        assertEquals(2, extra.countExtraFeatures());
        Translatable.Tools.untranslateSequence((Translatable) seq, span(25, 45), new int[] {1});
        assertEquals(1, extra.countExtraFeatures());
        RichFeature left = extra.extraFeatures().next();
        assertEquals(Translatable.KEY_TRANSLATED, left.getType());
        // Untranslating frame 1 left the frame 2 feature on the same span.
        assertEquals(2, Translatable.Tools.getFrame(left));
        assertEquals("25..45", left.getLocation().toString());
    }

    @Test
    public void settingTheOriginKeepsTheFeaturesInOrderAndFindable() throws Exception {
        String text = "LOCUS       TST0002                   60 bp    DNA     circular SYN 01-JAN-2020\n"
                + "DEFINITION  record.\nACCESSION   TST0002\nVERSION     TST0002.1\n"
                + "FEATURES             Location/Qualifiers\n"
                + "     misc_feature    5..10\n     gene            30..40\n     misc_feature    50..55\n"
                + "ORIGIN\n        1 " + SEQ + "\n//\n";
        final RichSequence seq = sequence((SequenceDataObject) Records.open("circular.gb", text));
        // On this 60 bp circle, origin 35 maps position p to p - 34, wrapping by 60: 5..10 becomes
        // 31..36, 50..55 becomes 16..21, and 30..40 becomes 56..60 plus 1..6.
        atomic(seq, () -> ((Originable) seq).setOrigin(35));
        // The wrapped gene comes first, since its second block starts at 1.
        assertEquals("[gene biojavax:join:[56..60,1..6], misc_feature 16..21, misc_feature 31..36]", features(seq));
        for (Iterator<Feature> it = seq.features(); it.hasNext();) {
            // Each feature is still found by containsFeature after its location has changed.
            assertTrue(seq.containsFeature(it.next()));
        }
    }
}
