/*
 * Checked exception for a strategy name that yields no OptimizerType; it forwards the four
 * standard Exception constructors.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

@SuppressWarnings("serial")
public class UnsupportedOptimizerTypeException extends Exception {
	public UnsupportedOptimizerTypeException() {
		super();
	}
	
	public UnsupportedOptimizerTypeException(String message) {
		super(message);
	}

	public UnsupportedOptimizerTypeException(Throwable cause) {
		super(cause);
	}

	public UnsupportedOptimizerTypeException(String message, Throwable cause) {
		super(message, cause);
	}
}
