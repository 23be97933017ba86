/*
 * Checked exception thrown when building or copying a plan node fails; its four constructors
 * mirror those of Exception.
 */
package xtc.server.xmlSvc2.optimizer.plans;

public class PlanCreationException extends Exception {
    public PlanCreationException(String message) {
        super(message);
    }

    public PlanCreationException()
    {
    	super();
    }

	public PlanCreationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PlanCreationException(Throwable cause)
	{
		super(cause);
	}
}
