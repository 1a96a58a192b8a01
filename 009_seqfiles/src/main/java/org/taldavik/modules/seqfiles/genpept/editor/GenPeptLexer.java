/*
 * Splits GenPept text into tokens line by line, using a small state machine kept in stateCode. At
 * a line start it reads either a field keyword or an indentation of two, three or five spaces,
 * which selects the subfield, reference-subfield or feature state. In those states the next word
 * is looked up in the matching keyword table: an unknown word becomes ERROR, and the rest of the
 * line becomes TEXT. After ORIGIN, each line is a SEQUENCE token until a line starting with "//"
 * ends the record. The state is handed out by state() and restored in the constructor, so lexing
 * can restart mid-document.
 */
package org.taldavik.modules.seqfiles.genpept.editor;

import java.util.HashMap;
import java.util.Map;

import org.netbeans.api.lexer.Token;
import org.netbeans.spi.lexer.Lexer;
import org.netbeans.spi.lexer.LexerInput;
import org.netbeans.spi.lexer.LexerRestartInfo;
import org.netbeans.spi.lexer.TokenFactory;

final class GenPeptLexer implements Lexer<GenPeptTokenId> {

    /**
     * These keyword tables are built once from the token enum, keyed by fixed text and split by
     * primary category. The text, sequence, eor and error ids are in none of them, so a lookup
     * never yields those ids.
     */
    private static final Map<String,GenPeptTokenId> fieldTokens = new HashMap<String,GenPeptTokenId>();
    private static final Map<String,GenPeptTokenId> subfieldTokens = new HashMap<String,GenPeptTokenId>();
    private static final Map<String,GenPeptTokenId> featureTokens = new HashMap<String,GenPeptTokenId>();

    static {
        for (GenPeptTokenId id : GenPeptTokenId.values()) {
            if (id.primaryCategory().equals("field")) {
                fieldTokens.put(id.fixedText(), id);
            } else if (id.primaryCategory().equals("subfield")) {
                subfieldTokens.put(id.fixedText(), id);
            } else if (id.primaryCategory().equals("feature")) {
                featureTokens.put(id.fixedText(), id);
            }
        }
    }

    /**
     * scanCategory and skipLine change this as a side effect, so nextToken sets any final state
     * only after calling them.
     */
    private int stateCode = 0; //0: default, 1: text, 2: subfield, 3: feature field, 4: error line, 5: origin, 6: end-of-record, 7: reference subfield

    private final LexerInput input;
    private final TokenFactory<GenPeptTokenId> tokenFactory;
    
    public GenPeptLexer(LexerRestartInfo<GenPeptTokenId> info) {
        this.input = info.input();
        this.tokenFactory = info.tokenFactory();
        // A non-null state is the Integer that state() returned at the restart token, so lexing
        // resumes in the same mode; for example, 5 resumes inside a sequence block.
        Object state = info.state();
        if( state != null ) {
            stateCode = (Integer) state;
        }
    }

    /**
     * Returns one token per call, or null at the end of input when nothing more was read.
     */
    public final Token<GenPeptTokenId> nextToken() {
        Token<GenPeptTokenId> res = null;
        int c;
        switch (stateCode  ) {
            case 0: //default mode; looking for a field
                // For example, "DEFINITION  Foo." gives FIELD_DEFINITION for the word, and the
                // rest of the line becomes TEXT on the next call because scanCategory left state
                // 1. An indented line instead gives a TEXT token for the spaces only.
                if ((c = scanCategory()) == 1) {
                    CharSequence cs = input.readText(0, input.readLength());
                    GenPeptTokenId id = fieldTokens.get(cs);
                    // ORIGIN overrides the text state set by scanCategory, so the lines that
                    // follow are read as sequence.
                    if (id == GenPeptTokenId.FIELD_ORIGIN) {
                        stateCode = 5;
                    }
                    if (id == null) {
                        id = GenPeptTokenId.ERROR;
                    }
                    res = createToken(id);
                } else if (c == 2) { //indentation of a subfield
                    res = createToken(GenPeptTokenId.TEXT);
                } else {
                    // A blank line or an unmatched indentation is taken whole as TEXT.
                    skipLine();
                    if (input.readLength() > 0) {
                        res = createToken(GenPeptTokenId.TEXT);
                    }
                }
                break;
            // This branch is also reached in state 1, right after a keyword: the rest of that
            // line, including its newline, becomes one TEXT token.
            default: //text
                skipLine();
                if( input.readLength() > 0 ) res = createToken(GenPeptTokenId.TEXT);
                stateCode = 0;
                break;
            case 2: //subfield
                // Reached after a two-space indent, as in "  AUTHORS"; the word is matched against
                // subfield keywords only.
                if ((c = scanCategory()) == 1) {
                    CharSequence cs = input.readText(0, input.readLength());
                    GenPeptTokenId id = null;
                    id = subfieldTokens.get(cs);
                    if (id == null) {
                        id = GenPeptTokenId.ERROR;
                    }
                    res = createToken(id);
                }
                else {
                    // When there is no word here, the whole line becomes TEXT and lexing returns
                    // to the default state.
                    skipLine();
                    if (input.readLength() > 0)
                        res = createToken(GenPeptTokenId.TEXT);
                    stateCode = 0;
                    break;
                }
                break;
            case 3: //feature field
                // Reached after a five-space indent; the word, for example "CDS", is matched
                // against feature keywords.
                if ((c = scanCategory()) == 1) {
                    CharSequence cs = input.readText(0, input.readLength());
                    GenPeptTokenId id = featureTokens.get(cs);
                    if (id == null) {
                        id = GenPeptTokenId.ERROR;
                    }
                    res = createToken(id);
                }
                else {
                    skipLine();
                    if (input.readLength() > 0)
                        res = createToken(GenPeptTokenId.TEXT);
                    stateCode = 0;
                    break;
                }
                break;
            case 4: //error line
                skipLine();
                if( input.readLength() > 0 ) res = createToken(GenPeptTokenId.ERROR);
                stateCode = 0;
                break;
            case 5: //origin field
                // skipLine resets the state to 0, so it is set back to 5 below to keep every later
                // line a SEQUENCE token.
                skipLine();
                if( input.readLength() > 0 ) {
                    CharSequence cs = input.readText(0, input.readLength());
                    // For "//\n" (length 3), backing up 1 leaves exactly "//" read, which matches
                    // EOR's fixed text for its flyweight token. The newline is then lexed in state
                    // 6.
                    if (cs.length() >= 2 && cs.charAt(0) == '/' && cs.charAt(1) == '/') {
                        stateCode = 6;
                        res = createToken(GenPeptTokenId.EOR);
                        input.backup(cs.length() - 2);
                        break;
                    }
                    res = createToken(GenPeptTokenId.SEQUENCE);
                }
                stateCode = 5;
                break;
            case 6: //end-of-record
                // The rest of the end-of-record line becomes TEXT, and the next record starts in
                // the default state.
                skipLine();
                stateCode = 0;
                if( input.readLength() > 0 ) res = createToken(GenPeptTokenId.TEXT);
                break;
            case 7: //reference subfield
                // Reached after a three-space indent, where only PUBMED is accepted; any other
                // subfield keyword, such as TITLE, becomes ERROR.
                if ((c = scanCategory()) == 1) {
                    CharSequence cs = input.readText(0, input.readLength());
                    GenPeptTokenId id = null;
                    id = subfieldTokens.get(cs);
                    if (id == null || id != GenPeptTokenId.SUBFIELD_PUBMED) {
                        id = GenPeptTokenId.ERROR;
                    }
                    res = createToken(id);
                }
                else {
                    skipLine();
                    if (input.readLength() > 0)
                        res = createToken(GenPeptTokenId.TEXT);
                    stateCode = 0;
                    break;
                }
                break;
        }
        return res;
    }

     /**
      * Returns 2 after consuming a two-, three- or five-space indent in state 0, having set state
      * 2, 7 or 3. Returns 1 after reading a word up to a space, newline or end of input, and 0
      * when there is no word; both of these leave state 1.
      */
     private int scanCategory() {
        int c;
        if ((c = input.read()) == 32) { //if it is a space we check to see if it's a subfield
            if (stateCode == 0) {
                int i;
                // i ends as the count of leading spaces when a non-space follows within five; "
                // PUBMED" stops at P with i = 3.
                for (i = 1; i < 6 && (c = input.read()) == 32; i++); //skip over leading spaces
                if (c != -1) { //not end of stream
                    input.backup(1); //return the non-space
                    if (i == 3) {
                        stateCode = 7; //reference subfield; different indentation to other subfields
                        return 2;
                    } else if (i == 2) {
                        stateCode = 2; //subfield
                        return 2;
                    } else if (i == 5) {//feature subfield (locations, etc.)
                        stateCode = 3;
                        return 2;
                    }
                }
            }
            //if we get here, it's something else or the end of the stream -> assume it's text.
            input.backup(1);
            // A leading space outside state 0, or any other indent, returns 0 with state 1, and
            // the caller's skipLine then reads the line to its end.
            stateCode = 1;
            return 0;
        }
        while (c != -1 && c != 10 && c != 32) {
            c = input.read();
        }
        // The delimiter goes back to the input, so it stays out of the keyword token and is read
        // with the rest of the line.
        if (c != -1) {
            input.backup(1); //the scan was stopped by whitespace - eol.
        }
        stateCode = 1;
        // Zero length means the line began with a newline or the input had ended.
        if (input.readLength() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Reads through the newline, which is included in the token, or up to the end of input, and
     * always sets state 0.
     */
    private void skipLine() {
        int c = input.read();
        while (c != -1 && c != 10) {
            c = input.read();
        }
        stateCode = 0;
    }

    private Token<GenPeptTokenId> createToken(GenPeptTokenId id) {
        // Check whether token has fixed, pre-defined image --> optimization
        String fixedText = id.fixedText();
        // Flyweight tokens must have text equal to their fixed text. This holds because keyword
        // ids come only from a successful lookup of the read text, and EOR is made after backing
        // up to "//".
        if (fixedText != null) {
            return tokenFactory.getFlyweightToken(id, fixedText);
        } else {
            return tokenFactory.createToken(id);
        }
    }

    /**
     * The state is boxed so the framework can store it with the token and pass it back through
     * LexerRestartInfo.
     */
    public final Object state() {
        return new Integer(stateCode);
    }

    public final void release() {
    }

}
