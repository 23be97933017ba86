/*
 * Implements fn:exactly-one. getStaticType passes the single argument type through. evaluate
 * returns its argument after checking that a tuple sequence holds exactly one entry.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * ExactlyOne function in fn module
 *
 * Returns one element of sequence as long as it is unique.
 * otherwise raises type error.
 *
 *
 */
public class ExactlyOneFunction extends AbstractBuiltInFunction implements Function {

    /**
     * Assigned only when getStaticType finds no argument types; otherwise it is left untouched.
     */
    XTCxqueryType returnType;

    public ExactlyOneFunction() {
        functionName = "fn:exactly-one";
        numberOfParameters = 1;
    }
    
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        // Exactly one argument type is expected. With none, a general sequence type is cached and
        // returned instead of an error.
        if (argumentTypes.length > 1) {
            throw new XQueryException("Static error: "
                + "Call to function " + functionName + " " 
                + "with wrong number of arguments " + "(" + argumentTypes.length + ")");
        } else if (argumentTypes.length == 0) {
            this.returnType = new XTCxquerySequenceType(); // Need code simplification to return Choice(PalItem,Choice of empty-sequence)
            return this.returnType;
        } else {
            return this.argumentTypes[0]; // should be singleton in the future
        }
    }
    
    @Override
    public PalItem evaluate(XTCxqueryContext evalContext) throws XQueryException {
        // Requires setArguments to have supplied at least one item.
        PalItem result = this.palArguments[0];
        
        // Only tuple sequences are checked; null and any other item are returned unchanged.
        if(result != null && result instanceof PalTupleSequence){
            // A sequence of size 0 or 2 raises the error. Size 1 returns the sequence itself, not
            // the item inside it.
            if( ((PalTupleSequence)result).sequenceSize() != 1){
                throw new XQueryException(
                        String.format("ExactlyOneFunction [evaluate] sequence has not exactly one item: %s",
                        result));
            }
        }
        return result;
    }
}
