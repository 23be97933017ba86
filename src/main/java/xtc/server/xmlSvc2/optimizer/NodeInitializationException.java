package xtc.server.xmlSvc2.optimizer;

/**
 * Exception that is thrown if an unexpected value is discovered
 * during the initialization of a search space node.
 */
public class NodeInitializationException extends Exception {

	/**
	 * Fixed serial version; change it only when previously serialized instances should stop
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;
			
	public NodeInitializationException() {
		super();
	}

	/**
	 * Keeps the underlying failure as the cause so that wrapping layers can report where it came
	 * from.
	 */
	public NodeInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public NodeInitializationException(String message) {
		super(message);
	}

	public NodeInitializationException(Throwable cause) {
		super(cause);
	}
}
