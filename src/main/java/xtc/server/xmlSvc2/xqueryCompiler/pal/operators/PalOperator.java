package xtc.server.xmlSvc2.xqueryCompiler.pal.operators;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * General interface of the PAL operator.
 */
public abstract interface PalOperator {

    /** 
     * Returns the id of this operator.
     * 
     * @return  The id of this operator.
     */
    public int getId();
     
    /**
     * Opens this operator and all operators owned by him.
     * @throws XQueryException 
     */
    public void open() throws XQueryException;

    /**  
     * Returns the next pointer to an tuple. The content of a tuple must not be
     * changed by followed operators in the fetch pipeline.
     * 
     * @return      A pointer to the next tuple or <code>null</code> if the
     *              stream will deliver no further tuple.
     */
    public PalTuple next() throws XQueryException;

    /**
     * Closes this operator and all operators owned by him.
     */
    public void close();
    
    /**
     * Returns a dot-representation of this operator as memory object.
     *
     * @return A object with the dot-representation of this operator as string. 
     * @throws XQueryException 
     */
    public String toDotString() throws XQueryException;

    /**
     * clones this operator with all sub-operators
     * @return cloned operator instance
     */
    public PalOperator clone();
    
}
