/*
 * Checks how the GenBank parser reports a malformed record and that settings changes start new
 * parses. Parses collects the messages of each parse event, and awaitMore polls its count, since
 * parses end asynchronously. A test adds the listener, parses through Records, and then waits for
 * a count above a baseline it has noted.
 */
package org.taldavik.modules.seqfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.mellavio.modules.seqformat.parser.ParserMessage;
import org.mellavio.modules.seqformat.parser.Parsing;
import org.openide.cookies.EditorCookie;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * A malformed record gives one error at its first line and the others stay records; a change
 * of the autoparsing limit or of the error-annotation setting parses the file again.
 */
public class ParsingTest {

    /** Collects the messages of every parse of the data object. */
    static final class Parses implements Parsing.Listener {
        /**
         * One entry per parse, in the order the events arrive; the add and the count are
         * synchronized, so the polling test sees the list's updates.
         */
        final List<Collection<ParserMessage>> events = new ArrayList<Collection<ParserMessage>>();

        public synchronized void objectParsed(Parsing.Event e) {
            events.add(e.getMessages());
        }

        synchronized int count() {
            return events.size();
        }

        /**
         * Polls up to 100 times at 100 ms; on timeout it returns a count that may still equal
         * than, so the caller's assertion fails.
         */
        int awaitMore(int than) throws InterruptedException {
            for (int i = 0; i < 100 && count() <= than; i++) {
                Thread.sleep(100);
            }
            return count();
        }
    }

    @Test
    public void malformedRecordGivesErrorAtItsFirstLine() throws Exception {
        String good = Records.genbank("TST0001", "atgaaaaccgcg");
        // A LOCUS line with only a name, which the GenBank reader rejects; its record starts
        // exactly at good.length().
        String bad = "LOCUS       x\nDEFINITION  broken.\nORIGIN\n        1 acgt\n//\n";
        SequenceDataObject dobj = (SequenceDataObject) Records.open("bad.gb", good + bad + Records.genbank("TST0003", "ccgtaa"));
        Parses parses = new Parses();
        dobj.addParsingListener(parses);
        // Two of the three records are read, and status 2 goes with the error.
        assertEquals(2, Records.parse(dobj).length);
        assertEquals(2, dobj.getParsingStatus());
        parses.awaitMore(0);
        List<ParserMessage> msgs = new ArrayList<ParserMessage>(parses.events.get(0));
        assertEquals(1, msgs.size());
        assertEquals(ParserMessage.ERROR, msgs.get(0).getType());
        assertEquals(good.length(), msgs.get(0).getOffset());
        assertTrue(msgs.get(0).getText(), msgs.get(0).getText().contains("Bad locus line"));
        // The bad record gives no element, so TST0003 is at index 1.
        assertEquals("TST0003", ((RichSeqElement) dobj.getSource().getAllElements()[1]).getSequence().getAccession());
    }

    @Test
    public void settingsChangesParseAgain() throws Exception {
        SequenceDataObject dobj = (SequenceDataObject) Records.open("settings.gb", Records.genbank("TST0001", "atgaaaaccgcg"));
        Parses parses = new Parses();
        dobj.addParsingListener(parses);
        Records.parse(dobj);
        int n = parses.awaitMore(0);
        SequenceSettings settings = SequenceSettings.getDefault();
        // A changed parsing limit alone triggers the second parse counted below.
        settings.prefs().putInt(SequenceSettings.PROP_PARSING_LIMIT, SequenceSettings.DEFAULT_PARSING_LIMIT + 1);
        n = parses.awaitMore(n);
        assertEquals(2, n);
        // the editor listens to the error-annotation setting while its document is loaded
        dobj.getLookup().lookup(EditorCookie.class).openDocument();
        // A pause, so that any parse started by opening the document is already counted in the
        // baseline n.
        Thread.sleep(300);
        n = parses.count();
        settings.setParsingErrors(SequenceSettings.DEFAULT_PARSING_ERRORS + 1);
        // Exactly one more parse follows the error-annotation change.
        assertEquals(n + 1, parses.awaitMore(n));
    }
}
