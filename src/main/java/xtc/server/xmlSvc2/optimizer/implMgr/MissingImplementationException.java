package xtc.server.xmlSvc2.optimizer.implMgr;

/**
 * Thrown when no physical implementation exists for a plan operator.
 */
@SuppressWarnings("serial")
public class MissingImplementationException extends Exception {
	/**
	 * Each constructor only forwards to the matching Exception constructor, and the class adds no
	 * state.
	 */
	public MissingImplementationException() {
		super();
	}

	public MissingImplementationException(String message) {
		super(message);
	}

	public MissingImplementationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MissingImplementationException(Throwable cause) {
		super(cause);
	}
}
