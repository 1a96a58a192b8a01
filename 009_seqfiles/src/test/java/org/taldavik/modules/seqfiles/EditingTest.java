/*
 * Drives the sequence files through the text editor, the file node and the folder's New DNA
 * Sequence action, and checks the records that the source reports afterwards. waitFor polls the
 * source until it holds a given number of elements, because parsing after an edit runs only after
 * a delay. Dialogs are answered through Viewers.answer, which stands in for the user and records
 * each descriptor shown.
 */
package org.taldavik.modules.seqfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.text.StyledDocument;

import org.biojava.bio.seq.DNATools;
import org.biojavax.bio.seq.RichSequence;
import org.junit.Test;
import org.mellavio.modules.seqformat.source.Element;
import org.mellavio.modules.seqformat.source.SrcCookie;
import org.openide.DialogDescriptor;
import org.openide.NotifyDescriptor;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.util.ContextAwareAction;
import org.openide.util.Mutex;
import org.taldavik.ibe.seqcore.seqpad.SeqEditorPanel;
import org.taldavik.modules.seqfiles.actions.CreateNewDNASequenceAction;
import org.taldavik.modules.seqfiles.genbank.GenbankDataObject;
import org.taldavik.modules.seqfiles.views.Viewers;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * An edit of the text tab's document is reparsed after the parsing delay and the caret offset
 * finds the record under it. A sequence pasted on the file node becomes a new record. New
 * DNA Sequence on a folder writes the typed sequence as a GenBank file there.
 */
public class EditingTest {

    /**
     * Polls up to 100 times at 100 ms and returns the last array read, which may have the wrong
     * length on timeout; a count of 0 returns at once without sleeping, since els starts empty.
     */
    private static Element[] waitFor(SequenceDataObject dobj, int count) throws InterruptedException {
        Element[] els = new Element[0];
        for (int i = 0; i < 100 && els.length != count; i++) {
            Thread.sleep(100);
            els = dobj.getSource().getAllElements();
        }
        return els;
    }

    @Test
    public void editedTextIsReparsed() throws Exception {
        String first = Records.genbank("TST0001", "atgaaaaccgcg");
        SequenceDataObject dobj = (SequenceDataObject) Records.open("edit.gb", first);
        // The first parse gives one record, so the second record found later can only come from
        // the reparse of the edit.
        assertEquals(1, Records.parse(dobj).length);
        EditorCookie ec = dobj.getLookup().lookup(EditorCookie.class);
        final StyledDocument doc = ec.openDocument();
        // The insert runs with event-thread write access, the way an edit typed in the editor
        // would.
        Mutex.EVENT.writeAccess(new Mutex.ExceptionAction<Void>() {
            public Void run() throws Exception {
                doc.insertString(doc.getLength(), Records.genbank("TST0002", "ccgtaaggctta"), null);
                return null;
            }
        });
        Element[] els = waitFor(dobj, 2);
        assertEquals(2, els.length);
        SrcCookie.Env env = dobj.getLookup().lookup(SrcCookie.Env.class);
        // The first record fills [0, first.length()) and the insert begins right after it, so this
        // offset is three characters into the appended LOCUS line.
        assertSame(els[1], env.findElement(first.length() + 3));
        assertEquals("TST0002", ((RichSeqElement) els[1]).getSequence().getAccession());
    }

    @Test
    public void pastedSequenceIsAppendedAsRecord() throws Exception {
        SequenceDataObject dobj = (SequenceDataObject) Records.open("paste.gb", Records.genbank("TST0001", "atgaaaaccgcg"));
        assertEquals(1, Records.parse(dobj).length);
        RichSequence seq = RichSequence.Tools.createRichSequence("PASTED1", DNATools.createDNA("ggggccccaaaatttt"));
        assertTrue(((SequenceNode) dobj.getNodeDelegate()).pasteSequence(seq));
        // The document is already loaded here, so getDocument returns it without opening it.
        StyledDocument doc = dobj.getLookup().lookup(EditorCookie.class).getDocument();
        String text = doc.getText(0, doc.getLength());
        // no record is marked, so the paste goes first (the paste position rule)
        assertTrue(text, text.startsWith("LOCUS       PASTED1") && text.contains("//\nLOCUS       TST0001"));
        // Read without waiting: the test expects both records in the source as soon as
        // pasteSequence returns.
        Element[] els = dobj.getSource().getAllElements();
        assertEquals(2, els.length);
        assertEquals("ggggccccaaaatttt", ((RichSeqElement) els[0]).getSequence().seqString());
    }

    @Test
    public void newDnaSequenceIsWrittenIntoTheFolder() throws Exception {
        final DataFolder folder = DataFolder.findFolder(FileUtil.createMemoryFileSystem().getRoot());
        final List<Action> create = new ArrayList<Action>();
        // Keeps the New DNA Sequence entries of the folder node, bound to its lookup as the popup
        // binds them; create.get(0) fails if there are none.
        for (Action a : folder.getNodeDelegate().getActions(false)) {
            if (a instanceof CreateNewDNASequenceAction) {
                create.add(((ContextAwareAction) a).createContextAwareInstance(folder.getNodeDelegate().getLookup()));
            }
        }
        // The answer types the sequence into the dialog's editor panel and picks the first option.
        List<NotifyDescriptor> shown = Viewers.answer(descriptor -> {
            Viewers.find((Container) descriptor.getMessage(), SeqEditorPanel.class).setText("atgaaaccc");
            return ((DialogDescriptor) descriptor).getOptions()[0];
        });
        // the folder's popup runs it on the event thread, and it goes on off that thread
        EventQueue.invokeAndWait(() -> create.get(0).actionPerformed(new ActionEvent(folder, ActionEvent.ACTION_PERFORMED, "")));
        FileObject written = null;
        // Polls up to 50 times at 100 ms until untitled.gb exists and has content, because the
        // file is written after the action leaves the event thread.
        for (int i = 0; i < 50 && (written == null || written.getSize() == 0); i++) {
            Thread.sleep(100);
            written = folder.getPrimaryFile().getFileObject("untitled.gb");
        }
        assertEquals(1, shown.size());
        DataObject dobj = DataObject.find(written);
        assertTrue(dobj instanceof GenbankDataObject);
        RichSequence seq = ((RichSeqElement) Records.parse((SequenceDataObject) dobj)[0]).getSequence();
        // The record takes its name from the file, untitled.gb.
        assertEquals("untitled", seq.getName());
        assertEquals("atgaaaccc", seq.seqString());
    }
}
