/*
 * Token kinds for UniProt text and the NetBeans Language built from them. Each constant carries
 * either the exact text it always has or null when its text varies, plus a primary category.
 * UniProtLexer builds its keyword table from the "field" constants and uses fixed text to choose
 * flyweight tokens. The Language is created once when the enum loads, lists every constant,
 * creates a new UniProtLexer on each createLexer call, and is bound to text/biology-seq-uniprot.
 */
package org.taldavik.modules.seqfiles.uniprot.editor;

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

public enum UniProtTokenId implements TokenId {

    
    TEXT(null, "text"),
    SEQUENCE( null, "sequence"),
    /**
     * Adding a code with the category "field" is all the lexer needs to recognize it, but the text
     * must be exactly two letters because the lexer reads only two.
     */
    FIELD_ID("ID", "field"),
    FIELD_AC("AC", "field"),
    FIELD_DT("DT", "field"),
    FIELD_DE("DE", "field"),
    FIELD_GN("GN", "field"),
    FIELD_OS("OS", "field"),
    FIELD_OC("OC", "field"),
    FIELD_OX("OX", "field"),
    FIELD_OH("OH", "field"),
    FIELD_RN("RN", "field"),
    FIELD_RC("RC", "field"),
    FIELD_RP("RP", "field"),
    FIELD_RG("RG", "field"),
    FIELD_RX("RX", "field"),
    FIELD_RA("RA", "field"),    
    FIELD_RT("RT", "field"),
    FIELD_RL("RL", "field"),
    FIELD_DR("DR", "field"),
    FIELD_KW("KW", "field"),
    FIELD_FT("FT", "field"),
    FIELD_SQ("SQ", "field"),
    FIELD_CC("CC", "field"),
    FIELD_PA("PA", "field"),
    FIELD_PE("PE", "field"),
    FIELD_IC("IC", "field"),
    FIELD_SY("SY", "field"),
    FIELD_GO("GO", "field"),
    FIELD_HI("HI", "field"),
    FIELD_WW("WW", "field"),
    FIELD_CA("CA", "field"),
    /**
     * EOR has its own category, so it stays out of the keyword table and the lexer produces it
     * directly on "//".
     */
    EOR("//", "eor"), 
    ERROR(null, "error");

    private final String fixedText;

    private final String primaryCategory;

    private UniProtTokenId(String fixedText, String primaryCategory) {
        this.fixedText = fixedText;
        this.primaryCategory = primaryCategory;
    }

    public String fixedText() {
        return fixedText;
    }

    @Override
    public String primaryCategory() {
        return primaryCategory;
    }
   
    private static final Language<UniProtTokenId> LANGUAGE = new LanguageHierarchy<UniProtTokenId>() {
        @Override
        protected Collection<UniProtTokenId> createTokenIds() {
            return EnumSet.allOf(UniProtTokenId.class);
        }
        
        @Override
        protected Map<String,Collection<UniProtTokenId>> createTokenCategories() {
            // Null means no categories beyond each token's primary one.
            return null;
        }
        
        @Override
        protected Lexer<UniProtTokenId> createLexer(LexerRestartInfo<UniProtTokenId> info) {
            return new UniProtLexer(info);
        }
        
        @Override
        protected LanguageEmbedding embedding(Token<UniProtTokenId> token, LanguagePath languagePath, InputAttributes inputAttributes) {
            // Null means no token embeds another language.
            return null;
        }
        
        @Override
        protected String mimeType() {
            // The same MIME string is used by the loader and the editor kit.
            return "text/biology-seq-uniprot";
        }
        
    }.language();

    /**
     * Returns the single instance built when the enum class loads.
     */
    public static Language<UniProtTokenId> language() {
        return LANGUAGE;
    }
}
