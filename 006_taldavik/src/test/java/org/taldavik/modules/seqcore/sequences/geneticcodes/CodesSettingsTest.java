package org.taldavik.modules.seqcore.sequences.geneticcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;
import org.junit.After;
import org.junit.Test;
import org.openide.util.NbPreferences;
import org.taldavik.modules.seqcore.sequences.SequenceFactory;
import org.taldavik.modules.seqcore.sequences.orfs.ORFsSettings;

/**
 * Translations follow the genetic code stored under the "geneticcode" preference.
 */
public class CodesSettingsTest {

    @After
    public void universalCode() {
        // Removing the key restores the default code for other tests.
        NbPreferences.forModule(CodesSettings.class).remove("geneticcode");
    }

    @Test
    public void vertebrateMitochondrialCodeTranslatesAGAasStopAndTGAasTrp() throws Exception {
        Sequence dna = DNATools.createDNASequence("atgagatgaata", "mt");
        // With the default code, atg aga tga ata reads M R * I.
        assertEquals("MR*I", SequenceFactory.getTranslation(dna, 1).seqString());

        NbPreferences.forModule(CodesSettings.class).putInt("geneticcode", 2);
        assertFalse(CodesSettings.isCodeUniversal());
        // Under code 2, aga is a stop, tga reads W and ata reads M, giving M * W M.
        assertEquals("M*WM", SequenceFactory.getTranslation(dna, 1).seqString());
        // frame -1 reads the reverse complement TATTCATCTCAT: Y S S H in both codes
        assertEquals("YSSH", SequenceFactory.getTranslation(dna, -1).seqString());

        // coding regions use the same code: in frame 1 TGA (codon 5) reads W and AGA (codon 12) ends it
        ORFsSettings.getDefault().setORFMinLength(10);
        // atg, then three tgg, tga, six tgg, then aga: M plus ten W, 11 residues, above the
        // minimum of 10. Read as a stop, tga would end the region after 4.
        Map<Integer, ? extends SymbolList> crs = Tools.findCodingRegions(
                DNATools.createDNASequence("atgtggtggtggtgatggtggtggtggtggtggagacc", "cr"));
        // The regions are keyed by frame.
        assertEquals("MWWWWWWWWWW", crs.get(1).seqString());
    }
}
