/*
 * Implements fn:one-or-more as a check. The argument passes through unchanged when it holds at
 * least one item, and its static type is the argument's own type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class OneOrMoreFunction extends AbstractBuiltInFunction implements Function
{
	XTCxqueryType returnType;

	public OneOrMoreFunction()
	{
		super();
		functionName = "fn:one-or-more";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext iCtx)
			throws XQueryException
	{
		if (argumentTypes.length > 1)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}

		// With no argument, an empty sequence type is stored and returned.
		if(argumentTypes.length == 0){
			returnType = new XTCxquerySequenceType();
			return returnType;
		}else{
			return argumentTypes[0];
		}
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext iCtx) throws XQueryException 
	{
		PalItem arg1 = palArguments[0];
	
		// Only null and tuple sequences with fewer than one item are refused; any other item, such
		// as a single atomic value, counts as present.
		if(arg1==null || 
				(arg1 instanceof PalTupleSequence && ((PalTupleSequence)arg1).sequenceSize()<1)){
			throw new XQueryException("OneOrMoreFunction [evaluate] sequence has zero items");
		}

		// The argument object itself is returned, not a new sequence.
		return arg1;
	}	
}
