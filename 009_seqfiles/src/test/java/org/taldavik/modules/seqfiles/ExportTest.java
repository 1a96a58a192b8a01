package org.taldavik.modules.seqfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

import org.biojavax.bio.seq.RichSequence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;
import org.openide.util.actions.SystemAction;
import org.taldavik.modules.seqcore.actions.export.ExportTranslationToFileAction;
import org.taldavik.modules.seqfiles.genpept.GenpeptDataObject;
import org.taldavik.modules.seqfiles.views.Viewers;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * 006's Export Translation to File on a GenBank file of 009's loader: run on the file node as its
 * popup runs it, its template wizard answered with Finish, it makes a GenPept file (the default
 * protein template) beside the sequence and writes the translation into it.
 */
public class ExportTest {

    /**
     * The .gb file sits in a real folder on disk, not in memory. The file made from the empty
     * template holds a line break, and the action asserts it is empty once its output stream is
     * open. Only a disk file is emptied at that point.
     */
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void translationIsWrittenIntoANewFileBesideTheSequence() throws Exception {
        // a folder on disk, as the program's: the file made from the empty template holds a line
        // break, and the action asserts it is empty once its output stream is open, which a disk
        // file is (a memory file keeps its text until the stream is closed)
        File dir = temporary.newFolder();
        Files.write(new File(dir, "clone.gb").toPath(), Records.genbank("TST0001", "atgaaaaccgcgtgg").getBytes(StandardCharsets.UTF_8));
        LocalFileSystem disk = new LocalFileSystem();
        disk.setRootDirectory(dir);
        final SequenceDataObject dobj = (SequenceDataObject) DataObject.find(disk.findResource("clone.gb"));
        // Waits for the parse, so the action below sees the record and not a file still being
        // parsed.
        Records.parse(dobj);
        final Action export = SystemAction.get(ExportTranslationToFileAction.class)
                .createContextAwareInstance(dobj.getNodeDelegate().getLookup());
        // the wizard's Finish button, which makes the new file from the template
        List<NotifyDescriptor> shown = Viewers.answer(descriptor -> {
            ((WizardDescriptor) descriptor).doFinishClick();
            // The returned option is what the dialog's caller gets back, and it matches the Finish
            // button just pressed.
            return WizardDescriptor.FINISH_OPTION;
        });
        // The action is checked and run on the event thread, as the popup runs it. invokeAndWait
        // holds the test until actionPerformed returns.
        EventQueue.invokeAndWait(() -> {
            assertTrue(export.isEnabled());
            export.actionPerformed(new ActionEvent(dobj.getNodeDelegate(), ActionEvent.ACTION_PERFORMED, ""));
        });
        // the new file is then opened on the event thread, while its folder is still there
        EventQueue.invokeAndWait(() -> {
        });
        // Every dialog shown passes through the answer above, so a second entry means something
        // besides the wizard came up.
        assertEquals(1, shown.size());
        List<FileObject> made = new ArrayList<FileObject>(Arrays.asList(disk.getRoot().getChildren()));
        // The folder listing also holds the sequence file, so removing it leaves only what the
        // action made.
        made.remove(dobj.getPrimaryFile());
        assertEquals(1, made.size());
        DataObject protein = DataObject.find(made.get(0));
        assertTrue(protein instanceof GenpeptDataObject);
        RichSequence translation = ((RichSeqElement) Records.parse((SequenceDataObject) protein)[0]).getSequence();
        // The 15 bases atg aaa acc gcg tgg translate to M K T A W.
        assertEquals("MKTAW", translation.seqString());
        assertEquals("Translation 5'>3' Frame 1 of TST0001", translation.getDescription());
    }
}
