/*
 * Writes raw text files into an in-memory file system and checks what RawDataObject reads from
 * them. DNA text is recognised with spaces, line breaks and digits dropped, and other text falls
 * back to a protein alphabet. A file that failed to parse must parse again after it is rewritten.
 */
package org.mellavio.modules.biocore.seqfiles.raw;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.biojava.bio.seq.Sequence;
import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

import static org.junit.Assert.assertEquals;

public class RawDataObjectTest {

    static RawDataObject open(String name, String content) throws IOException {
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData(name, "raw");
        try (OutputStream os = fo.getOutputStream()) {
            os.write(content.getBytes(StandardCharsets.US_ASCII));
        }
        return (RawDataObject) DataObject.find(fo);
    }

    @Test
    public void dnaFileGivesDnaSequence() throws IOException {
        // Spaces, line breaks and the digits "12" are dropped. The result "acgtacgtnntt" shows
        // that N is kept and that everything is lowercased.
        RawDataObject obj = open("my seq", "ACGT acgt\n 12 NNtt\n");
        Sequence[] seqs = obj.getSequences();
        assertEquals(1, seqs.length);
        assertEquals("my_seq", seqs[0].getName());
        assertEquals("DNA", seqs[0].getAlphabet().getName());
        assertEquals("acgtacgtnntt", seqs[0].seqString());
        // Each alphabet must give its own format code: 0x20000 for this DNA file, 0x80000 for the
        // protein file below.
        assertEquals(0x20000, obj.getSequenceFormat());
    }

    @Test
    public void proteinFileFallsBackToProtein() throws IOException {
        // Letters such as E, L and Q are not in the DNA alphabet, so reading falls back to
        // PROTEIN-TERM, which also takes the '*'.
        RawDataObject obj = open("prot", "MEELIPQK\nWFY*\n");
        Sequence[] seqs = obj.getSequences();
        assertEquals(1, seqs.length);
        assertEquals("PROTEIN-TERM", seqs[0].getAlphabet().getName());
        assertEquals("MEELIPQKWFY*", seqs[0].seqString());
        assertEquals(0x80000, obj.getSequenceFormat());
    }

    @Test
    public void fileMendedAfterAFailedParseKeepsItsSequence() throws IOException {
        // '@' fits neither alphabet, so no sequence is read at first. After the file is rewritten,
        // the object must parse it again rather than keep the empty result. Asking twice checks
        // that the new result stays.
        RawDataObject obj = open("fix", "AC@GT");
        assertEquals(0, obj.getSequences().length);
        try (OutputStream os = obj.getPrimaryFile().getOutputStream()) {
            os.write("ACGT".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(1, obj.getSequences().length);
        assertEquals(1, obj.getSequences().length);
    }
}
