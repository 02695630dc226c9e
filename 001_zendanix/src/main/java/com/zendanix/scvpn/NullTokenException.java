package com.zendanix.scvpn;

/**
 * Thrown when information stored in the Token is null
 */
public class NullTokenException extends SCVPNSocketException {

	
	/**serial version id*/
	private static final long serialVersionUID = 1925153170221068785L;

	/**
	 * Thrown when information stored in the Token is null
	 */
	public NullTokenException() {
    }

	/**
	 * Thrown when information stored in the Token is null
	 * @param message - custom message
	 */
    public NullTokenException(String message) {
        // Each constructor passes its arguments unchanged to SCVPNSocketException. The type only
        // lets callers catch a null token value separately.
        super(message);
    }

    /**
     * Thrown when information stored in the Token is null
     * @param cause - cause of exception
     */
    public NullTokenException(Throwable cause) {
        super(cause);
    }

    /**
     * Thrown when information stored in the Token is null
     * @param message - custom message
     * @param cause - cause of exception
     */
    public NullTokenException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Thrown when information stored in the Token is null
     * @param message - custom message
     * @param cause - the throwable
     * @param enableSuppression - boolean to enabled suppression
     * @param writableStackTrace - boolean to enable stack trace
     */
    public NullTokenException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // The suppression and stack-trace flags go to the superclass unchanged.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
