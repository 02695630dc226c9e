package com.zendanix.helper;

/**
 * 
 * Thrown when File we're interested in has problems
 */
public class FileHelperException extends Exception {
	/**
	 * Check for a serialization version.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Message with given error explanation and obtained message from generated error.
	 * @param message The explanation of the error.
	 * @param cause The error whose message is appended.
	 */
	public FileHelperException (String message, Throwable cause) {
		// The cause's message is folded into the text, but the cause is not chained, so its stack
		// trace is lost.
		super(message + ": " + cause.getMessage());
	}
	
	/**
	 * The message is the cause's message alone, which may be null.
	 */
	public FileHelperException (Throwable cause) {
		super(cause.getMessage());
	}
	
	/**
	 * Message with given explanation.
	 * @param message The explanation of why this error occurred.
	 */
	public FileHelperException (String message) {
		super(message);
	}
}
