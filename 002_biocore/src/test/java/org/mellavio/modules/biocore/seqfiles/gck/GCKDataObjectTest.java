/*
 * Builds GCK files in memory and checks how GCKDataObject reads them. A valid file gives one DNA
 * sequence, lowercased, named after the file with the space replaced by an underscore. A sequence
 * length larger than its packet gives no sequence at all.
 */
package org.mellavio.modules.biocore.seqfiles.gck;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.biojava.bio.seq.Sequence;
import org.junit.Test;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

import static org.junit.Assert.assertEquals;

public class GCKDataObjectTest {

    /** A GCK file: 24-byte header, packet length, sequence length, ASCII sequence, then other data. */
    private static byte[] gck(int packetLen, String seq) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header bytes are all zero. The packet length passed in covers the 4-byte length
        // field plus the sequence bytes.
        out.write(new byte[24]);
        out.writeInt(packetLen);
        out.writeInt(seq.length());
        out.write(seq.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        return bytes.toByteArray();
    }

    private static GCKDataObject open(String name, byte[] content) throws IOException {
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData(name, "gck");
        try (OutputStream os = fo.getOutputStream()) {
            os.write(content);
        }
        return (GCKDataObject) DataObject.find(fo);
    }

    @Test
    public void readsTheDnaOfTheSequencePacket() throws IOException {
        // A packet of 4 + 12 holds the 12-base sequence exactly. The mixed-case input must come
        // back all lowercase.
        Sequence[] seqs = open("my vector", gck(4 + 12, "ACGTTGCAacgt")).getSequences();
        assertEquals(1, seqs.length);
        assertEquals("my_vector", seqs[0].getName());
        assertEquals("DNA", seqs[0].getAlphabet().getName());
        assertEquals("acgttgcaacgt", seqs[0].seqString());
    }

    @Test
    public void sequenceLongerThanItsPacketGivesNoSequence() throws IOException {
        // A packet of 4 + 11 is one byte short of the 12 sequence bytes. The reader must give an
        // empty array rather than throw.
        assertEquals(0, open("broken", gck(4 + 11, "ACGTTGCAacgt")).getSequences().length);
    }
}
