package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Implements fn:zero-or-one: the argument is passed through unchanged unless it holds more than
 * one item.
 */
public class ZeroOrOneFunction extends AbstractBuiltInFunction implements Function {

	// Static type of function
	XTCxqueryType returnType;

	public ZeroOrOneFunction() {

		functionName = "fn:zero-or-one";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {


		//return empty-sequence() if called with empty argument
		if (argumentTypes.length == 0) {
			// Only this branch stores its result in returnType. The one-argument branch leaves the
			// field as it was.
			returnType = new XTCxquerySequenceType();
			return returnType;
		}


		// Check for wrong number of arguments
		else if (argumentTypes.length > 1) {
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		}

		//return type of given argument
		else  return argumentTypes[0] ; 
	}

	/**
	 * evaluate: returns the argument, or fails if it is a sequence of more than one item.
	 */
	@Override
	public PalItem evaluate(XTCxqueryContext context) throws XQueryException {

		PalItem arg0 = palArguments[0];
		
		// A null argument is passed through as null rather than raising an error.
		if (arg0 == null) return null;
		
		//fail if the sequence holds more than one item
		if (arg0 instanceof PalTupleSequence &&((PalTupleSequence)arg0).sequenceSize()>1) 
			throw new XQueryException ("ZeroOrOneFunction [evaluate] sequence has more than one item"); 
		
		// Non-sequence items and sequences of zero or one item are returned as they are, so a
		// one-item sequence is not unwrapped.
		return arg0;
		
	}

}
