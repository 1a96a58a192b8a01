/*
 * Splits UniProt flat-file text into tokens line by line. At the start of a line, a two-letter
 * field code or the "//" end-of-record marker becomes its own token and sets the state to 1, so
 * the next call takes the rest of that line as TEXT. Any other line becomes a single TEXT token.
 * The state is an int that state() hands to the lexer framework and that comes back through the
 * constructor when lexing restarts, and skipLine resets it to 0 at each line break.
 */
package org.taldavik.modules.seqfiles.uniprot.editor;

import java.util.HashMap;
import java.util.Map;

import org.netbeans.api.lexer.Token;
import org.netbeans.spi.lexer.Lexer;
import org.netbeans.spi.lexer.LexerInput;
import org.netbeans.spi.lexer.LexerRestartInfo;
import org.netbeans.spi.lexer.TokenFactory;

final class UniProtLexer implements Lexer<UniProtTokenId> {

    /**
     * Built from every constant whose category is "field" and keyed by its two-letter text;
     * nextToken falls back to ERROR for codes not found here.
     */
    private static final Map<String, UniProtTokenId> keywords = new HashMap<String, UniProtTokenId>();

    static {
        for (UniProtTokenId token : UniProtTokenId.values()) {
            if (token.primaryCategory().equals("field"))
                keywords.put(token.fixedText(), token);
        }
    }
    
    /**
     * 0 means the lexer is at a line start; 1 means a field code or "//" was just read.
     */
    private int lexState = 0;

    private final LexerInput input;

    private final TokenFactory<UniProtTokenId> tokenFactory;

    public UniProtLexer(LexerRestartInfo<UniProtTokenId> info) {
        this.input = info.input();
        this.tokenFactory = info.tokenFactory();
        // A restarted lexer resumes from the state it returned earlier, and null means a fresh
        // start at 0.
        Object state = info.state();
        if (state != null) {
            lexState = ((Integer) state).intValue();
        }
    }

    public Token<UniProtTokenId> nextToken() {
        Token<UniProtTokenId> token = null;
        switch (lexState) {
            case 0: {
                int ch = input.read();
                int next;               

                boolean keyword = false;
                boolean eor = false;

               // a line starts with "//" (end of record) or a two-letter field code
               if ((ch == '/')){
                    next  = input.read();                   
                   if (ch == next)              
                       eor = true;
                   else{
                       // Both characters are put back so that a line such as "/x" is read from its
                       // start as TEXT.
                       input.backup(2);                      
                   }
               }
               else if (Character.isLetter(ch)){                   
                   // Only two letters are read: "IDX" gives the token "ID" and leaves "X" for the
                   // next call, while "A1" is put back and becomes TEXT.
                   next  = input.read();
                   if (Character.isLetter(next)){
                       keyword = true;                      
                   }else                         
                       input.backup(2);

               } 
                if (keyword) {       
                    // The token spans exactly the two characters read, so a known code's text
                    // equals its fixed text and can use a flyweight.
                    CharSequence text = input.readText(0, input.readLength());
                    UniProtTokenId keywordId = keywords.get(text);
                    if (keywordId == null){
                        keywordId = UniProtTokenId.ERROR;
                    }
                    
                    token = createToken(keywordId);
                    lexState = 1;
                }
                else if (eor) {
                    token = createToken(UniProtTokenId.EOR);
                    lexState = 1;
                } else {                   
                    // Here ch was consumed and not put back, so a line starting with a space
                    // becomes one TEXT token, and an empty line's break joins the following line's
                    // token.
                    skipLine();
                    if (input.readLength() > 0) {                       
                        token = createToken(UniProtTokenId.TEXT);

                    }
                }
                break;
            }
            case 2: {                
                skipLine();
                if (input.readLength() > 0) {
                    token = createToken(UniProtTokenId.ERROR);                   
                }
                break;
            }
            case 3: {
                skipLine();
                if (input.readLength() > 0) {
                    token = createToken(UniProtTokenId.TEXT);
                }
                break;
            }
            default:
                // State 1 lands here: the rest of the field line, for example "   P12345;" after
                // "AC", up to and including its line break, becomes TEXT.
                skipLine();
                if (input.readLength() > 0) {
                    token = createToken(UniProtTokenId.TEXT);
                }
        }
        // Null is returned when nothing was consumed, which the lexer framework treats as the end
        // of tokens.
        return token;
    }

    /**
     * Consumes input up to and including the next '\n', or to the end of input, then returns to
     * the line-start state.
     */
    private void skipLine() {
        int ch = input.read();
        while (ch != -1 && ch != '\n') {
            ch = input.read();
        }
        lexState = 0;
    }

    private Token<UniProtTokenId> createToken(UniProtTokenId tokenId) {
        String fixedText = tokenId.fixedText();
        // Tokens with fixed text (field codes and "//") are shared flyweights; TEXT and ERROR get
        // tokens spanning the whole read length.
        return (fixedText != null) ? tokenFactory.getFlyweightToken(tokenId, fixedText)
        : tokenFactory.createToken(tokenId);
    }

    public Object state() {
        return Integer.valueOf(lexState);
    }

    public void release() {
    }
}
