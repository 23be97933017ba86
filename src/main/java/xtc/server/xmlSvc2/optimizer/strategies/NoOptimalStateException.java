package xtc.server.xmlSvc2.optimizer.strategies;

/**
 * Thrown by a search strategy, if the search terminates without a plan
 * generated that might be chosen by the optimizer
 *
 */
public class NoOptimalStateException extends Exception {

    /**
     * The constructors mirror those of Exception, passing message and cause through unchanged.
     */
    public NoOptimalStateException() {
        super();
    }
    
    public NoOptimalStateException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public NoOptimalStateException(String message) {
        super(message);
    }
    
    public NoOptimalStateException(Throwable cause) {
        super(cause);
    }
}
