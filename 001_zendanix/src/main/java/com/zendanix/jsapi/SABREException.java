package com.zendanix.jsapi;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <code>SABREException</code> is a generic class for reporting exceptions
 * within the Access Client API.  Accordingly, it should be thrown whenever
 * we encounter a problem that cannot be ignored.  We maintain the same
 * exception hierarchy in the Access Client API as in Java, in that we provide
 * this generic exception and subclass it with more specfic exceptions.
 * Note that these exceptions are checked exceptions, so the user must
 * wrap the calls to API methods in a try/catch block.
 */
public class SABREException extends java.lang.Exception {

	/** Root cause of the exception. */
	private Throwable rootCause;

	/**
	 * Constructor for <code>SABREException</code>.
	 */
	public SABREException() {
		super();
	}

	/**
	 * Constructor with a message describing the exception.
	 *
	 * @param msg the message
	 */
	public SABREException(String msg) {
		super(msg);
	}

	/**
	 * Constructor with a message and a Throwable as the root cause.
	 *
	 * @param msg   the message
	 * @param thr   the root cause
	 */
	public SABREException(String msg, Throwable thr) {
		super(msg);
		// The cause is kept in this class's own field and not handed to the superclass, so
		// Throwable.getCause() stays null; getRootCause() is the only way to reach it.
		rootCause = thr;
	}

	/**
	 * The message is contained in the <code>Throwable</code> class.  This
	 * methods gets the message, as well as the nested exception if not null.
	 *
	 * @return String   the message and nested exception, if present
	 */
	public String getMessage() {
		String rval = super.getMessage();
		if (rootCause != null) {
			// If the message is null, string concatenation gives "null; nested exception is: ..."
			// followed by the cause.
			rval += "; nested exception is: \n\t" + rootCause.toString();
		}
		return rval;
	}

	/**
	 * Get the root cause of this exception.
	 *
	 * @return Throwable   the root cause
     */
	public Throwable getRootCause() {
		return rootCause;
	}

	/**
	 * Print the stack trace to standard error.
	 */
	public void printStackTrace() {
				printStackTrace(System.err);
		}

	/**
	 * Print the stack trace to the output stream.
	 */
	public void printStackTrace(PrintStream ps) {
		if (rootCause == null) {
			super.printStackTrace(ps);
		} else {
			// Locking the stream keeps this line and the cause's trace together when other threads
			// print to the same stream. With a cause present, this exception's own stack frames
			// are not printed.
			synchronized(ps) {
				ps.println(this);
				rootCause.printStackTrace(ps);
			}
		}
	}

	/**
	 * Prints the stack trace to the writer.
	 */
	public void printStackTrace(PrintWriter pw) {
		if (rootCause == null) {
			super.printStackTrace(pw);
		} else {
			synchronized(pw) {
				pw.println(this);
				rootCause.printStackTrace(pw);
			}
		}
	}

}
