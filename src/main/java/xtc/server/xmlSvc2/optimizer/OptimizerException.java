package xtc.server.xmlSvc2.optimizer;

/**
 * Thrown when the optimizer cannot be created or cannot optimize a query.
 */
@SuppressWarnings("serial")
public class OptimizerException extends Exception {
	/**
	 * With no message or cause, getMessage returns null.
	 */
	public OptimizerException() {
		super();
	}

	public OptimizerException(String message, Throwable cause) {
		super(message, cause);
	}

	public OptimizerException(String message) {
		super(message);
	}

	/**
	 * Without a message, getMessage falls back to the cause's toString.
	 */
	public OptimizerException(Throwable cause) {
		super(cause);
	}
}
