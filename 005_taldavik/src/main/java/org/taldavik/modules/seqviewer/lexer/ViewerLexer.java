package org.taldavik.modules.seqviewer.lexer;

import java.util.logging.Logger;

import org.taldavik.modules.seqviewer.LineUtilities;
import org.taldavik.modules.seqviewer.ViewerDocument;
import org.taldavik.modules.seqviewer.lines.ViewLine;
import org.netbeans.api.lexer.Token;
import org.netbeans.spi.lexer.Lexer;
import org.netbeans.spi.lexer.LexerInput;
import org.netbeans.spi.lexer.LexerRestartInfo;
import org.netbeans.spi.lexer.TokenFactory;

/**
 * Lexes the viewer document one line per token, taking each token's id from the view line that
 * covers the token's start offset.
 */
public class ViewerLexer implements Lexer<ViewerTokenId> {
    
    static Logger L = Logger.getLogger(ViewerLexer.class.getName());
    private LexerInput input;
    private TokenFactory<ViewerTokenId> tokenFactory;
    private ViewerDocument document;
    /** Document offset of the next token; kept as the lexer state, so a restart knows it. */
    private int tokenOffset;
    
    ViewerLexer(LexerRestartInfo<ViewerTokenId> info) {
        this.input = info.input();
        this.tokenFactory = info.tokenFactory();
        this.tokenOffset = (info.state() == null) ? 0 : ((Integer) info.state()).intValue();
        // get the document
        this.document = ViewerDocument.getEditedDocument();
    }

    public Token<ViewerTokenId> nextToken() {
        if(document==null) {
            int c = -1;
            // Consumes up to and including the next newline, so each token spans one line with its
            // line break.
            while ((c = input.read()) != -1 && (c != '\n')) {
            }
            tokenOffset += input.readLength();
            // Nothing was read, so the input is at its end; returning null ends lexing.
            if (input.readLength() == 0) { // just return null since there was no input to be consumed
                c = input.read(); // reading last line
                return null;
            } else {
                ViewerTokenId id = ViewerTokenId.TEXT;
                ViewerLexer lexer = this;
        
                if (lexer.input.readLength() == 0) {
                    lexer.input.read();
                    return null;
                } else {
                    // TEXT has no fixed text, so this branch always creates a regular token.
                    if (id.fixedText() != null) {
                        return lexer.tokenFactory.getFlyweightToken(id, id.fixedText());
                    } else {
                        return lexer.tokenFactory.createToken(id);
                    }
                }
            }
        }

        int c = -1;
        while ((c = input.read()) != -1 && (c != '\n')) {
        }
        tokenOffset += input.readLength();
        if (input.readLength() == 0) { // just return null since there was no input to be consumed
            c = input.read(); // reading last line
            return null;
        } else {
            // With no sequence loaded there is no line tree to consult, so plain TEXT is used.
            if(document.getSequence()==null) {
                return tokenFactory.createToken(ViewerTokenId.TEXT);
            }
            int offset = tokenOffset - input.readLength();
            // The line is looked up by the token's start offset, so line offsets must match the
            // document text already lexed.
            ViewLine l = LineUtilities.getLeafLine(document, offset);
            ViewerTokenId id = l.getColorId();
            return tokenFactory.createToken(id);
        }
        
        
    }

    /**
     * The offset of the next token, so lexing can restart at any line.
     */
    public Object state() {
        return Integer.valueOf(tokenOffset);
    }

    public void release() {
    }
    
}
