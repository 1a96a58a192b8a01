package org.mellavio.modules.bistro.task;

/**
 * Exception to send when an activity could not carry out its task
 */
public class TaskExecutionException extends Exception {

    public TaskExecutionException() {
    }

    public TaskExecutionException(String message) {
        super(message);
    }

    /**
     * Used by RESTActivity to wrap the IOException from a request.
     */
    public TaskExecutionException(Throwable cause) {
        super(cause);
    }

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
