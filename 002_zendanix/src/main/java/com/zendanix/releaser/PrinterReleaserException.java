package com.zendanix.releaser;

public class PrinterReleaserException extends Exception {
	/**
	 * Check for a serialization version.
	 */	
	private static final long serialVersionUID = 1L;

	/**
	 * Message with given explanation.
	 * @param message The explanation of why this error occurred.
	 */	
	public PrinterReleaserException (String message) {
		super(message);
	}
	
	/**
	 * Message with given error explanation and obtained message from generated error.
	 * @param message The explanation of the error.
	 * @param cause The error whose message is appended.
	 */
	public PrinterReleaserException (String message, Throwable cause) {
		// The cause's message is appended to the text. The cause is not chained, so its stack
		// trace is dropped.
		super(message + ": " + cause.getMessage());
	}
	
	/**
	 * The message is the cause's message alone, which may be null.
	 */
	public PrinterReleaserException (Throwable cause) {
		super(cause.getMessage());
	}	
}
