package org.mellavio.modules.bistro.dataflow;

/**
 * A fault in the set-up of a data flow.
 */
public class FlowException extends Exception {

    /**
     * Only a message is kept; there is no constructor that takes a cause.
     */
    public FlowException(String message) {
        super(message);
    }
}
