/*
 * Splits GenBank flat-file text into editor tokens, line by line, using a small integer state
 * machine held in lexState. At the start of a line a leading word is looked up as a field name,
 * while exactly two, three or five leading spaces become their own TEXT token and switch the next
 * word to sub-field, PUBMED-only or feature lookup. After any name, the rest of the line becomes
 * one TEXT token. After ORIGIN, each line becomes a SEQUENCE token until a line starting with "//"
 * yields EOR. The state is exported through state() and restored in the constructor, so the
 * framework can restart lexing mid-document.
 */
package org.taldavik.modules.seqfiles.genbank.editor;

import java.util.HashMap;
import java.util.Map;

import org.netbeans.api.lexer.Token;
import org.netbeans.spi.lexer.Lexer;
import org.netbeans.spi.lexer.LexerInput;
import org.netbeans.spi.lexer.LexerRestartInfo;
import org.netbeans.spi.lexer.TokenFactory;

final class GenBankLexer implements Lexer<GenBankTokenId> {

    /**
     * Lookup tables from a keyword's fixed text to its id, filled once from each constant's
     * primaryCategory; ids of the text, sequence, eor and error categories are in none of them.
     */
    private static final Map<String, GenBankTokenId> fieldIds;
    private static final Map<String, GenBankTokenId> subfieldIds;
    private static final Map<String, GenBankTokenId> featureIds;

    static {
        fieldIds = new HashMap<String, GenBankTokenId>();
        subfieldIds = new HashMap<String, GenBankTokenId>();
        featureIds = new HashMap<String, GenBankTokenId>();
        GenBankTokenId[] all = GenBankTokenId.values();
        GenBankTokenId id;
        // Scanned words never contain a space, so the field keys " COUNT" and "BASE COUNT" never
        // equal a word; BASE COUNT is assembled in nextToken through scanString instead.
        for (GenBankTokenId t : all) {
            id = t;
            if (id.primaryCategory().equals("field")) {
                fieldIds.put(id.fixedText(), id);
            } else if (id.primaryCategory().equals("subfield")) {
                subfieldIds.put(id.fixedText(), id);
            } else if (id.primaryCategory().equals("feature")) {
                featureIds.put(id.fixedText(), id);
            }
        }
    }
    /**
     * Codes: 0 start of line, 1 rest of line after a name, 2 after a two-space indent, 7 after a
     * three-space indent, 3 after a five-space indent, 5 inside the ORIGIN block, 6 after "//".
     * scanWord and skipLine overwrite it as a side effect, so nextToken must set the next state
     * after calling them.
     */
    private int lexState = 0;
    private final LexerInput input;
    private final TokenFactory<GenBankTokenId> tokenFactory;

    public GenBankLexer(LexerRestartInfo<GenBankTokenId> info) {
        this.input = info.input();
        this.tokenFactory = info.tokenFactory();
        /* Initialize state's lexState either from the lastState
         * provided by info.state() or from scratch if null
         * gets returned from info.state().
         */
        if (info.state() != null) {
            // This is the Integer that state() returned before the restart point, so lexing can
            // resume, for example, inside a sequence block in state 5.
            lexState = ((Integer) info.state()).intValue();
        }
    }

    /**
     * Each call consumes some input and builds a token from everything read since the previous
     * token; null is returned once nothing more is read.
     */
    public Token<GenBankTokenId> nextToken() {
        Token<GenBankTokenId> token = null;
        GenBankTokenId id;

        switch (lexState) {
            case 0:     // global state

                switch (scanWord()) {
                    case 1: // found field name
                        CharSequence scannedText = input.readText(0, input.readLength());
                        id = fieldIds.get(scannedText.toString());
                        // scanWord left lexState at 1; switching to 5 makes the rest of the ORIGIN
                        // line, and every following line, SEQUENCE tokens.
                        if (id == GenBankTokenId.FIELD_ORIGIN) {
                            lexState = 5;   // skip sequence
                        } else if (id == GenBankTokenId.FIELD_BASE) {   // check part of compound field
                            // For "BASE COUNT", the word read is "BASE"; scanString then consumes
                            // " COUNT", so the token covers ten characters, exactly the flyweight
                            // text of FIELD_BASECOUNT. For "BASE X", it backs up to just after
                            // "BASE" and the token becomes ERROR.
                            if (!scanString(GenBankTokenId.FIELD_COUNT.fixedText())) {
                                id = null;  // bad
                            } else {
                                id = GenBankTokenId.FIELD_BASECOUNT;
                            }
                        }
                        if (id == null) {
                            id = GenBankTokenId.ERROR;
                        }
                        token = createToken(id);
                        break;
                    // The token here is only the indentation spaces; scanWord has already set
                    // lexState to 2, 7 or 3, so the next call reads the name.
                    case 2: // no field name on this line, but it is separate token
                        token = createToken(GenBankTokenId.TEXT);
                        break;
                    // Reached when scanWord read nothing, such as on an empty line or an indent
                    // that is not two, three or five spaces; the whole line, including its
                    // newline, becomes TEXT.
                    default:    // issue with field name found
                        skipLine();
                        if (input.readLength() > 0) {
                            token = createToken(GenBankTokenId.TEXT);
                        }
                        break;
                }
                break;

            case 2:     // after two-space indentation

                switch (scanWord()) {
                    case 1: // found sub-field name
                        CharSequence scannedText = input.readText(0, input.readLength());
                        // Anything not resolved to a sub-field id becomes an ERROR token covering
                        // the word; lexState 1 then turns the rest of the line into TEXT.
                        id = subfieldIds.get(scannedText);
                        if (id == null) {
                            id = GenBankTokenId.ERROR;
                        }
                        token = createToken(id);
                        break;
                    default:    // issue with field name found
                        skipLine();
                        if (input.readLength() > 0) {
                            token = createToken(GenBankTokenId.TEXT);
                        }
                        break;
                }
                break;

            case 7:     // after three-space indentation, only "PUBMED" allowed

                switch (scanWord()) {
                    case 1: // found sub-field name
                        CharSequence scannedText = input.readText(0, input.readLength());
                        id = subfieldIds.get(scannedText);
                        if (id == null || id != GenBankTokenId.SUBFIELD_PUBMED) {
                            id = GenBankTokenId.ERROR;
                        }
                        token = createToken(id);
                        break;
                    default:    // issue with field name found
                        skipLine();
                        if (input.readLength() > 0) {
                            token = createToken(GenBankTokenId.TEXT);
                        }
                        break;
                }
                break;

            case 3:     // after five-space indentation

                switch (scanWord()) {
                    case 1: // found feature name
                        CharSequence scannedText = input.readText(0, input.readLength());
                        id = featureIds.get(scannedText);
                        if (id == null) {
                            id = GenBankTokenId.ERROR;
                        }
                        token = createToken(id);
                        break;
                    default:    // issue with field name found
                        skipLine();
                        if (input.readLength() > 0) {
                            token = createToken(GenBankTokenId.TEXT);
                        }
                        break;
                }
                break;

            case 4:

                // Consumes the rest of the line as one ERROR token and returns to global state.
                skipLine();
                if (input.readLength() > 0) {
                    token = createToken(GenBankTokenId.ERROR);
                }
                break;

            case 5:     // skipping sequence field

                skipLine();
                if (input.readLength() > 0) {
                    CharSequence ctext = input.readText(0, input.readLength());
                    // For the line "//\n", backup(1) returns the newline, so the EOR token is
                    // exactly "//" and matches its flyweight text; the break skips the reset to
                    // state 5 below.
                    if (ctext.length() >= 2 && ctext.charAt(0) == '/' && ctext.charAt(1) == '/') {
                        input.backup(ctext.length() - 2);   // return the rest of line after //
                        token = createToken(GenBankTokenId.EOR);
                        lexState = 6;
                        break;
                    } else {
                        token = createToken(GenBankTokenId.SEQUENCE);
                    }
                }
                // skipLine reset lexState to 0, so it is set back to stay inside the sequence
                // block.
                lexState = 5;
                break;

            case 6:     // after end of record token

                skipLine();
                // The rest of the "//" line, for example its newline, is TEXT, and the next record
                // starts in global state.
                lexState = 0;
                if (input.readLength() > 0) {
                    token = createToken(GenBankTokenId.TEXT);
                }
                break;

            default:    // rest of line after a name

                skipLine();
                if (input.readLength() > 0) {
                    token = createToken(GenBankTokenId.TEXT);
                }
                break;
        }
        return token;
    }

    /**
     * Scans a word at the current position.
     * In global state, a leading indentation of two, three or five spaces
     * is returned as a separate token and selects the state in which
     * the following sub-field or feature name is read.
     * @return 1 when a word is found, 2 when a separate indentation token found,
     * 0 otherwise.
     */
    private int scanWord() {
        // In global state, for "  AUTHORS" the loop reads a second space, then 'A' with i == 2,
        // and backup(1) leaves two spaces as the token. With four spaces, or six or more, no state
        // matches, and both backups leave a shorter read and return 0, so the whole line later
        // becomes TEXT.
        int c = input.read();
        if (c == ' ') {
            if (lexState == 0) {
                int i;
                for (i = 1; i < 6; i++) {
                    c = input.read();
                    if (c != ' ') {
                        break;
                    }
                }
                if (c != LexerInput.EOF) {
                    input.backup(1);
                    if (i == 2) {
                        lexState = 2;
                        return 2;
                    } else if (i == 3) {
                        lexState = 7;
                        return 2;
                    } else if (i == 5) {
                        lexState = 3;
                        return 2;
                    }
                }
            }
            input.backup(1);
            lexState = 1;
            return 0;
        }

        // A word ends at a space, newline or end of input; the terminator is pushed back so that
        // it starts the next token.
        while (c != LexerInput.EOF && c != '\n' && c != ' ') {
            c = input.read();
        }

        if (c != LexerInput.EOF) {
            input.backup(1);
        }
        lexState = 1;
        if (input.readLength() != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Reads through the newline, so the newline belongs to the current token, and always returns
     * to global state.
     */
    private void skipLine() {
        int c = input.read();
        while (c != LexerInput.EOF && c != '\n') {
            c = input.read();
        }
        lexState = 0;
    }

    /**
     * Consumes s only if every character matches; on a mismatch at index i it backs up i + 1
     * characters, leaving the input where it was before the call.
     */
    private boolean scanString(String s) {
        for (int i = 0; i < s.length(); i++) {
            int c = input.read();
            if (c != s.charAt(i)) {
                input.backup(i + 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Every keyword id has fixed text and gets a shared flyweight token, which is correct only
     * because the matched text equals that text; ids without fixed text get ordinary tokens.
     */
    private Token<GenBankTokenId> createToken(GenBankTokenId id) {
        String fixedText = id.fixedText();
        if (fixedText != null) {
            return tokenFactory.getFlyweightToken(id, fixedText);
        }
        return tokenFactory.createToken(id);
    }

    /**
     * Boxed so the framework can keep it per token and hand it back through
     * LexerRestartInfo.state().
     */
    public Object state() {
        return Integer.valueOf(lexState);
    }

    public void release() {
    }
}
