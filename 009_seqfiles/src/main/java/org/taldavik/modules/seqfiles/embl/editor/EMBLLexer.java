/*
 * Splits EMBL text into line-based tokens. A line may open with a two-letter field code, an XX
 * separator or a // record end, and the rest of that line becomes text. The integer lexState
 * records whether the next call starts a line (0) or continues after a recognized code (1), and
 * state() hands it to the framework for restarts. Codes with fixed text become flyweight tokens.
 */
package org.taldavik.modules.seqfiles.embl.editor;

import java.util.HashMap;
import java.util.Map;

import org.netbeans.api.lexer.Token;
import org.netbeans.spi.lexer.Lexer;
import org.netbeans.spi.lexer.LexerInput;
import org.netbeans.spi.lexer.LexerRestartInfo;
import org.netbeans.spi.lexer.TokenFactory;

final class EMBLLexer implements Lexer<EMBLTokenId> {
    /**
     * Maps each two-letter code to its id and is built from every constant whose category is
     * field, so XX and // are matched by hand instead.
     */
    private static final Map<String, EMBLTokenId> fieldTokens = new HashMap<String, EMBLTokenId>();

    static {
        EMBLTokenId[] ids = EMBLTokenId.values();
        for (EMBLTokenId id : ids)
            if (id.primaryCategory().equals("field"))
                fieldTokens.put(id.fixedText(), id);
    }
    
    private int lexState = 0;

    private final LexerInput input;

    private final TokenFactory<EMBLTokenId> tokenFactory;

    public EMBLLexer(LexerRestartInfo<EMBLTokenId> info) {
        this.input = info.input();
        this.tokenFactory = info.tokenFactory();
        // A restart in mid-document resumes in the saved state, for example 1 when lexing stopped
        // right after a field code.
        Object o = info.state();
        if ( o != null) {
            this.lexState = ((Integer) o).intValue();
        }
    }

    public final Token<EMBLTokenId> nextToken() {
        int ch;
        int type = 0; // token-id speculation variable
        Token<EMBLTokenId> token = null;

	switch(lexState) {
          case 0:
            // Field start. Recognize regular id, "XX" and "//" tokens
            ch = input.read();
            // A line such as "XA" falls back to being TEXT for its whole length and never reaches
            // the field lookup.
            if( ch == 'X' ) {
                if(input.read() == 'X') {
                    type = 2;
                } else
                    input.backup(2);
            } else if (ch == '/') {
                if (input.read() == '/') {
                    type = 3;
                } else
                    input.backup(2);
            } else if (Character.isLetter(ch)) {
                if (Character.isLetter(input.read()))
                    type = 1;
                else
                    input.backup(2);
            }

            // Only the two letters have been read, so they form the lookup key. An unknown pair
            // such as ZZ yields ERROR, and state 1 makes the next call read the rest of the line
            // as TEXT.
            if (type == 1) {
                String fieldName = input.readText(0, input.readLength()).toString();
                EMBLTokenId tokenId = fieldTokens.get(fieldName);
                if (tokenId == null)
                    tokenId = EMBLTokenId.ERROR;
                token = createToken(tokenId);
                lexState = 1;
            } else if (type == 2) {
                token = createToken(EMBLTokenId.XX);
                lexState = 1;
            } else if (type == 3) {
                token = createToken(EMBLTokenId.EOR);
                lexState = 1;
            } else {
                // This also covers blank lines, whose newline becomes a one-character TEXT token.
                // At end of input nothing is read and null is returned, which ends lexing.
                skipLine();
                if(input.readLength() > 0)
                    token = createToken(EMBLTokenId.TEXT);
            }
            break;
        case 2:
            // Skip the whole line as an error.
            skipLine();
            if(input.readLength() > 0) {
                token = createToken(EMBLTokenId.ERROR);
            }
            break;
        case 3:
            // Skip the whole line as text.
            skipLine();
            if(input.readLength() > 0) {
                token = createToken(EMBLTokenId.TEXT);
            }
            break;
          default:
            // The rest of a field line after its name.
            skipLine();
            if(input.readLength() > 0) {
                token = createToken(EMBLTokenId.TEXT);
            }
            break;
        }

        return token;
    }
    
    /* Skip characters up to and including the line end */
    private void skipLine() {
        int ch;
        do {
            ch = input.read();
        }
        while (ch != -1 && ch != '\n');
        
        // Resetting here puts the lexer back at line start after every line, whatever that line
        // began with.
        lexState = 0;
    }

    private Token<EMBLTokenId> createToken(EMBLTokenId tokenId) {
        String fixedText = tokenId.fixedText();
        return (fixedText != null)
            ? tokenFactory.getFlyweightToken(tokenId, fixedText)
            : tokenFactory.createToken(tokenId);
    }

    public final Object state() {
        return new Integer(lexState);
    }

    public final void release() {
    }
}
