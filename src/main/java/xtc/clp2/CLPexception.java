/*
 * Checked exception for failures of the command line processor, offering the four standard
 * Exception constructors for message and cause combinations.
 */
package xtc.clp2;

public class CLPexception extends Exception 
{
    private static final long serialVersionUID = 1L;

    public CLPexception() 
    {
        super();
    }
    
    public CLPexception(String msg)
    {
        super(msg);
    }
    
    public CLPexception(Throwable cause)
    {
        super(cause);
    }

    public CLPexception(String msg, Throwable cause)
    {
        super(msg, cause);
    }    
}
