package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This function reverses the tuple sequence and appends the position
 * to each tuple.
 *
 */
public class ReversePositionFunction extends AbstractBuiltInFunction implements Function {

	/** The return type */
	XTCxqueryType returnType;
	
	public ReversePositionFunction() {
		super();
		functionName = "xtc-fn:reverse-position";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        throw new XQueryException("ReversePositionFunction [getStaticType] not allowed for internal functions.");
	}

	@Override
	public PalItem evaluate(final XTCxqueryContext context)	throws XQueryException {
		// Unlike ReverseFunction, an input that is not a tuple sequence is an error rather than
		// being passed through.
		final PalItem item = palArguments[0];
		
		// Return the parameter if it is the empty sequence
		if (item.isEmptySequence())
			return item;
		
		// Only a tuple sequence can be reversed; anything else is an error
		if (item instanceof PalTupleSequence) {
			PalTupleSequence seq = (PalTupleSequence) item;
			PalTupleSequence resultSeq = new PalTupleSequence();
			
			for (int i = seq.getSize() - 1; i >= 0; --i) {
				PalTuple currentTuple = seq.getFromSequence(i);
				// Keeps the tuple returned by addItemToTuple. The position counts from the end:
				// with size 3, i = 2 gets 1 and i = 0 gets 3.
				currentTuple = currentTuple.addItemToTuple(new PalInteger(seq.sequenceSize()-i));
				resultSeq.appendToSequence(currentTuple);
			}
			return resultSeq;
		} else {
			// The message assumes that any non-tuple input here came from somewhere other than a
			// group by operator.
			throw new XQueryException("The following item was not produced by a group by operator: " + item);
		}
	}
}
