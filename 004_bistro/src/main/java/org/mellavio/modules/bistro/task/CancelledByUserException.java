package org.mellavio.modules.bistro.task;

/**
 * Exception to send when the user has cancelled the task
 */
public class CancelledByUserException extends TaskExecutionException {

	/**
	 * Empty constructor
	 */
	public CancelledByUserException() {
	}


	/**
	 * Constructor with a specific message
	 *
	 * @param message error message
	 */
	public CancelledByUserException(String message) {
		// Passing a message keeps it available to whoever catches the cancellation.
		super(message);
	}

	/**
	 * Constructor with chained exception
	 *
	 * @param cause the cause
	 */
	public CancelledByUserException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor with message and chained exception
	 *
	 * @param message message
	 * @param cause the cause
	 */
	public CancelledByUserException(String message, Throwable cause) {
		// Keeps both the message and the cause, so the original failure stays in the stack trace.
		super(message, cause);
	}
}
