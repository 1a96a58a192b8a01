/*
 * Defines the token ids of the sequence viewer and builds the single Language that binds them to
 * the "text/biology-seq-viewer" MIME type. Each constant pairs a null fixed text with a primary
 * category name, and with no category map the primary categories are the only categories. The
 * hierarchy creates a ViewerLexer for each lexing pass and embeds no other language. ViewerLexer
 * tags each line's token with the id returned by that line's getColorId.
 */
package org.taldavik.modules.seqviewer.lexer;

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

public enum ViewerTokenId implements TokenId {
    
    /**
     * Fixed text is null for every constant, so tokens are made with createToken rather than as
     * flyweight tokens, and the second argument names the category.
     */
    CDS(null, "cds"),
    SEQUENCE(null, "sequence"),
    LADDER(null, "ladder"),
    LABEL(null, "label"),
    RESTRICTION(null, "restriction"),
    TRANSLATION(null, "translation"),
    // default text
    TEXT(null, "text"),
    SYMBOL(null, "symbol"),
    /**
     * Category names are zero-padded to two digits, color01 through color20.
     */
    COLOR1(null, "color01"),
    COLOR2(null, "color02"),
    COLOR3(null, "color03"),
    COLOR4(null, "color04"),
    COLOR5(null, "color05"),
    COLOR6(null, "color06"),
    COLOR7(null, "color07"),
    COLOR8(null, "color08"),
    COLOR9(null, "color09"),
    COLOR10(null, "color10"),
    COLOR11(null, "color11"),
    COLOR12(null, "color12"),
    COLOR13(null, "color13"),
    COLOR14(null, "color14"),
    COLOR15(null, "color15"),
    COLOR16(null, "color16"),
    COLOR17(null, "color17"),
    COLOR18(null, "color18"),
    COLOR19(null, "color19"),
    COLOR20(null, "color20");
    
    // Fixed text if the token is a fixed text one
    private final String fixedText;
    // Name for a token consisting of multiple characters
    private final String primaryCategory;

    ViewerTokenId(String fixedText, String primaryCategory) {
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
     * Built once when the enum class is initialized; language() always returns this same instance.
     */
    private static final Language<ViewerTokenId> language = new LanguageHierarchy<ViewerTokenId>() {
        
        protected final Collection<ViewerTokenId> createTokenIds() {
            // Every enum constant is registered, so a newly added constant becomes a token id with
            // no change here.
            return EnumSet.allOf(ViewerTokenId.class);
        }

        protected final Map<String,Collection<ViewerTokenId>> createTokenCategories() {
            // By default fall back to tokens' primary categories
            return null;
        }

        // The restart info gives ViewerLexer its input, token factory and the saved offset state.
        protected final Lexer<ViewerTokenId> createLexer(LexerRestartInfo<ViewerTokenId> info) {
            return new ViewerLexer(info);
        }

        protected final LanguageEmbedding embedding(
                Token<ViewerTokenId> token, LanguagePath languagePath, InputAttributes inputAttributes) {
            // No embedding
            return null;
        }

        protected final String mimeType() {
            return "text/biology-seq-viewer";
        }
        
    }.language();

    public static Language<ViewerTokenId> language() {
        return language;
    }
    
}
