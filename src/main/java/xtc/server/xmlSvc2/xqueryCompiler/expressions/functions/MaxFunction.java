/*
 * Scans a tuple sequence of single-item tuples and keeps the largest atomic value according to
 * PalAtomic.compareTo. An empty sequence is returned as it is, and so is an argument that is not a
 * sequence. Wider tuples and non-atomic items are reported as XQueryException.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function computes maximum value of a sequence of items. Only accepts atomic
 * values.
 */
public class MaxFunction extends AbstractBuiltInFunction implements Function
{
	public MaxFunction()
	{
		super();
		functionName = "fn:max";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XQueryException
	{
		// Only too many arguments are rejected here; a call with none passes the static check.
		if (argumentTypes.length > 1)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}
		// any atomic item type
		return new XTCxqueryItemType(54);
	}

	@Override
	public boolean[] requiresAtomization(int numberOfArgument)
	{
		return new boolean[]
		{ true };
	}

	@Override
	public PalItem evaluate(XTCxqueryContext iCtx) throws XQueryException
	{
		PalItem result = palArguments[0];
		PalAtomic max = null;
		try
		{
			if (result instanceof PalTupleSequence)
			{
				if (result.isEmptySequence())
				{
					// The empty sequence itself is returned, so the maximum of () stays ().
					return result;
				}
				Iterator<PalTuple> it = ((PalTupleSequence) result).iterator();
				PalTuple aTuple;
				while (it.hasNext())
				{
					aTuple = it.next();
					// Each tuple must hold exactly one item, since a wider tuple has no single
					// value to compare.
					if (aTuple.tupleSize() != 1)
					{
						throw new XQueryException(
								"Cannot compute max value for tuple "
										+ aTuple);
					}
					PalItem value = aTuple.getSingletonItemFromTuple();
					// A non-atomic item makes this cast fail, and the catch below turns that into
					// an XQueryException.
					PalAtomic value_ = (PalAtomic) value;
					// The strict greater-than keeps the earliest of equal values: for 3, 7, 7 the
					// first 7 is returned.
					if (max == null || value_.compareTo(max) > 0)
					{
						max = value_;
					}
				}

				return max;
			}
			// A single non-sequence argument is already its own maximum.
			return result;

		}
		catch (ClassCastException e)
		{
			throw new XQueryException("Could compute max value for item: "
					+ result);
		}
	}

}
