/*
 * Defines the FASTA token kinds, each with a fixed text and a primary category, and builds the
 * lexer language from them once, when the enum is initialized; every lexing run gets a new
 * FastaLexer for the MIME type text/biology-seq-fasta.
 */
package org.taldavik.modules.fasta.editor;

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
 * Token identifiers for FASTA sequences.
 */
public enum FastaTokenId implements TokenId {

    /**
     * Only the record marker has fixed text; the others are null because their text varies from
     * token to token.
     */
    INDEX(">","index"),
    NAME(null, "name"),
    DESCRIPTION(null,"description"),
    SEQUENCE(null,"sequence"),
    ERROR(null,"error");

    private final String fixedText;
    private final String primaryCategory;

    FastaTokenId(String fixedText, String primaryCategory) {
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
     * Static fields are set up after the enum constants, so EnumSet.allOf in createTokenIds sees
     * all five of them.
     */
    private static final Language<FastaTokenId> language = new LanguageHierarchy<FastaTokenId>() {

        @Override
        protected Collection<FastaTokenId> createTokenIds() {
            return EnumSet.allOf(FastaTokenId.class);
        }

        @Override
        protected Map<String, Collection<FastaTokenId>> createTokenCategories() {
            // Null adds no categories beyond each token's primary one.
            return null;
        }

        @Override
        protected Lexer<FastaTokenId> createLexer(LexerRestartInfo<FastaTokenId> info) {
            return new FastaLexer(info);
        }

        @Override
        protected LanguageEmbedding<?> embedding(Token<FastaTokenId> id, LanguagePath path, InputAttributes inputAttributes) {
            // Null means no token carries an embedded language.
            return null;
        }

        @Override
        protected String mimeType() {
            return "text/biology-seq-fasta";
        }
    }.language();

    public static final Language<FastaTokenId> language() {
        return language;
    }
}
