/*
 * Implements the internal xtc-fn:reverse function. evaluate returns its single argument unchanged
 * when it is empty or not a tuple sequence; otherwise it returns a new tuple sequence holding the
 * same tuples in reverse order. getStaticType throws on every call.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class ReverseFunction extends AbstractBuiltInFunction implements Function {

	/** The return type */
	XTCxqueryType returnType;
	
	public ReverseFunction() {
		super();
		functionName = "xtc-fn:reverse";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        throw new XQueryException("ReverseFunction [getStaticType] not allowed for internal functions.");
	}

	@Override
	public PalItem evaluate(final XTCxqueryContext context)	throws XQueryException {
		final PalItem item = palArguments[0];
		
		// Return the parameter if it is the empty sequence
		if (item.isEmptySequence())
			return item;
		
		// If it is not a tuple sequence, it cannot be reversed
		if (!(item instanceof PalTupleSequence))
			return item;
		
		PalTupleSequence seq = (PalTupleSequence) item;
		PalTupleSequence result = new PalTupleSequence();
		
		// The index runs from size-1 down to 0, so tuples (a, b, c) come out as (c, b, a).
		for (int i = (seq.getSize() - 1); i >= 0; i--)
			result.appendToSequence(seq.getFromSequence(i));
		
		return result;
	}

}
