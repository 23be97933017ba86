package xtc.server.xmlSvc2.optimizer.strategies;

/**
 * Should be thrown when an concrete optimizer strategy can't be instantiated 
 */
public class SearchStrategyInstantiationException extends Exception {
    
    public SearchStrategyInstantiationException() {
	super();
    }

    /**
     * The factory uses this form to wrap an UnsupportedOptimizerTypeException. Its other failure
     * uses the message-only form.
     */
    public SearchStrategyInstantiationException(String message, Throwable cause) {
	super(message, cause);
    }

    public SearchStrategyInstantiationException(String message) {
	super(message);
    }

    public SearchStrategyInstantiationException(Throwable cause) {
	super(cause);
    }

}
