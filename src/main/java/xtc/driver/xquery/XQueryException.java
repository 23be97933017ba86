package xtc.driver.xquery;

public class XQueryException extends Exception {
	
	/**
	 * Fixed value, so serialized instances stay readable while the class remains compatible.
	 */
	static final long serialVersionUID = 1L;
	
	public XQueryException() {
	}
	
	
	/**
	 * Creates a new XQueryException with only a message string set.
	 * 
	 * @param message
	 */
	public XQueryException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new XQueryException.
	 * 
	 * @param cause
	 */
	public XQueryException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates a new XQueryException with a message string and a cause.
	 * 
	 * @param message
	 * @param cause
	 */
	public XQueryException(String message, Throwable cause) {
		super(message, cause);
	}

}
