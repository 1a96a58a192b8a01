/*
 * Writes a 170-base DNA file named "clone 7" into an in-memory file system and gets its node. It
 * checks that the node offers the raw DNA listing action, and that DNA listing is enabled while
 * protein listing is not. It then runs the action with System.out captured and compares every
 * printed line.
 */
package org.mellavio.modules.biocore.actions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.mellavio.modules.biocore.actions.list.ListRawDNAAction;
import org.mellavio.modules.biocore.actions.list.ListRawProteinAction;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Lists a raw DNA file through its node. Without an output window the
 * platform's fallback output writes to System.out, each line prefixed with
 * "[tab name]  " (two spaces).
 */
public class ListRawSequenceActionTest {

    @Test
    public void listsHeaderNameAndResidues80PerLine() throws IOException {
        StringBuilder dna = new StringBuilder();
        // 170 bases make the listing wrap at 80: two full lines of 80 residues, then one line of
        // 10.
        for (int i = 0; i < 170; i++) {
            dna.append("acgt".charAt(i % 4));
        }
        // The space in the name is there on purpose; the listing must print it as "clone_7".
        FileObject fo = FileUtil.createMemoryFileSystem().getRoot().createData("clone 7", "raw");
        try (OutputStream os = fo.getOutputStream()) {
            os.write(dna.toString().getBytes(StandardCharsets.US_ASCII));
        }
        Node[] nodes = {DataObject.find(fo).getNodeDelegate()};

        SequenceProviderAction action = SystemAction.get(ListRawDNAAction.class);
        assertTrue(Arrays.asList(nodes[0].getActions(true)).contains(action));
        assertTrue(action.enable(nodes));
        assertFalse(SystemAction.get(ListRawProteinAction.class).enable(nodes));

        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Swapping System.out catches the fallback output. The finally block puts the old stream
        // back even if the action throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            action.performAction(nodes);
        } finally {
            System.setOut(old);
        }
        List<String> lines = new ArrayList<>();
        // Every captured line must carry the "[clone 7]  " prefix, which is stripped before the
        // contents are compared.
        for (String line : captured.toString("UTF-8").split("\\R")) {
            assertTrue(line, line.startsWith("[clone 7]  "));
            lines.add(line.substring("[clone 7]  ".length()));
        }
        // The expected layout is: header, blank line, name, residues 0–80, 80–160, 160–170, blank
        // line, so exactly 7 lines.
        assertTrue(lines.get(0), lines.get(0).startsWith("# MellaVio   -  "));
        assertEquals("", lines.get(1));
        assertEquals("clone_7", lines.get(2));
        assertEquals(dna.substring(0, 80), lines.get(3));
        assertEquals(dna.substring(80, 160), lines.get(4));
        assertEquals(dna.substring(160), lines.get(5));
        assertEquals("", lines.get(6));
        assertEquals(7, lines.size());
    }
}
