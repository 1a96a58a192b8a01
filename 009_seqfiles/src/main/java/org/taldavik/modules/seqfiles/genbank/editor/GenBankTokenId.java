/*
 * Lists every token kind the GenBank lexer can emit, each paired with an optional fixed text and a
 * category string, and builds the editor language from them. The lexer's static initializer groups
 * ids by category into field, sub-field and feature tables keyed by fixed text, and its
 * createToken uses that same text for flyweight tokens. The static LANGUAGE hierarchy registers
 * all constants as token ids and binds the MIME type that GenBankKit also passes to its
 * superclass. It creates a new GenBankLexer each time lexing starts or restarts.
 */
package org.taldavik.modules.seqfiles.genbank.editor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import org.netbeans.api.lexer.InputAttributes;
import org.netbeans.api.lexer.Language;
import org.netbeans.api.lexer.LanguagePath;
import org.netbeans.api.lexer.Token;
import org.netbeans.api.lexer.TokenId;
import org.netbeans.spi.lexer.LanguageEmbedding;
import org.netbeans.spi.lexer.LanguageHierarchy;
import org.netbeans.spi.lexer.Lexer;
import org.netbeans.spi.lexer.LexerRestartInfo;

/**
 * Support for GenBank language.
 */
public enum GenBankTokenId implements TokenId {

    /**
     * A null fixed text marks kinds whose text varies, so the lexer builds ordinary tokens rather
     * than flyweight tokens for them.
     */
    TEXT(null, "text"),
    SEQUENCE(null, "sequence"),
    FIELD_LOCUS("LOCUS", "field"),
    FIELD_DEFINITION("DEFINITION", "field"),
    FIELD_ACCESSION("ACCESSION", "field"),
    FIELD_VERSION("VERSION", "field"),
    FIELD_DBLINK("DBLINK", "field"),
    FIELD_NID("NID", "field"),
    FIELD_PROJECT("PROJECT", "field"),
    FIELD_KEYWORDS("KEYWORDS", "field"),
    FIELD_SEGMENT("SEGMENT", "field"),
    FIELD_SOURCE("SOURCE", "field"),
    FIELD_REFERENCE("REFERENCE", "field"),
    FIELD_COMMENT("COMMENT", "field"),
    FIELD_FEATURES("FEATURES", "field"),
    /**
     * Only "BASE" can be read as a word; " COUNT" is the text the lexer then matches with
     * scanString, and a token that spans both gets FIELD_BASECOUNT.
     */
    FIELD_BASE("BASE", "field"), // part of compound field "BASE COUNT"
    FIELD_COUNT(" COUNT", "field"), // part of compound field "BASE COUNT"
    FIELD_BASECOUNT("BASE COUNT", "field"), // generated token
    FIELD_CONTIG("CONTIG", "field"),
    FIELD_ORIGIN("ORIGIN", "field"),
    SUBFIELD_ORGANISM("ORGANISM", "subfield"),
    SUBFIELD_AUTHORS("AUTHORS", "subfield"),
    SUBFIELD_CONSRTM("CONSRTM", "subfield"),
    SUBFIELD_TITLE("TITLE", "subfield"),
    SUBFIELD_JOURNAL("JOURNAL", "subfield"),
    SUBFIELD_MEDLINE("MEDLINE", "subfield"),
    SUBFIELD_PUBMED("PUBMED", "subfield"),
    SUBFIELD_REMARK("REMARK", "subfield"),
    /**
     * Feature ids are consulted only in the state entered after a five-space indent; keys are
     * case-sensitive strings such as "CDS" or "3'UTR".
     */
    FEAT_attenuator("attenuator", "feature"),
    FEAT_C_region("C_region", "feature"),
    FEAT_CAAT_signal("CAAT_signal", "feature"),
    FEAT_CDS("CDS", "feature"),
    FEAT_conflict("conflict", "feature"),
    FEAT_D_loop("D-loop", "feature"),
    FEAT_D_segment("D_segment", "feature"),
    FEAT_enhancer("enhancer", "feature"),
    FEAT_exon("exon", "feature"),
    FEAT_gap("gap", "feature"),
    FEAT_GC_signal("GC_signal", "feature"),
    FEAT_gene("gene", "feature"),
    FEAT_iDNA("iDNA", "feature"),
    FEAT_intron("intron", "feature"),
    FEAT_J_segment("J_segment", "feature"),
    FEAT_LTR("LTR", "feature"),
    FEAT_mat_peptide("mat_peptide", "feature"),
    FEAT_misc_binding("misc_binding", "feature"),
    FEAT_misc_difference("misc_difference", "feature"),
    FEAT_misc_feature("misc_feature", "feature"),
    FEAT_misc_recomb("misc_recomb", "feature"),
    FEAT_misc_RNA("misc_RNA", "feature"),
    FEAT_misc_signal("misc_signal", "feature"),
    FEAT_misc_structure("misc_structure", "feature"),
    FEAT_mobile_element("mobile_element", "feature"),
    FEAT_modified_base("modified_base", "feature"),
    FEAT_mRNA("mRNA", "feature"),
    FEAT_ncRNA("ncRNA", "feature"),
    FEAT_N_region("N_region", "feature"),
    FEAT_old_sequence("old_sequence", "feature"),
    FEAT_operon("operon", "feature"),
    FEAT_oriT("oriT", "feature"),
    FEAT_polyA_signal("polyA_signal", "feature"),
    FEAT_polyA_site("polyA_site", "feature"),
    FEAT_precursor_RNA("precursor_RNA", "feature"),
    FEAT_primer_bind("primer_bind", "feature"),
    FEAT_promoter("promoter", "feature"),
    FEAT_protein_bind("protein_bind", "feature"),
    FEAT_RBS("RBS", "feature"),
    FEAT_repeat_region("repeat_region", "feature"),
    FEAT_repeat_unit("repeat_unit", "feature"),
    FEAT_rep_origin("rep_origin", "feature"),
    FEAT_rRNA("rRNA", "feature"),
    FEAT_S_region("S_region", "feature"),
    FEAT_satellite("satellite", "feature"),
    FEAT_scRNA("scRNA", "feature"),
    FEAT_sig_peptide("sig_peptide", "feature"),
    FEAT_snRNA("snRNA", "feature"),
    FEAT_snoRNA("snoRNA", "feature"),
    FEAT_source("source", "feature"),
    FEAT_stem_loop("stem_loop", "feature"),
    FEAT_STS("STS", "feature"),
    FEAT_TATA_signal("TATA_signal", "feature"),
    FEAT_terminator("terminator", "feature"),
    FEAT_transit_peptide("transit_peptide", "feature"),
    FEAT_tRNA("tRNA", "feature"),
    FEAT_unsure("unsure", "feature"),
    FEAT_V_region("V_region", "feature"),
    FEAT_V_segment("V_segment", "feature"),
    FEAT_variation("variation", "feature"),
    FEAT_3clip("3'clip", "feature"),
    FEAT_3utr("3'UTR", "feature"),
    FEAT_5clip("5'clip", "feature"),
    FEAT_5utr("5'UTR", "feature"),
    FEAT_10signal("-10_signal", "feature"),
    FEAT_35signal("-35_signal", "feature"),
    FEAT__("-", "feature"),
    /**
     * Emitted only inside the ORIGIN block, for a line starting with "//"; its category places it
     * in none of the lexer's tables.
     */
    EOR("//", "eor"),
    /**
     * Given to any unrecognised name; having no fixed text, its tokens carry the scanned
     * characters.
     */
    ERROR(null, "error");
    
    /**
     * Serves both as the lookup key and as the flyweight text, so it must equal exactly the
     * characters a token of this kind covers.
     */
    private final String fixedText;
    /**
     * The lexer groups ids into its tables only for the categories field, subfield and feature;
     * the other categories are not grouped.
     */
    private final String primaryCategory;

    private GenBankTokenId(String fixedText, String primaryCategory) {
        this.fixedText = fixedText;
        this.primaryCategory = primaryCategory;
    }

    public String fixedText() {
        return fixedText;
    }

    public String primaryCategory() {
        return primaryCategory;
    }

    /**
     * Built while the enum initializes, after all constants exist, so createTokenIds can list
     * every one of them.
     */
    private static final Language<GenBankTokenId> LANGUAGE = new LanguageHierarchy<GenBankTokenId>() {

        @Override
        protected Collection<GenBankTokenId> createTokenIds() {
            return EnumSet.allOf(GenBankTokenId.class);
        }

        @Override
        protected Map<String, Collection<GenBankTokenId>> createTokenCategories() {
            // Returning null adds no categories beyond each id's primary one.
            return null;
        }

        @Override
        protected Lexer<GenBankTokenId> createLexer(LexerRestartInfo<GenBankTokenId> info) {
            return new GenBankLexer(info);
        }

        @Override
        protected String mimeType() {
            // The same content type string that GenBankKit passes to SeqKit.
            return "text/biology-seq-genbank";
        }

        @Override
        protected LanguageEmbedding<?> embedding(Token<GenBankTokenId> token, LanguagePath languagePath, InputAttributes inputAttributes) {
            // No embedded language is offered inside any token.
            return null;
        }
    }.language();

    public static Language<GenBankTokenId> language() {
        return LANGUAGE;
    }

}
