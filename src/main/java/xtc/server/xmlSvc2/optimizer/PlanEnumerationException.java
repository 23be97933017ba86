/*
 * Checked exception that PlanGenerator raises when creating its search strategy, reading its
 * configuration or enumerating plans fails, usually wrapping the cause.
 */
package xtc.server.xmlSvc2.optimizer;

public class PlanEnumerationException extends Exception {
	public PlanEnumerationException() {
		super();
	}

	public PlanEnumerationException(String message, Throwable cause) {
		super(message, cause);
	}

	public PlanEnumerationException(String message) {
		super(message);
	}

	public PlanEnumerationException(Throwable cause) {
		super(cause);
	}
}
