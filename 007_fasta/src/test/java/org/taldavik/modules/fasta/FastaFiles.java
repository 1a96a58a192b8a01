package org.taldavik.modules.fasta;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.text.StyledDocument;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.taldavik.ibe.seqcore.sequences.SeqModifier;

/**
 * FASTA files for the tests, found through the module's loader as the program finds them.
 */
public final class FastaFiles {

    private FastaFiles() {
    }

    public static FastaDataObject open(String name, String text) throws Exception {
        // The ".fasta" extension makes DataObject.find resolve the file through the FASTA loader.
        // Without it the cast below fails.
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData(name, "fasta");
        try (OutputStream os = fo.getOutputStream()) {
            // US-ASCII writes one byte per character, so test offsets into the string match
            // offsets into the file.
            os.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        return (FastaDataObject) DataObject.find(fo);
    }

    /** The text of the file's document, once the queued record edits are done. */
    public static String text(FastaDataObject dobj) throws Exception {
        // Waits on an empty task so that the record edits posted before it have run before the
        // document is read.
        SeqModifier.Processor.get().post(new Runnable() {
            public void run() {
            }
        }).waitFinished();
        StyledDocument doc = dobj.getFastaEditor().openDocument();
        return doc.getText(0, doc.getLength());
    }

    /** The record nodes of the parsed file, once the explorer has shown them. */
    public static Node[] records(FastaDataObject dobj) throws Exception {
        // Called only for its effect before the source is prepared. The returned type is not
        // needed.
        dobj.getSequenceType();
        dobj.getSource().prepare().waitFinished();
        // Runs an empty task on the event thread so that node updates queued there are done before
        // the children are read.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        // True asks for the full list of children rather than what is ready so far.
        return dobj.getNodeDelegate().getChildren().getNodes(true);
    }
}
