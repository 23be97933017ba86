/*
 * Implements fn:get-last. evaluate returns the final entry of a tuple sequence and leaves any
 * other item, or an empty sequence, as it is. getStaticType passes the single argument type
 * through, or returns a general sequence type when there is none.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * GetLast function in fn module
 *
 * Returns the last element of a sequence; items that are not
 * sequences are returned unchanged.
 *
 *
 */
public class GetLastFunction extends AbstractBuiltInFunction implements Function {

    /**
     * Assigned only when getStaticType finds no argument types.
     */
    XTCxqueryType returnType;

    public GetLastFunction() {
        functionName = "fn:get-last";
        numberOfParameters = 1;
    }
    
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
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
        PalItem result = this.palArguments[0];
        
        try{
            // Anything that is not a tuple sequence is treated as a single item already and
            // returned unchanged.
            if(!(result instanceof PalTupleSequence)){
                /*
                 * None sequences / lists
                 */
                return result;
            }else{
                // Checked before indexing, since an empty sequence would make the index
                // sequenceSize()-1 equal to -1.
                if(result.isEmptySequence()){
                    return result;
                }else{
                    PalTupleSequence resultSequence = (PalTupleSequence)result;
                    // For a sequence of three entries this reads index 2, and the fetched entry is
                    // cast to PalItem.
                    return (PalItem)resultSequence.getFromSequence(resultSequence.sequenceSize()-1);
                }
            }
        }catch(ClassCastException ex){
            // A failing cast of the fetched entry is reported as an XQueryException that names the
            // whole sequence.
            throw new XQueryException(String.format("Could not get last item of sequence %s", result));
        }
    }
}
