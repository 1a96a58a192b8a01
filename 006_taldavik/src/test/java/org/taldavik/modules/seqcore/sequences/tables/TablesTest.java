package org.taldavik.modules.seqcore.sequences.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JEditorPane;
import javax.swing.text.Document;

import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.windows.TopComponent;

/**
 * The three reference windows load their HTML page (RES_* bundle URL) into the editor pane.
 */
public class TablesTest {

    @BeforeClass
    public static void platformURLs() {
        // the running platform serves nbresloc: URLs; in a test the handler must be installed
        org.netbeans.core.startup.Main.initializeURLFactory();
    }

    /**
     * Depth-first search for the first JEditorPane; a subtree that holds one is searched a second
     * time to return it.
     */
    private static JEditorPane pane(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JEditorPane) {
                return (JEditorPane) k;
            }
            if (k instanceof Container && pane((Container) k) != null) {
                return pane((Container) k);
            }
        }
        return null;
    }

    /**
     * Plain text of the window's page once loaded (HTML pages load in the background, so the text
     * is read until it stops growing).
     */
    private static String page(final TopComponent tc) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // addNotify runs on the event thread and starts loading the page.
                tc.addNotify();
            }
        });
        String text = "";
        String before = null;
        // At most 50 reads 100 ms apart, about 5 s, ending once the text is non-empty and
        // unchanged since the previous read.
        for (int i = 0; i < 50 && (text.trim().isEmpty() || !text.equals(before)); i++) {
            Thread.sleep(100);
            before = text;
            Document d = pane(tc).getDocument();
            text = d.getText(0, d.getLength());
        }
        // Runs of whitespace collapse to one space, so table cells compare as space-separated
        // words.
        return text.replaceAll("\\s+", " ");
    }

    @Test
    public void tableWindowsShowTheirPages() throws Exception {
        TopComponent aa = AminoAcidsTable.findInstance();
        assertEquals("Amino Acids", aa.getName());
        String text = page(aa);
        assertTrue(text, text.contains("Tryptophan Trp W 186.21"));

        TopComponent pe = PeriodicElementTable.findInstance();
        assertEquals("Periodic Table of Elements", pe.getName());
        text = page(pe);
        assertTrue(text, text.contains("6 C Carbon 12.011") && text.contains("118 Og Oganesson (294)"));

        TopComponent ns = NucleotideSymbolTable.findInstance();
        assertEquals("Nucleotide Symbols", ns.getName());
        text = page(ns);
        assertTrue(text, text.contains("R puRine A or G") && text.contains("N aNy A or C or G or T"));
    }
}
