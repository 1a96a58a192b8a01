/*
 * Each test opens a two-record GenBank file through Records, parses it, builds one tab for the
 * data object and selects a record on the event thread, as the text view's caret does. It then
 * finds the tab's Swing field breadth first with Viewers.find and checks its text. Changes that
 * arrive later, such as a new line width or a registered description, are polled every 100 ms for
 * at most 50 rounds before asserting.
 */
package org.taldavik.modules.seqfiles.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;
import org.mellavio.modules.seqformat.source.Element;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqfiles.Records;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * The FASTA tab shows the selected record in lines of the line-width setting; the notes tab
 * shows its description, and Register writes an edited description back into the record's text.
 */
public class ViewsTest {

    /**
     * Both records carry 12 bases; the asserts below expect a description of the form "record
     * <accession>." for each.
     */
    private static SequenceDataObject twoRecords(String name) throws Exception {
        SequenceDataObject dobj = (SequenceDataObject) Records.open(name,
                Records.genbank("TST0001", "atgaaaaccgcg") + Records.genbank("TST0002", "ccgtaaggctta"));
        Records.parse(dobj);
        return dobj;
    }

    /**
     * invokeAndWait returns only after the selection listeners have run on the event thread;
     * unlike Viewers.select it does not wait for the viewer to settle.
     */
    private static void select(final SequenceDataObject dobj, final Element el) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                dobj.fireElementSelectionChange((RichSeqElement) el);
            }
        });
    }

    @Test
    public void fastaTabShowsTheSelectedRecord() throws Exception {
        SequenceDataObject dobj = twoRecords("fasta.gb");
        FASTATopComponent tc = new FASTATopComponent(dobj);
        // Index 1 is TST0002, so the area must show the second record rather than the first.
        select(dobj, dobj.getSource().getAllElements()[1]);
        JTextArea area = Viewers.find(tc, JTextArea.class);
        assertEquals(">TST0002 record TST0002.\nccgtaaggctta\n", area.getText());
        // A width of 5 splits the 12 bases as 5 + 5 + 2 ("ccgta", "aggct", "ta"), so the loop
        // waits for the final "ta" line.
        SequenceSettings.getDefault().setLineWidth(5);
        try {
            for (int i = 0; i < 50 && !area.getText().endsWith("\nta\n"); i++) {
                Thread.sleep(100);
            }
            assertEquals(">TST0002 record TST0002.\nccgta\naggct\nta\n", area.getText());
        } finally {
            SequenceSettings.getDefault().setLineWidth(SequenceSettings.DEFAULT_LINE_WIDTH);
        }
    }

    @Test
    public void notesTabRegistersTheDescription() throws Exception {
        final SequenceDataObject dobj = twoRecords("notes.gb");
        final CommentTopComponent tc = new CommentTopComponent(dobj);
        select(dobj, dobj.getSource().getAllElements()[0]);
        // The field is read and the button clicked on the event thread, where Swing components
        // must be used.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                JTextField description = Viewers.find(tc, JTextField.class);
                assertEquals("record TST0001.", description.getText());
                description.setText("edited record.");
                // The first JButton found breadth first is the one clicked.
                Viewers.find(tc, JButton.class).doClick();
            }
        });
        // the edit runs on a request processor
        RichSeqElement first = (RichSeqElement) dobj.getSource().getAllElements()[0];
        for (int i = 0; i < 50 && !"edited record.".equals(first.getSequence().getDescription()); i++) {
            Thread.sleep(100);
        }
        assertEquals("edited record.", first.getSequence().getDescription());
        // the text is written back after the model changed
        String text = Viewers.text(dobj, t -> t.contains("DEFINITION  edited record.\n"));
        // Passing the text as the message shows the whole file when the check fails; the second
        // record's DEFINITION must be left unchanged.
        assertTrue(text, text.contains("DEFINITION  edited record.\n") && text.contains("DEFINITION  record TST0002."));
    }
}
