package org.taldavik.modules.seqviewer.highlighting;

/**
 * Class with IDs of general attribute sets for highlighting.
 *
 */
public class HighlightsColorNames {

    /**
     * Identificator of DNA sequence selection layer
     */
    public static final String DNA_SELECTION_COLORING =
            "dna-selection";
    /**
     * Identificator of sequence site highlighting
     */
    public static final String SEQUENCE_SITE_COLORING =
            "sequence-site";
    /**
     * Identificator of sequence tip highlighting
     */
    public static final String SEQUENCE_SITE_TIP =
            "sequence-tip";
    /**
     * Identificator of pattern highlighting
     */
    public static final String HIGHLIGHT_SEQ_SEARCH_COLORING =
            "highlight-seq-search";
    /**
     * Identificator of incremental pattern highlighting
     */
    public static final String INC_SEQ_SEARCH_COLORING =
            "inc-seq-search";
    /**
     * Identificator of sequence background highlighting
     */
    public static final String SEQUENCE_BACKGROUND_COLORING =
            "sequence-background";
    /**
     * Identificator of features selection layer at the feature side.
     */
    public static final String FEATURE_SELECTION_COLORING =
            "feature-site";
    /**
     * Identificator of features selection layer at the feature side,
     * when symbol is selected.
     */
    public static final String FEATURE_COSELECTION_COLORING =
            "feature-cosite";
    /**
     * Identificator of symbols selection layer.
     */
    public static final String SYMBOL_SELECTION_COLORING =
            "symbol-site";
    /**
     * Identificator of symbols selection layer,
     * when feature is selected.
     */
    public static final String SYMBOL_COSELECTION_COLORING =
            "symbol-cosite";
    /**
     * Identificator of feature stripe highlighting.
     */
    public static final String FEATURE_STRIPE_COLORING =
            "feature-stripe";
    /**
     * Identificator of RE selection highlight layer.
     */
    public static final String RE_SELECTION_COLORING =
            "re-selection";
    /**
     * Identificator of RE stripe highlighter.
     */
    public static final String RE_STRIPE_COLORING =
            "re-stripe";
    /**
     * Identificator of selection highlighting layer for CDS.
     */
    public static final String CDS_SELECTION_COLORING =
            "cds-selection";
    /**
     * Identificator of background highlighting layer for CDS.
     */
    public static final String CDS_BACKGROUND_COLORING =
            "cds-background";
    /**
     * Identificator of translation background highlighting.
     */
    public static final String TRANSLATION_BACKGROUND_COLORING =
            "translation-background";

    /**
     * Only holds constants, so it cannot be instantiated.
     */
    private HighlightsColorNames() {
    }
}
