/*
 * Checked exception for a failed exploration of the plan search space; its four constructors pass
 * an optional message and cause on to Exception.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

/* Should be thrown, when the search space exploration fails */
public class SearchSpaceExplorationException extends Exception {

    public SearchSpaceExplorationException() {
	super();
    }

    public SearchSpaceExplorationException(String message) {
	super(message);
    }

    public SearchSpaceExplorationException(Throwable cause) {
	super(cause);
    }

    public SearchSpaceExplorationException(String message, Throwable cause) {
	super(message, cause);
    }

}
