package org.mellavio.modules.seqformat.model;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.text.StyledDocument;

import org.junit.Test;
import org.mellavio.modules.biocore.sequences.Identifier;
import org.mellavio.modules.seqformat.model.Fixture.Rec;
import org.mellavio.modules.seqformat.model.Fixture.RecImpl;
import org.mellavio.modules.seqformat.model.Fixture.TestObject;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.ElementPrinter;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.openide.text.PositionBounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class SeqFormatTest {

    private static final String TEXT = ">a\nACGT\n>b\nTT\n!oops\n";

    private static TestObject parsed(String text) throws Exception {
        TestObject obj = Fixture.create(text);
        obj.env().getParser().parse(1, true, true).waitFinished();
        return obj;
    }

    private static String range(TestObject obj, Element el, int part) {
        PositionBounds b = obj.env().getBinding(el).getElementRange(part);
        return b.getBegin().getOffset() + "-" + b.getEnd().getOffset();
    }

    private static String text(TestObject obj) throws Exception {
        StyledDocument doc = obj.getEditor().openDocument();
        return doc.getText(0, doc.getLength());
    }

    @Test
    public void parseBuildsOneElementPerRecordWithRangesAndMessages() throws Exception {
        TestObject obj = parsed(TEXT);
        SrcElement src = obj.getSource();
        SeqElement[] els = src.getAllSeqElements();
        assertEquals(2, els.length);
        assertEquals("a", els[0].getIdentifier().getName());
        assertEquals("b", els[1].getIdentifier().getName());
        assertEquals("0-8", range(obj, els[0], TextBinding.ELEMENT));
        assertEquals("8-14", range(obj, els[1], TextBinding.ELEMENT));
        assertEquals("8-11", range(obj, els[1], TextBinding.HEADER));
        assertEquals("11-14", range(obj, els[1], TextBinding.BODY));
        assertSame(els[1], obj.env().findElement(8));
        assertEquals(SrcElement.STATUS_PARTIAL, src.getStatus());
        ParserMessage msg = obj.events.get(0).getMessages().iterator().next();
        assertEquals(14, msg.getOffset());
        assertEquals("oops", msg.getText());
    }

    @Test
    public void lockNestsAndDeliversCommittedEventsOnceAfterOutermostRelease() throws Exception {
        final Fixture.Model model = new Fixture.Model(null);
        RecImpl impl = new RecImpl(model);
        new Rec(impl, null, "");
        final List<String> got = new ArrayList<String>();
        impl.addPropertyChangeListener(e -> got.add(e.getPropertyName()));
        Object outer = impl.takeLock();
        Object inner;
        synchronized (impl.getModelLock()) {
            inner = impl.takeLock();
        }
        impl.fireOwnPropertyChange(new PropertyChangeEvent(impl.getElement(), "committed", 1, 2));
        impl.commit();
        impl.fireOwnPropertyChange(new PropertyChangeEvent(impl.getElement(), "aborted", 1, 2));
        Thread other = new Thread(() -> {
            synchronized (model.getLock()) {
                model.releaseLock(model.takeLock());
            }
        });
        other.start();
        while (other.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        impl.releaseLock(inner);
        assertEquals(Collections.emptyList(), got);
        synchronized (impl.getModelLock()) {
            impl.releaseLock(outer);
        }
        other.join(5000);
        assertFalse(other.isAlive());
        assertEquals(Arrays.asList("committed"), got);
    }

    @Test
    public void sourcePrintsItsMembersInOrderBetweenItsMarks() throws Exception {
        TestObject obj = parsed(">a\nACGT\n>b\nTT\n");
        final SrcElement src = obj.getSource();
        final StringBuilder out = new StringBuilder();
        src.print(new ElementPrinter() {
            @Override
            public void print(String text) {
                out.append(text);
            }

            @Override
            public void println(String text) {
                out.append(text).append('\n');
            }

            @Override
            public void mark(Element el, int what) {
                if (el == src) {
                    out.append('[').append(what).append(']');
                }
            }
        });
        assertEquals("[0]>a\nACGT\n>b\nTT\n[1]", out.toString());
    }

    @Test
    public void renamingALiveElementRewritesItsText() throws Exception {
        TestObject obj = parsed(TEXT);
        text(obj);
        SeqElement b = obj.getSource().getAllSeqElements()[1];
        b.setIdentifier(Identifier.create("zz"));
        assertEquals(">a\nACGT\n>zz\nTT\n!oops\n", text(obj));
        assertEquals("8-15", range(obj, b, TextBinding.ELEMENT));
        assertEquals("12-15", range(obj, b, TextBinding.BODY));
    }

    @Test
    public void addedElementIsWrittenAfterTheMarkedOne() throws Exception {
        TestObject obj = parsed(">a\nACGT\n>b\nTT\n");
        text(obj);
        SrcElement src = obj.getSource();
        src.getAllSeqElements()[0].markCurrent(true);
        src.addSeqElements(new SeqElement[] {Rec.memory("n", "GG\n")});
        assertEquals(">a\nACGT\n>n\nGG\n>b\nTT\n", text(obj));
        SeqElement added = src.getAllSeqElements()[1];
        assertEquals("n", added.getIdentifier().getName());
        assertEquals("8-14", range(obj, added, TextBinding.ELEMENT));
    }
}
