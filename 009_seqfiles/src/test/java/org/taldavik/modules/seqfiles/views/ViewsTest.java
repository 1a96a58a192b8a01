package org.taldavik.modules.seqfiles.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.StyledDocument;

import org.junit.Test;
import org.mellavio.modules.seqformat.source.Element;
import org.openide.cookies.EditorCookie;
import org.taldavik.modules.seqcore.editor.settings.SequenceSettings;
import org.taldavik.modules.seqfiles.Records;
import org.taldavik.modules.seqfiles.SequenceDataObject;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * J5: the FASTA tab shows the selected record in lines of the line-width setting; J4: the notes tab
 * shows its description, and Register writes an edited description back into the record's text.
 */
public class ViewsTest {

    /** The first component of the type, breadth first (the scroll bars hold buttons too). */
    static <T extends Component> T find(Container c, Class<T> type) {
        List<Component> level = Arrays.asList(c.getComponents());
        while (!level.isEmpty()) {
            List<Component> next = new ArrayList<Component>();
            for (Component k : level) {
                if (type.isInstance(k)) {
                    return type.cast(k);
                }
                if (k instanceof Container) {
                    next.addAll(Arrays.asList(((Container) k).getComponents()));
                }
            }
            level = next;
        }
        return null;
    }

    private static SequenceDataObject twoRecords(String name) throws Exception {
        SequenceDataObject dobj = (SequenceDataObject) Records.open(name,
                Records.genbank("TST0001", "atgaaaaccgcg") + Records.genbank("TST0002", "ccgtaaggctta"));
        Records.parse(dobj);
        return dobj;
    }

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
        select(dobj, dobj.getSource().getAllElements()[1]);
        JTextArea area = find(tc, JTextArea.class);
        assertEquals(">TST0002 record TST0002.\nccgtaaggctta\n", area.getText());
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
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                JTextField description = find(tc, JTextField.class);
                assertEquals("record TST0001.", description.getText());
                description.setText("edited record.");
                find(tc, JButton.class).doClick();
            }
        });
        // the edit runs on a request processor
        RichSeqElement first = (RichSeqElement) dobj.getSource().getAllElements()[0];
        for (int i = 0; i < 50 && !"edited record.".equals(first.getSequence().getDescription()); i++) {
            Thread.sleep(100);
        }
        assertEquals("edited record.", first.getSequence().getDescription());
        StyledDocument doc = dobj.getLookup().lookup(EditorCookie.class).openDocument();
        // the text is written back after the model changed
        String text = doc.getText(0, doc.getLength());
        for (int i = 0; i < 50 && !text.contains("DEFINITION  edited record.\n"); i++) {
            Thread.sleep(100);
            text = doc.getText(0, doc.getLength());
        }
        assertTrue(text, text.contains("DEFINITION  edited record.\n") && text.contains("DEFINITION  record TST0002."));
    }
}
