/*
 * Evaluates fn:substring with a source string, a start position and an optional length. The start
 * and length are read as doubles and rounded with Math.round, then mapped from 1-based positions
 * to a Java substring. checkParameterCount accepts two or three arguments. Empty or NaN inputs
 * give the empty string instead of an error.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class SubStringFunction extends AbstractBuiltInFunction implements Function {

	public SubStringFunction() {
		super();
		functionName = "fn:substring";
		numberOfParameters = -1;
	}
	
	@Override
	public boolean[] requiresAtomization(final int arguments) {
		return new boolean[]{true,true,true};
	}
	
    @Override
    public boolean checkParameterCount(int arguments) {
    	if (arguments > 1 && arguments < 4)
    		return true;
    	else
    		return false;
    }

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		if (argumentTypes.length > 3) {
			throw new XQueryException("Static error: Call to function " + functionName + 
									  " with wrong number of arguments ("+argumentTypes.length+")");
		} else if(argumentTypes.length < 1){
			throw new XQueryException("Static error: Call to function " + functionName + 
					                  " with wrong number of arguments ("+argumentTypes.length+")");
		} else {
			return new XTCxqueryItemType(10);			
		}
	}
	
	@Override
	public boolean isSeqToItemConvertible() {
		return true;
	}

	/**
	 * This is not a boolean expression
	 */
	@Override
	public boolean isBooleanExpression(){
		return false;
	}

	@Override
	public PalItem evaluate(final XTCxqueryContext context) throws XQueryException {

		final PalItem item1 = palArguments[0];
		final PalItem item2 = palArguments[1];
		
		PalItem item3 = null;
		if (palArguments.length == 3)
			item3 = palArguments[2];
		
		double arg1 = Double.NaN;
		double arg2 = Double.NaN;
		
		// Cover some of the special cases
		if ((item1 instanceof PalTupleSequence && ((PalTupleSequence)item1).isEmptySequence())
			|| (item1 instanceof PalAtomic && ((PalAtomic)item1).stringValue().equals(""))) {
			// An empty sequence or empty string as the source yields an empty string, whatever the
			// other arguments are.
			return new PalString("");
		}
		
		if (!(item2 instanceof PalAtomic))
			throw new XQueryException("SubStringFunction [evaluate] Dynamic Error: This function must be called with atomic values");
		
		arg1 = ((PalAtomic)item2).doubleValue();
		// A NaN start matches no position, so the result is empty.
		if (Double.isNaN(arg1))
			return new PalString("");

		if (item3 != null) {
			if (!(item3 instanceof PalAtomic))
				throw new XQueryException("SubStringFunction [evaluate] Dynamic Error: This function must be called with atomic values");
			
			// Check the second argument and cover some more of the special cases
			arg2 = ((PalAtomic)item3).doubleValue();
			if (Double.isNaN(arg2))
				return new PalString("");
			// Negative infinity plus positive infinity is NaN, so this pair selects no characters.
			if (Double.NEGATIVE_INFINITY == arg1 && Double.POSITIVE_INFINITY == arg2)
				return new PalString("");
		}
		String value = ((PalAtomic)item1).stringValue();
		
		// Round the two values to nearest integers
		int arg1Int = (int)Math.round(arg1);
		if (item3 == null) {
			// Without a length, a start below 1 keeps the whole string, and "abc" with start 2
			// gives substring(1) = "bc".
			if (arg1Int < 1) {
				return new PalString(value);
			}
			if (value.length() >= arg1Int) {
				return new PalString(value.substring(arg1Int-1));
			} else {
				return new PalString("");
			}
		}
		// Math.round returns a long, and clamping it to the int range before the cast keeps a huge
		// length such as 1e20 at Integer.MAX_VALUE instead of wrapping.
		int arg2Int = (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(arg2)));
		if (arg2Int < 1)
			return new PalString("");
		if (arg1Int > value.length())
			return new PalString("");
		
		int begin = 0, end = 0;
		
		if (arg1Int < 1) {
			begin = 0;
		} else {
			begin = arg1Int - 1;
		}
		
		// Widening to long keeps arg2Int + arg1Int from overflowing when the length was clamped to
		// Integer.MAX_VALUE.
		if (((long)arg2Int + arg1Int) > value.length()) {
			end = value.length();
		} else {
			// For example, "motor" with start 2 and length 3 gives begin 1 and end 4, so
			// substring(1, 4) = "oto".
			end = ((arg2Int + arg1Int)-1);
		}
		
		// A start below 1 shortens the window: start -1 with length 2 gives end 0, so the result
		// is empty.
		if (end < 1 || end < begin)
			return new PalString("");
		
		return new PalString(value.substring(begin, end));
	}
}
