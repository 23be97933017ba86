/*
 * Implements fn:lower-case for one atomized argument. An empty sequence or an empty string yields
 * an empty string, and any other atomic value is lowered through its string value. Anything else
 * is a dynamic error. The static type is fixed once the argument count has been checked.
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

public class LowerCaseFunction extends AbstractBuiltInFunction implements
		Function
{

	public LowerCaseFunction()
	{
		super();
		functionName = "fn:lower-case";
		numberOfParameters = 1;
	}

	@Override
	public boolean[] requiresAtomization(int numberOfArgument)
	{
		return new boolean[]
		{ true };
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext iCtx)
			throws XQueryException
	{
		// Exactly one argument is accepted; both other counts raise the same static error.
		if (argumentTypes.length > 1)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}
		else if (argumentTypes.length < 1)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}

		// string item type
		return new XTCxqueryItemType(10);
	}

	@Override
	public boolean isSeqToItemConvertible()
	{
		return true;
	}

	@Override
	public boolean isBooleanExpression()
	{
		return false;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext iCtx) throws XQueryException
	{
		PalItem stringValue = palArguments[0];

		if ((stringValue instanceof PalTupleSequence && ((PalTupleSequence) stringValue)
				.isEmptySequence())
				|| (stringValue instanceof PalAtomic && ((PalAtomic) stringValue)
						.stringValue().equals("")))
		{
			// Empty input gives an empty string rather than an empty sequence.
			return new PalString("");
		}
		else if (stringValue instanceof PalAtomic)
		{
			// Non-string atomics such as numbers are lowered through their string value;
			// String.toLowerCase without an argument follows the JVM default locale.
			return new PalString(((PalAtomic) palArguments[0]).stringValue()
					.toLowerCase());
		}
		else
		{
			// Reached for any argument that is neither atomic nor an empty tuple sequence.
			throw new XQueryException(
					"LowerCaseFunction [evaluate] Dynamic Error: This function must be called with atomic values");
		}
	}

}
