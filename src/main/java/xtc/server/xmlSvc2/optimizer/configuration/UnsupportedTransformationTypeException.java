/*
 * Checked exception for an unsupported transformation type; it only forwards the four standard
 * Exception constructors to its superclass.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

@SuppressWarnings("serial")
public class UnsupportedTransformationTypeException extends Exception {
	public UnsupportedTransformationTypeException() {
		super();
	}
	
	public UnsupportedTransformationTypeException(String message) {
		super(message);
	}

	public UnsupportedTransformationTypeException(Throwable cause) {
		super(cause);
	}

	public UnsupportedTransformationTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
