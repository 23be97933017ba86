/*
 * Checked exception signalling that a cost formula could not be evaluated, such as when it
 * receives the wrong number of parameters.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

@SuppressWarnings("serial")
public class CostCalculationException extends Exception {

	public CostCalculationException(String msg){
		super(msg);
	}

	public CostCalculationException(){
		super();
	}

	public CostCalculationException(String message, Throwable cause) {
		super(message, cause);
	}

	public CostCalculationException(Throwable cause) {
		super(cause);
	}
}
