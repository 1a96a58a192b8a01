package org.mellavio.modules.seqformat.source;

import java.io.IOException;

/**
 * A change of the source model or its text failed.
 */
public class SrcException extends Exception {

    private static final long serialVersionUID = 1L;

    public SrcException(String message) {
        super(message);
    }

    /**
     * Used to wrap the BadLocationException of a failed SrcText edit.
     */
    public SrcException(Throwable cause) {
        super(cause);
    }

    /** The source text could not be opened. */
    public static class IO extends SrcException {

        private static final long serialVersionUID = 1L;

        public IO(IOException reason) {
            super(reason);
        }

        public IOException getReason() {
            // The cast holds because the only constructor takes an IOException as the cause.
            return (IOException) getCause();
        }
    }
}
