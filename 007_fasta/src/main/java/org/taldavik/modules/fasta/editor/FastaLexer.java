/*
 * Splits FASTA text into INDEX, NAME, DESCRIPTION, SEQUENCE and ERROR tokens for the NetBeans
 * lexer API with a small state machine. nextToken reads one character at a time and acts on
 * lexerState; a state change that must see the same character again calls backup(1) and loops.
 * Tokens run through their trailing whitespace, so each token ends just before the next non-blank
 * character. state() and the constructor save and restore lexerState, so lexing can resume in the
 * middle of a document.
 */
package org.taldavik.modules.fasta.editor;

import org.netbeans.api.lexer.Token;
import org.netbeans.spi.lexer.Lexer;
import org.netbeans.spi.lexer.LexerInput;
import org.netbeans.spi.lexer.LexerRestartInfo;
import org.netbeans.spi.lexer.TokenFactory;

public class FastaLexer implements Lexer<FastaTokenId> {

    /**
     * The input LexerInput for reading characters.
     */
    private LexerInput input;
    /**
     * The TokenFactory instance used for creating tokens.
     */
    private TokenFactory<FastaTokenId> tokenFactory;
    /**
     * Current lexer state. Should be non-final because it is read from a
     * saved snapshot when the Lexer is restarted.
     */
    private int lexerState = 1;
    /**
     * START is inside sequence data at the start of a line, INDEX expects the '>' of a header,
     * NAME reads the identifier after it, EOL reads the rest of the header line, and EXCEPTION
     * handles a line where '>' was expected. The field starts at INDEX, so a document that does
     * not begin with '>' lexes its first line as ERROR.
     */
    private static final int START = 0;
    private static final int INDEX = 1;
    private static final int NAME = 2;
    private static final int EOL = 3;
    private static final int EXCEPTION = 4;

    FastaLexer(LexerRestartInfo<FastaTokenId> info) {

        this.input = info.input();
        this.tokenFactory = info.tokenFactory();
        Object state = info.state();
        // On a restart, the state is the value state() returned for the token before the restart
        // point.
        if (state != null) { //non-default state - restarting
            lexerState = ((Integer) state).intValue();
        }
    }

    public Token<FastaTokenId> nextToken() {

        int currentChar;
        FastaLexer thisLexer;

        thisLexer = this;
        // Each pass reads one character and acts on the current state; a `continue` after
        // backup(1) rereads that character in the new state.
        while ((currentChar = input.read()) != LexerInput.EOF) {

            switch (thisLexer.lexerState) {
                /**
                 * The automaton is at state START. The way for tokens
                 * recognition is determined depending of the current character.
                 */
                case START:

                    switch (currentChar) {
                        case '>':
                            // The '>' is pushed back so that INDEX reads it and emits it as its
                            // own token.
                            input.backup(1);
                            thisLexer.lexerState = INDEX;
                            continue;

                        default:
                            // Consumes the rest of the line, then any whitespace including blank
                            // lines, so one SEQUENCE token covers a line plus the blank lines
                            // after it.
                            while (currentChar != LexerInput.EOF && currentChar != '\n') {
                                currentChar = input.read();
                            }
                            while (currentChar != LexerInput.EOF && Character.isWhitespace(currentChar)) {
                                currentChar = input.read();
                            }
                            // Un-reads the first character of the next line, or the EOF read, so
                            // the next token starts there.
                            input.backup(1);
                            if (currentChar != LexerInput.EOF) {
                                return thisLexer.makeToken(FastaTokenId.SEQUENCE);
                            }
                    }
                    // At EOF no token is made here; the loop ends and the code after it emits the
                    // pending text.
                    continue;

                case INDEX:

                    // For ">seq1 human\nACGT\n", this emits ">" as INDEX and moves to NAME.
                    if (currentChar == '>') {
                        thisLexer.lexerState = NAME;
                        return thisLexer.makeToken(FastaTokenId.INDEX);
                    } else {
                        thisLexer.lexerState = EXCEPTION;
                        input.backup(1);
                        continue;
                    }

                case NAME:

                    // Whitespace right after '>' means there is no name: no NAME token is made,
                    // and the character is reread in EOL.
                    if (Character.isWhitespace(currentChar)) {
                        thisLexer.lexerState = EOL;
                        input.backup(1);
                    } else {
                        boolean isInNameState = true;
                        boolean isEol = false;
                        // Reads up to the first whitespace; a name ended directly by '\n' sets
                        // isEol.
                        while (currentChar != LexerInput.EOF && !Character.isWhitespace(currentChar)) {
                            currentChar = input.read();
                            if (currentChar == '\n') {
                                isEol = true;
                            }
                        }
                        // EOF detection.
                        if (currentChar == LexerInput.EOF) {
                            input.backup(1);
                            continue;
                        }
                        // Check the end of line
                        while (isInNameState) {
                            if (currentChar == LexerInput.EOF) {
                                break;
                            }
                            if (!Character.isWhitespace(currentChar)) {
                                break;
                            }
                            currentChar = input.read();
                            if (currentChar == '\n') {
                                isEol = true;
                            }
                        }
                        input.backup(1);
                        if (currentChar != LexerInput.EOF) {
                            // Crossing a newline means sequence data follows, so the next state is
                            // START; otherwise a description follows on the same line. In the
                            // example, "seq1 " stops at 'h', becomes NAME, and leads to EOL.
                            if (isEol) {
                                thisLexer.lexerState = START;
                            } else {
                                thisLexer.lexerState = EOL;
                            }
                            return thisLexer.makeToken(FastaTokenId.NAME);
                        }
                    }
                    continue;

                case EOL:

                    boolean isInEolState = true;
                    // Takes the rest of the header line plus the following whitespace; in the
                    // example this gives DESCRIPTION "human\n", then START.
                    while (currentChar != LexerInput.EOF && currentChar != '\n') {
                        currentChar = input.read();
                    }
                    while (currentChar != LexerInput.EOF && isInEolState) {
                        if (!Character.isWhitespace(currentChar)) {
                            isInEolState = false;
                        } else {
                            currentChar = input.read();
                        }
                    }
                    input.backup(1);
                    if (currentChar != LexerInput.EOF) {
                        thisLexer.lexerState = START;
                        return thisLexer.makeToken(FastaTokenId.DESCRIPTION);
                    }
                    continue;

                case EXCEPTION:

                    // Check the beginning of the next fasta 
                    // after reset the lexer at that point.
                    if (currentChar == '>') {
                        input.backup(1);
                        thisLexer.lexerState = INDEX;
                    } else {
                        while (currentChar != LexerInput.EOF && currentChar != '\n') {
                            currentChar = input.read();
                        }
                        while (currentChar != LexerInput.EOF && Character.isWhitespace(currentChar)) {
                            currentChar = input.read();
                        }
                        input.backup(1);
                        if (currentChar != LexerInput.EOF) {
                            return thisLexer.makeToken(FastaTokenId.ERROR);
                        }
                    }
                    continue;

                default:
                    // The code assigns only the five constants, so this is reached only with a
                    // different restored value.
                    return thisLexer.makeToken(FastaTokenId.ERROR);
            }
        }

        // readLengthEOF counts the EOF read, so 1 means only EOF was read and null ends lexing.
        // Otherwise the pending text becomes a token typed by the current state; for example, a
        // last line "ACGT" with no newline becomes SEQUENCE.
        if (input.readLengthEOF() == 1) {
            return null;
        } else {
            switch (thisLexer.lexerState) {
                case START:
                    return thisLexer.makeToken(FastaTokenId.SEQUENCE);

                case INDEX:
                    return thisLexer.makeToken(FastaTokenId.INDEX);

                case NAME:
                    return thisLexer.makeToken(FastaTokenId.NAME);

                case EOL:
                    return thisLexer.makeToken(FastaTokenId.DESCRIPTION);

                case EXCEPTION:
                    return thisLexer.makeToken(FastaTokenId.ERROR);

                default:
                    return thisLexer.makeToken(FastaTokenId.ERROR);
            }
        }
    }

    private Token<FastaTokenId> makeToken(FastaTokenId type) {

        // With nothing read, one character is consumed and null is returned.
        if (input.readLength() == 0) { // empty token -> recognized
            input.read(); // eat one char, at least
            return null;
        }

        // Token types that have fixed text get a shared flyweight token instead of a new one.
        if (type.fixedText() != null) {
            return tokenFactory.getFlyweightToken(type, type.fixedText());
        }

        return tokenFactory.createToken(type);
    }

    public Object state() {
        // The state is saved boxed; the constructor unboxes it on restart.
        return new Integer(lexerState);
    }

    public void release() {
    }
}
