/*
 * Checked exception raised when a transformer name yields no TransformerType; it forwards the four
 * standard Exception constructors.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

@SuppressWarnings("serial")
public class UnsupportedTransformerTypeException extends Exception {
	public UnsupportedTransformerTypeException() {
		super();
	}
	
	public UnsupportedTransformerTypeException(String message) {
		super(message);
	}

	public UnsupportedTransformerTypeException(Throwable cause) {
		super(cause);
	}

	public UnsupportedTransformerTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
