package xtc.driver;

/**
 * Exception thrown by the driver and the command line processor. Server errors arrive as
 * RemoteExceptions and are wrapped in an XTCexception, either with their message only or as the
 * cause.
 */
public class XTCexception extends Exception {

	/**
	 * Both sides of a serialized exchange must use the same value, or the exception can't be read.
	 */
	private static final long serialVersionUID = 23L;

	/**
	 * Creates an exception with the given message.
	 * 
	 * @param message the message
	 */
	public XTCexception(String message) {
		super(message);
	}

	/**
	 * Creates an exception that wraps the given cause; its message is the cause's string form.
	 * 
	 * @param cause the cause
	 */
	public XTCexception(Throwable cause) {
		// The message comes from the cause's toString, so it is null only when the cause is null.
		super(cause);
	}

	/**
	 * Creates an exception with the given message and cause.
	 * 
	 * @param message the message
	 * @param cause the cause
	 */
	public XTCexception(String message, Throwable cause) {
		super(message, cause);
	}
}
