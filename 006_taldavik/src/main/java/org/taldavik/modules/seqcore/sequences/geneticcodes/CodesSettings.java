package org.taldavik.modules.seqcore.sequences.geneticcodes;

import org.biojava.bio.seq.RNATools;
import org.biojava.bio.symbol.TranslationTable;
import org.openide.util.NbPreferences;

/**
 * Manages the genetic code used for translations.
 *
 */
public class CodesSettings {

    /**
     * Preference key of the current genetic code (NCBI table number).
     */
    public static final String PROP_GENETICCODE = "geneticcode"; // NOI18N

    /**
     * The universal (standard) code, NCBI table 1.
     */
    private static int defaultCode = 1;

    private CodesSettings() {
    }

    /**
     * Returns the NCBI number of the current genetic code.
     */
    public static int getCurrentCode() {
        // When no code has been stored yet, this gives table 1, the universal code.
        return NbPreferences.forModule(CodesSettings.class).getInt(PROP_GENETICCODE, defaultCode);
    }

    /**
     * The number is stored as given. getCurrentTranslationTable resolves it again on every call.
     */
    public static void setCurrentCode(int code) {
        NbPreferences.forModule(CodesSettings.class).putInt(PROP_GENETICCODE, code);
    }

    /**
     * True when the current code is the universal one.
     */
    public static boolean isCodeUniversal() {
        // This is also true when no code was ever stored, because the default is 1.
        return getCurrentCode() == defaultCode;
    }

    /**
     * Returns the translation table (RNA codons to protein) of the current code.
     */
    public static TranslationTable getCurrentTranslationTable() {
        return RNATools.getGeneticCode(getCurrentCode());
    }
}
