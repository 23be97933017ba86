package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * A PAL operator that binds all tuple variables of a FLWOR block. getContextTuple exposes the
 * binding of the correlating tuple variable for the current runtime pass.
 */
public interface PalTupleGenerator extends PalOperator {

    /**
     * Sets the input operator for the specified tuple variable.
     * 
     * @param tupVar the tuple variable the input operator belongs to
     * @param operator the operator to be set as the input
     */
    public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator) throws XQueryException;
    
    /**
     * Returns the context tuple read/contained by this tuple generator at this runtime pass. This is the 
     * binding of the correlating tuple variable for the next batch of tuples in this FLWOR block.
     */
    public PalTuple getContextTuple() throws XQueryException;

}
