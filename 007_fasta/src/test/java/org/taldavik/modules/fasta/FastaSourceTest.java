/*
 * Drives a FASTA data object, built from a two-record fixture with s1 and s2, through the sequence
 * source framework. One test pastes through a record node and checks the file text. Another edits
 * the document on the event thread, waits for a reparse, and checks which element objects survive,
 * the bound body text, and the order and timing of property events. The last round-trips a record
 * element through Java serialization.
 */
package org.taldavik.modules.fasta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.StyledDocument;

import org.biojava.bio.seq.DNATools;
import org.junit.Test;
import org.mellavio.modules.seqformat.parser.SeqParser;
import org.mellavio.modules.seqformat.source.SeqElement;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.mellavio.modules.seqformat.source.SrcElement;
import org.mellavio.modules.seqformat.srcgen.TextBinding;
import org.openide.util.Mutex;
import org.taldavik.ibe.seqcore.datatransfer.SeqPasteType;
import org.taldavik.modules.fasta.model.FastaSeqElementImpl;
import org.taldavik.modules.fasta.source.FastaSeqElement;

/**
 * The sequence source framework's rules as a FASTA file takes them: where a pasted record goes,
 * and how a parse of edited text merges its records into the ones already shown.
 */
public class FastaSourceTest {

    @Test
    public void pasteOnRecordNodeInsertsAfterThatRecord() throws Exception {
        FastaDataObject dobj = FastaFiles.open("pasteafter", FastaFileTest.TWO);
        SeqPasteType.SeqPasting first = (SeqPasteType.SeqPasting) FastaFiles.records(dobj)[0];
        // The pasted symbols are lowercase; the expected text shows them written uppercase on one
        // line under a bare ">p1" header, placed between s1 and s2.
        first.pasteSequence(DNATools.createDNASequence("aaccggtt", "p1"));
        assertEquals(">s1 first\nACGTAC\nGG\n>p1\nAACCGGTT\n>s2 second\nTTTT\n", FastaFiles.text(dobj));
    }

    @Test
    public void reparseKeepsRecordsByNameAndTellsListenersOnceTheUpdateIsWhole() throws Exception {
        FastaDataObject dobj = FastaFiles.open("merge", FastaFileTest.TWO);
        // Called for its effect, so the source holds parsed records before they are read.
        FastaFiles.records(dobj);
        final SrcElement source = dobj.getSource();
        SeqElement[] old = source.getAllSeqElements();
        final List<String> events = new ArrayList<String>();
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // with the records the source has when the event arrives
                StringBuilder event = new StringBuilder(((SeqElement) e.getSource()).getIdentifier().getName());
                // Each entry reads "<element> <property> with <names now in the source>", so the
                // text shows whether the update was complete when the event fired.
                event.append(' ').append(e.getPropertyName()).append(" with");
                for (SeqElement el : source.getAllSeqElements()) {
                    event.append(' ').append(el.getIdentifier().getName());
                }
                events.add(event.toString());
            }
        };
        // The same listener is on both old elements, so the list holds events from either in
        // arrival order.
        old[0].addPropertyChangeListener(listener);
        old[1].addPropertyChangeListener(listener);

        // s1 goes, s2 comes first with a shorter body, s0 is added at the end
        final StyledDocument doc = dobj.getFastaEditor().openDocument();
        // The edits run synchronously on the event thread inside Mutex.EVENT write access.
        Mutex.EVENT.writeAccess(new Mutex.ExceptionAction<Void>() {
            public Void run() throws Exception {
                // Removing everything before ">s2" deletes the whole s1 record.
                doc.remove(0, FastaFileTest.TWO.indexOf(">s2"));
                doc.insertString(doc.getLength(), ">s0\nCC\n", null);
                // Removing two of the four T's leaves s2 with the body TT.
                doc.remove(doc.getText(0, doc.getLength()).indexOf("TTTT"), 2);
                return null;
            }
        });
        // waitFinished blocks until the parse is done, so the asserts see the merged result.
        dobj.getCookie(SeqParser.class).parse(1, true, true).waitFinished();

        SeqElement[] now = source.getAllSeqElements();
        assertEquals(2, now.length);
        // This is the same object as before: s2 was matched by name and updated, not recreated.
        assertSame(old[1], now[0]);
        assertEquals("s0", now[1].getIdentifier().getName());
        FastaParserEnv env = (FastaParserEnv) dobj.getCookie(SrcCookie.Env.class);
        // The binding's body range now covers exactly the shortened text.
        assertEquals("TT", env.getBinding(now[0]).getElementRange(TextBinding.BODY).getText());
        // Both events arrive only after the source already lists s2 and s0: s2 reports a sequence
        // change, then the removed s1 reports a change of valid.
        assertEquals(Arrays.asList("s2 sequence with s2 s0", "s1 valid with s2 s0"), events);
    }

    @Test
    public void recordReadBackFromItsSerialFormKeepsNameAndSymbols() throws Exception {
        FastaDataObject dobj = FastaFiles.open("serial", FastaFileTest.TWO);
        FastaFiles.records(dobj);
        SeqElement record = dobj.getSource().getAllSeqElements()[0];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Writes the implementation cookie rather than the element; the object read back is
            // then used as a FastaSeqElement.
            out.writeObject(record.getCookie(FastaSeqElementImpl.class));
        }
        FastaSeqElement back = (FastaSeqElement) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("s1", back.getIdentifier().getName());
        // The symbols come back as the lowercase string of the parsed ACGTAC and GG body lines.
        assertEquals("acgtacgg", back.getSymbols().seqString());
    }
}
