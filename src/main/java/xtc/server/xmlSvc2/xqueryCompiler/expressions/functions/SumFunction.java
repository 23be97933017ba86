/*
 * Evaluates fn:sum over an atomized argument and always produces a PalDouble. A tuple sequence is
 * summed tuple by tuple, while a lone item is returned as its double value. An item that is not a
 * PalAtomic fails its cast, and that ClassCastException is turned into an XQueryException naming
 * the argument.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class SumFunction extends AbstractBuiltInFunction implements Function {

	public SumFunction() {
		super();
		functionName = "fn:sum";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)  throws XQueryException {
		if (argumentTypes.length > 1) {
			throw new XQueryException("Static error: Call to function " + functionName + 
									  " with wrong number of arguments ("+argumentTypes.length+")");
		} else {
			return new XTCxqueryItemType(11);
		}
	}

	@Override
	public boolean[] requiresAtomization(int arguments) {
		return new boolean[]{true};
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext context) throws XQueryException {
		PalItem item = palArguments[0];
		try {
		  if (item instanceof PalTupleSequence) {
			  // If the argument is an empty tuple sequence, the loop never runs and the result is
			  // 0.0.
			  double result = 0.0;
			  Iterator<PalTuple> it = ((PalTupleSequence)item).iterator();
			  while(it.hasNext()) {
				  PalTuple next = it.next();
				  // Each tuple must hold exactly one item, and a tuple with two items aborts the
				  // whole sum.
				  if (next.tupleSize() != 1)
					  throw new XQueryException("Cannot sum up tuple " + next);
				  PalItem nextItem = next.getSingletonItemFromTuple();
				  // Values are added as doubles, so items 1, 2 and 2.5 give 5.5.
				  result += ((PalAtomic)nextItem).doubleValue();
			  }
			  return new PalDouble(result);
		  } else {
			  return new PalDouble(((PalAtomic)item).doubleValue());
		  }
		} catch (ClassCastException ex) {
			throw new XQueryException("Could not sum: " + item);
		}
	}
}
