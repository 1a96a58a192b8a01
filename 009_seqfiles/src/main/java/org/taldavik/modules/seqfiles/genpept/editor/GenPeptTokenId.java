/*
 * Defines the kinds of token the GenPept lexer produces, each with its fixed text (or null when
 * the content varies) and a category. It also exposes the single Language object that binds these
 * ids to GenPeptLexer for the text/biology-seq-genpept MIME type. The lexer indexes the field,
 * subfield and feature ids by their fixed text, and the language creates a new lexer on each
 * restart.
 */
package org.taldavik.modules.seqfiles.genpept.editor;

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

public enum GenPeptTokenId implements TokenId {

    // Keys
    TEXT(null, "text"),
    SEQUENCE(null, "sequence"),
    /**
     * Each field, subfield and feature id's fixed text is the exact keyword the lexer looks up,
     * and its category decides which of the lexer's tables holds it.
     */
    FIELD_LOCUS("LOCUS", "field"),
    FIELD_DEFINITION("DEFINITION", "field"),
    FIELD_DATE("DATE", "field"),
    FIELD_ACCESSION("ACCESSION", "field"),
    FIELD_VERSION("VERSION", "field"),
    FIELD_DBSOURCE("DBSOURCE", "field"),
    FIELD_KEYWORDS("KEYWORDS", "field"),
    FIELD_SOURCE("SOURCE", "field"),
    FIELD_REFERENCE("REFERENCE", "field"),
    FIELD_COMMENT("COMMENT", "field"),
    FIELD_FEATURES("FEATURES", "field"),
    FIELD_WEIGHT("WEIGHT", "field"),
    FIELD_PI("PI", "field"),
    FIELD_LENGTH("LENGTH", "field"),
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
     * Feature keywords are matched case-sensitively, for example "sig_peptide" and "CDS".
     */
    FEAT_source("source", "feature"),
    FEAT_Protein("Protein", "feature"),
    FEAT_CDS("CDS", "feature"),
    FEAT_Region("Region", "feature"),
    FEAT_Site("Site", "feature"),
    FEAT_sig_peptide("sig_peptide", "feature"),
    FEAT_mat_peptide("mat_peptide", "feature"),
    // Separators
    EOR("//", "eor"),
    // Other
    ERROR(null, "error");

    private final String fixedText;
    /**
     * This value also serves as the TokenId category. The lexer compares it with "field",
     * "subfield" and "feature" when building its tables, so a new keyword needs one of those exact
     * strings.
     */
    private final String primaryCategory;

    GenPeptTokenId(String fixedText, String primaryCategory) {
        this.fixedText = fixedText;
        this.primaryCategory = primaryCategory;
    }

    /**
     * If token has fixed text the raw content of the token should be equal to the returned string.
     * Here it is used to provide image for flyweight token's implementation.
     */
    public final String fixedText() {
        return fixedText;
    }

    public final String primaryCategory() {
        return primaryCategory;
    }

    /**
     * Built once when the enum initializes; every id belongs to the language.
     */
    private static final Language<GenPeptTokenId> language = new LanguageHierarchy<GenPeptTokenId>() {

        @Override
        protected Collection<GenPeptTokenId> createTokenIds() {
            return EnumSet.allOf(GenPeptTokenId.class);
        }

        @Override
        protected Map<String,Collection<GenPeptTokenId>> createTokenCategories() {
            return null;
        }

        @Override
        protected Lexer<GenPeptTokenId> createLexer(LexerRestartInfo<GenPeptTokenId> info) {
            return new GenPeptLexer(info);
        }

        @Override
        protected LanguageEmbedding embedding(Token<GenPeptTokenId> token, LanguagePath languagePath, InputAttributes inputAttributes) {
            // No embedded languages, so every token is lexed as GenPept only.
            return null;
        }

        @Override
        protected String mimeType() {
            // This must equal the MIME type used by the loader and the editor kit for this
            // language to apply to those documents.
            return "text/biology-seq-genpept";
        }

    }.language();

    public static Language<GenPeptTokenId> language() {
        return language;
    }

}
