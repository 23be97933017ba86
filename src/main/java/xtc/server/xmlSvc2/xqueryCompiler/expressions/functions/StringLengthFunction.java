package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class StringLengthFunction extends AbstractBuiltInFunction implements Function {

	public StringLengthFunction() {
		super();
		functionName = "fn:string-length";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// Exactly one argument is required; both zero and more than one are static errors.
		if (argumentTypes.length > 1) {
			throw new XQueryException("Static error: Call to function " + functionName + 
												                          " with wrong number of arguments ("+argumentTypes.length+")");
		} else if(argumentTypes.length < 1){
			throw new XQueryException("Static error: Call to function " + functionName + 
					                  " with wrong number of arguments ("+argumentTypes.length+")");
		} else {
			return new XTCxqueryItemType(11);			
		}
	}
	
	@Override
	public boolean isSeqToItemConvertible() {
		return true;
	}
	
	/**
	 * The conversion from sequence to item for this object is the atomize function.
	 * The atomize function differs slightly from other functions in that should always
	 * return a string, therefore we create a new object that will never be part of the
	 * control flow graph.
	 * 
	 * @return an atomize function converting to string
	 */
	@Override
	public Function seqToItemConversion(){
		// Returns a new converter on each call, with string conversion switched on.
		return new AtomizeFunction(true);
	}
	
	@Override
	public PalItem evaluate(final XTCxqueryContext context) throws XQueryException {

		// The empty-sequence test must come before the tuple-sequence rejection below; otherwise
		// an empty input would throw instead of giving 0.
		PalItem item = palArguments[0];
		
		// First check for the empty sequence; its length is zero
		if (item instanceof PalTupleSequence &&((PalTupleSequence)item).isEmptySequence())
			return new PalInteger(0);

		// A sequence of one item stands for that item
		if (item instanceof PalTupleSequence && ((PalTupleSequence)item).isSingletonSequence())
			item = ((PalTupleSequence)item).getFromSequence(0).getSingletonItemFromTuple();

		// If this is a tuple sequence, then we throw an exception
		if (item instanceof PalTupleSequence) {
				// Only sequences of more than one tuple reach here.
				throw new XQueryException("StringLengthFunction [evaluate] only operates on singleton tuples; found " +
						                  item.toString());
		}
		
		// The cast relies on atomize returning a PalAtomic for any non-sequence item.
		PalAtomic atomizedItem = (PalAtomic)DataFunction.atomize(context, item);
		
		String string = atomizedItem.stringValue();		
		// String.length counts UTF-16 code units, so a character outside the Basic Multilingual
		// Plane counts as 2.
		int length = string.length();
		
		return new PalInteger(length);
	}
}
