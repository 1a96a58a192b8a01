/*
 * Builds small ABIF files in memory and opens them through the NetBeans data system. The tests
 * check that an ABI data object gives the base calls as its sequence and node text, that a
 * non-trace file gives none, and that the toolbar's cutoff and N buttons act on the panel and on
 * the trimmed sequence.
 */
package org.taldavik.modules.traceviewer.abi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.biojava.bio.seq.Sequence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

/**
 * An ABI file opens as its data object, whose sequence is the base calls and whose node copies
 * it as text. The toolbar sets the cutoffs from the selection and jumps to N bases; the trimmed
 * sequence keeps the last selected base.
 */
public class ABITraceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A small ABIF file: 12 DATA entries (the last 4 are the G, A, T, C curves), FWO_ "GATC", and
     * the second PBAS, PLOC and PCON entries, as BioJava's ABITrace reads them.
     */
    static byte[] abif(String bases, int step) {
        int n = bases.length();
        int tl = n * step;
        List<Object[]> entries = new ArrayList<Object[]>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int base = 128;
        for (int d = 1; d <= 12; d++) {
            // Only entries 9 to 12 carry curves, each of n * step points; entries 1 to 8 are
            // empty.
            short[] tr = new short[d > 8 ? tl : 0];
            if (d > 8) {
                char c = "GATC".charAt(d - 9);
                for (int i = 0; i < n; i++) {
                    if (Character.toUpperCase(bases.charAt(i)) == c) {
                        for (int k = 0; k < step; k++) {
                            // One peak per matching base, highest at step / 2: with step 10,
                            // points 0, 5 and 9 get 500, 1000 and 600.
                            tr[i * step + k] = (short) (1000 - Math.abs(k - step / 2) * 100);
                        }
                    }
                }
            }
            int off = base + data.size();
            for (short s : tr) {
                data.write(s >> 8);
                data.write(s);
            }
            // The entry fields, in the order written at the end: name, number, type code, element
            // size, element count, byte size and offset.
            entries.add(new Object[]{"DATA", d, 4, 2, tr.length, tr.length * 2, off});
        }
        // Four bytes fit in the offset field itself, so the letters G, A, T, C are packed there
        // big-endian rather than in the data block.
        entries.add(new Object[]{"FWO_", 1, 2, 1, 4, 4, ('G' << 24) | ('A' << 16) | ('T' << 8) | 'C'});
        for (int r = 1; r <= 2; r++) {
            int off = base + data.size();
            for (int i = 0; i < n; i++) {
                data.write(bases.charAt(i));
            }
            entries.add(new Object[]{"PBAS", r, 2, 1, n, n, off});
            off = base + data.size();
            for (int i = 0; i < n; i++) {
                // Call positions are the peak centres of the curves, i * step + step / 2, for
                // example 5, 15 and 25 for step 10.
                int p = i * step + step / 2;
                data.write(p >> 8);
                data.write(p);
            }
            entries.add(new Object[]{"PLOC", r, 4, 2, n, 2 * n, off});
            off = base + data.size();
            for (int i = 0; i < n; i++) {
                data.write(20);
            }
            entries.add(new Object[]{"PCON", r, 2, 1, n, n, off});
        }
        int dir = base + data.size();
        ByteBuffer bb = ByteBuffer.allocate(dir + entries.size() * 28);
        bb.put("ABIF".getBytes()).putShort((short) 101);
        // The header's tdir entry points at the directory by giving its entry count, byte size and
        // offset dir.
        bb.put("tdir".getBytes()).putInt(1).putShort((short) 1023).putShort((short) 28)
                .putInt(entries.size()).putInt(entries.size() * 28).putInt(dir).putInt(0);
        // The header takes 34 bytes, so the data block starts at the fixed offset 128 that every
        // offset above assumes.
        bb.position(base);
        bb.put(data.toByteArray());
        for (Object[] e : entries) {
            bb.put(((String) e[0]).getBytes()).putInt((Integer) e[1]).putShort(((Integer) e[2]).shortValue())
                    .putShort(((Integer) e[3]).shortValue()).putInt((Integer) e[4]).putInt((Integer) e[5])
                    .putInt((Integer) e[6]).putInt(0);
        }
        return bb.array();
    }

    private ABIDataObject open(String bases) throws Exception {
        File f = new File(tmp.getRoot(), "trace.ab1");
        Files.write(f.toPath(), abif(bases, 10));
        // The .ab1 name lets the data system choose the ABI loader, which the instanceof check
        // asserts.
        DataObject dobj = DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(f)));
        assertTrue(dobj.getClass().getName(), dobj instanceof ABIDataObject);
        return (ABIDataObject) dobj;
    }

    @Test
    public void traceOpensWithItsBaseCalls() throws Exception {
        ABIDataObject dobj = open("ACGTNACGTA");
        Sequence[] seqs = dobj.getSequences();
        assertEquals(1, seqs.length);
        assertEquals("acgtnacgta", seqs[0].seqString());
        assertEquals("trace", seqs[0].getName());
        // The name is the file name without its extension; the node's clipboard copy gives the
        // same lowercase text.
        assertEquals("acgtnacgta", dobj.getNodeDelegate().clipboardCopy().getTransferData(DataFlavor.stringFlavor));
    }

    @Test
    public void fileThatIsNoTraceGivesNoSequence() throws Exception {
        File f = new File(tmp.getRoot(), "bad.ab1");
        Files.write(f.toPath(), "not a trace file\n".getBytes("US-ASCII"));
        ABIDataObject dobj = (ABIDataObject) DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(f)));
        assertEquals(0, dobj.getSequences().length);
        // Asked twice, so a repeated call also gives an empty array.
        assertEquals(0, dobj.getSequences().length);
    }

    @Test
    public void toolbarCutsTheSelectionAndFindsN() throws Exception {
        final ABIDataObject dobj = open("ACGTNACGTA");
        final ABITopComponent tc = new ABITopComponent(dobj);
        // The panel is the view of the scroll pane that is the top component's first child.
        final ABITracePanel panel = (ABITracePanel) ((javax.swing.JScrollPane) tc.getComponent(0)).getViewport().getView();
        final List<JToggleButton> buttons = new ArrayList<JToggleButton>();
        for (Component c : ((JToolBar) tc.getToolbarRepresentation()).getComponents()) {
            if (c instanceof JToggleButton) {
                buttons.add((JToggleButton) c); // left, clear all, right, previous N, next N
            }
        }
        // The button clicks and panel calls run on the event thread.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Next N with no selection finds the N at index 4 of "ACGTNACGTA".
                buttons.get(4).doClick();
                assertArrayEquals(new int[]{4, 5}, panel.getSelection());
                panel.setSelection(2, 8);
                buttons.get(0).doClick();
                buttons.get(2).doClick();
            }
        });
        // Selection {2, 8} becomes low cutoff 2, the 0-based first kept base, and high cutoff 8,
        // the 1-based last kept base.
        assertArrayEquals(new int[]{2, 8}, dobj.getCutoffs());
        assertArrayEquals(new int[]{2, 8}, panel.getCutoffs());
        Sequence trimmed = dobj.getSequences()[0];
        assertEquals("trace[3-8]", trimmed.getName());
        // Bases 2 to 7 of "acgtnacgta" are g, t, n, a, c, g; the name gives them 1-based and
        // inclusive as 3-8.
        assertEquals("gtnacg", trimmed.seqString());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                buttons.get(1).doClick();
            }
        });
        assertEquals("acgtnacgta", dobj.getSequences()[0].seqString());
    }
}
