package xtc.server.xmlSvc2.optimizer.strategies;

/**
 * 
 * Thrown by a search strategy if a plan transformation/pruning could not be performed.
 *
 */
public class PlanTransformationException extends Exception {

	/**
	 * The constructors mirror those of Exception, passing message and cause through unchanged.
	 */
	public PlanTransformationException() {
		super();
	}
	
	public PlanTransformationException(String message) {
		super(message);
	}
	
	public PlanTransformationException(Throwable cause) {
		super(cause);
	}
	
	public PlanTransformationException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
