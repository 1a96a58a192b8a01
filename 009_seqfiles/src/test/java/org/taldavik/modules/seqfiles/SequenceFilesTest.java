/*
 * Checks that a two-record file in each of the five formats opens as that format's data object and
 * parses into two elements. Each element's sequence must carry the expected accession and exactly
 * one feature, and the file's node must get two children. Each test builds its text from Records
 * and hands it to check with the expected class and accessions.
 */
package org.taldavik.modules.seqfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.biojavax.bio.seq.RichSequence;
import org.junit.Test;
import org.mellavio.modules.seqformat.source.Element;
import org.openide.loaders.DataObject;
import org.taldavik.modules.seqfiles.embl.EMBLDataObject;
import org.taldavik.modules.seqfiles.genbank.GenbankDataObject;
import org.taldavik.modules.seqfiles.genpept.GenpeptDataObject;
import org.taldavik.modules.seqfiles.insd.INSDDataObject;
import org.taldavik.modules.seqfiles.uniprot.UniProtDataObject;
import org.taldavik.modules.seqformat.source.RichSeqElement;

/**
 * Each format's two-record file opens as its data object, splits into two records with their
 * features, and its node gets one child per record.
 */
public class SequenceFilesTest {

    /**
     * Parsing runs before the parsing status and the node's children are read, so those assertions
     * are made on a file that has been parsed.
     */
    private static void check(String name, String text, Class<?> kind, String acc1, String acc2) throws Exception {
        DataObject dobj = Records.open(name, text);
        // The failure message names the class actually made, which shows which loader took the
        // file.
        assertTrue(name + " is " + dobj.getClass(), kind.isInstance(dobj));
        Element[] els = Records.parse((SequenceDataObject) dobj);
        // Exactly two elements: one for each record in the text.
        assertEquals(2, els.length);
        RichSequence s1 = ((RichSeqElement) els[0]).getSequence();
        RichSequence s2 = ((RichSeqElement) els[1]).getSequence();
        assertEquals(acc1, s1.getAccession());
        assertEquals(acc2, s2.getAccession());
        // One feature per record, matching the single feature each Records builder writes.
        assertEquals(1, s1.getFeatureSet().size());
        assertEquals(1, s2.getFeatureSet().size());
        // The parsing status is expected to be 3 once parse has returned.
        assertEquals(3, ((SequenceDataObject) dobj).getParsingStatus());
        // getNodes(true) asks for the fully computed children, so the count reflects the parsed
        // records.
        assertEquals(2, dobj.getNodeDelegate().getChildren().getNodes(true).length);
    }

    @Test
    public void genbank() throws Exception {
        check("two.gb", Records.genbank("TST0001", "atgaaaaccgcg") + Records.genbank("TST0002", "ccgtaaggctta"),
                GenbankDataObject.class, "TST0001", "TST0002");
    }

    @Test
    public void embl() throws Exception {
        check("two.embl", Records.embl("TST0001", "atgaaaaccgcg") + Records.embl("TST0002", "ccgtaaggctta"),
                EMBLDataObject.class, "TST0001", "TST0002");
    }

    @Test
    public void genpept() throws Exception {
        check("two.gp", Records.genpept("TSP0001", "MKTAYIAK") + Records.genpept("TSP0002", "MSDNELKA"),
                GenpeptDataObject.class, "TSP0001", "TSP0002");
    }

    @Test
    public void uniprot() throws Exception {
        check("two.pro", Records.uniprot("P0TST1", "MKTAYIAK") + Records.uniprot("P0TST2", "MSDNELKA"),
                UniProtDataObject.class, "P0TST1", "P0TST2");
    }

    @Test
    public void insd() throws Exception {
        // The INSD file is one XML document holding both records, unlike the flat formats, whose
        // records are simply concatenated.
        check("two.xml", Records.insd(Records.insdSeq("TST0005", "atgaaaaccgcg"), Records.insdSeq("TST0006", "ccgtaaggctta")),
                INSDDataObject.class, "TST0005", "TST0006");
    }
}
