/*
 * Builds a new sequence in iteration order, holding each input tuple extended by a PalInteger with
 * its position. It runs only at evaluation time, because asking for its static type always fails.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This internal function adds a position number, starting at 1, to each tuple
 * of a sequence of tuples.
 */
public class PositionFunction extends AbstractBuiltInFunction implements
		Function
{

	XTCxqueryType returnType;

	public PositionFunction()
	{
		super();
		functionName = "xtc-fn:position";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(final XTCxqueryContext iCtx)
			throws XQueryException
	{
		// This function refuses static typing in every case.
		throw new XQueryException(
				"PositionFunction [getStaticType] not allowed for internal functions.");

	}

	@Override
	public PalItem evaluate(final XTCxqueryContext iCtx) throws XQueryException
	{
		PalItem arg = palArguments[0];
		// An empty argument is returned as it is, without numbering.
		if (arg.isEmptySequence())
		{
			return arg;
		}
		else if (arg instanceof PalTupleSequence)
		{
			PalTupleSequence in = (PalTupleSequence) arg;
			PalTupleSequence out = new PalTupleSequence();
			int i = 1;
			PalTuple tmp;
			Iterator<PalTuple> it = in.iterator();
			while (it.hasNext())
			{
				tmp = it.next();
				// The tuple returned by addItemToTuple is the one appended to out. Example: tuples
				// (a) and (b) become (a, 1) and (b, 2).
				tmp = tmp.addItemToTuple(new PalInteger(i));
				i++;
				out.appendToSequence(tmp);
			}
			return out;
		}
		else
		{
			// Any argument that is not a tuple sequence is reported as not coming from a group by
			// operator.
			throw new XQueryException(
					"The following item was not produced by a group by operator: "
							+ arg);
		}
	}

}
