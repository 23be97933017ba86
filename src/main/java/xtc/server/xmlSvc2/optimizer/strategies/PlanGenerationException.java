package xtc.server.xmlSvc2.optimizer.strategies;

/**
 * 
 * Thrown by a search strategy, if the plan generation could not be initialized or a plan could
 * not be generated.
 *  
 */
public class PlanGenerationException extends Exception {

	/**
	 * The constructors mirror those of Exception, passing message and cause through unchanged.
	 */
	public PlanGenerationException() {
		super();
	}
	
	public PlanGenerationException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public PlanGenerationException(String message) {
		super(message);
	}
	
	public PlanGenerationException(Throwable cause) {
		super(cause);
	}	
	
}
