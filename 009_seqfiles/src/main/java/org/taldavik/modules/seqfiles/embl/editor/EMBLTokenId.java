/*
 * Lists every token kind of the EMBL lexer and builds the language that ties these kinds to
 * EMBLLexer and the MIME type. Each constant carries its fixed text and a primary category. The
 * lexer uses the fixed text as the field lookup key and to choose flyweight tokens.
 */
package org.taldavik.modules.seqfiles.embl.editor;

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

public enum EMBLTokenId implements TokenId {

    /**
     * Constants with null fixed text have varying content and become ordinary tokens, and the
     * lexer matches XX directly by its characters.
     */
    TEXT(null, "text"),
    SEQUENCE(null, "sequence"),
    FIELD_ID("ID", "field"),
    FIELD_AC("AC", "field"),
    FIELD_PR("PR", "field"),
    FIELD_DT("DT", "field"),
    FIELD_DE("DE", "field"),
    FIELD_KW("KW", "field"),
    FIELD_OS("OS", "field"),
    FIELD_OC("OC", "field"),
    FIELD_OX("OX", "field"),
    FIELD_OG("OG", "field"),
    FIELD_RN("RN", "field"),
    FIELD_RC("RC", "field"),
    FIELD_RP("RP", "field"),
    FIELD_RX("RX", "field"),
    FIELD_RG("RG", "field"),
    FIELD_RA("RA", "field"),
    FIELD_RT("RT", "field"),
    FIELD_RL("RL", "field"),
    FIELD_DR("DR", "field"),
    FIELD_AH("AH", "field"),
    FIELD_AS("AS", "field"),
    FIELD_CO("CO", "field"),
    FIELD_FH("FH", "field"),
    FIELD_FT("FT", "field"),
    FIELD_SQ("SQ", "field"),
    FIELD_CC("CC", "field"),
    FIELD_PA("PA", "field"),
    XX(null, "xxfield"),
    /**
     * Its category, eor, keeps the record end out of the field map even though it has fixed text.
     */
    EOR("//", "eor"),
    ERROR(null, "error");
    
    private final String fixedText;

    private final String primaryCategory;

    EMBLTokenId(String fixedText, String primaryCategory) {
        this.fixedText = fixedText;
        this.primaryCategory = primaryCategory;
    }

    public final String fixedText() {
        return fixedText;
    }

    public final String primaryCategory() {
        return primaryCategory;
    }
    /**
     * Built once when the enum class loads, while a new EMBLLexer is created for each restart with
     * that restart's info.
     */
    private static final Language<EMBLTokenId> language = new LanguageHierarchy<EMBLTokenId>() {

        @Override
        protected final Collection<EMBLTokenId> createTokenIds() {
            return EnumSet.allOf(EMBLTokenId.class);
        }

        @Override
        protected final Map<String, Collection<EMBLTokenId>> createTokenCategories() {
            // Null adds no categories beyond each id's primary one.
            return null;
        }

        @Override
        protected final Lexer<EMBLTokenId> createLexer(LexerRestartInfo<EMBLTokenId> info) {
            return new EMBLLexer(info);
        }

        @Override
        protected final String mimeType() {
            return "text/biology-seq-embl";
        }

        @Override
        protected final LanguageEmbedding embedding(Token<EMBLTokenId> token, LanguagePath languagePath,
                InputAttributes inputAttributes) {
            // No token embeds another language.
            return null;
        }
    }.language();

    public static Language<EMBLTokenId> language() {
        return language;
    }
}
