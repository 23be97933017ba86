/*
 * Implements fn:min by walking a tuple sequence of single-item tuples and keeping the smallest
 * atomic value according to PalAtomic.compareTo. An argument that is not a sequence comes back
 * unchanged. Tuples with more than one item, and non-atomic items, raise XQueryException.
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

public class MinFunction extends AbstractBuiltInFunction implements Function
{
	public MinFunction()
	{
		super();
		functionName = "fn:min";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XQueryException
	{
		// Only too many arguments are rejected; a call with none passes the static check.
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
		PalAtomic min = null;
		try
		{
			if (result instanceof PalTupleSequence)
			{
				// There is no empty check before the loop; an empty sequence skips the loop and
				// leaves min null.
				Iterator<PalTuple> it = ((PalTupleSequence) result).iterator();
				PalTuple aTuple;
				while (it.hasNext())
				{
					aTuple = it.next();
					if (aTuple.tupleSize() != 1)
					{
						throw new XQueryException(
								"Cannot compute max value for tuple "
										+ aTuple);
					}
					PalItem value = aTuple.getSingletonItemFromTuple();
					PalAtomic value_ = (PalAtomic) value;
					// The strict less-than keeps the first of equal values: for 5, 2, 2 the first
					// 2 is returned.
					if (min == null || value_.compareTo(min) < 0)
					{
						min = value_;
					}
				}

				// min stays null only when the sequence was empty, and in that case the empty
				// sequence itself is returned instead of null.
				return (min != null) ? min : result;
			}
			return result;

		}
		catch (ClassCastException e)
		{
			// A failed cast of a non-atomic item is reported as XQueryException, naming the whole
			// argument.
			throw new XQueryException("Could compute max value for item: "
					+ result);
		}
	}

}
