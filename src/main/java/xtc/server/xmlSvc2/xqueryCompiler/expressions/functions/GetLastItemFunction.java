/*
 * Returns the last entry of a tuple sequence, or the argument unchanged when it is not a tuple
 * sequence or is empty. The logic matches GetLastFunction, and the constructor registers the same
 * function name, fn:get-last.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * GetLastItem function
 * <br/>
 * Returns the last item of a sequence.
 * <br/>
 * <br/>
 *
 */
public class GetLastItemFunction extends AbstractBuiltInFunction implements Function {

    /**
     * Written only by getStaticType when no argument types are present.
     */
    XTCxqueryType returnType;

    public GetLastItemFunction() {
        functionName = "fn:get-last";
        numberOfParameters = 1;
    }
    
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        // Two or more argument types are a static error. None yields a general sequence type, and
        // one is passed through as the result type.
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
        PalItem arguments = this.palArguments[0];
        
        try{
            if( arguments instanceof PalTupleSequence ){
                
                // The empty case must return before the size is read, otherwise getFromSequence
                // would be asked for index -1.
                if(arguments.isEmptySequence()){
                    return arguments;
                }

                int size = ((PalTupleSequence)arguments).sequenceSize();

                // For example, a size of 5 reads index 4.
                return (PalItem)((PalTupleSequence)arguments).getFromSequence(size-1);
            }else{
                return arguments;
            }
        }catch(ClassCastException ex){
            // A ClassCastException from casting the fetched entry becomes an XQueryException.
            throw new XQueryException(String.format("Could not get last item of sequence %s", arguments));
        }
    }
}
