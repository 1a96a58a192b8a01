package org.mellavio.modules.bistro.io;

/**
 * A request to a service failed.
 */
public class TransmitterException extends Exception {

    /**
     * Used for HTTP status failures, for example "HTTP error 404 Not Found".
     */
    public TransmitterException(String message) {
        super(message);
    }

    /**
     * Wraps I/O failures, and the cause stays reachable through getCause.
     */
    public TransmitterException(Throwable cause) {
        super(cause);
    }
}
