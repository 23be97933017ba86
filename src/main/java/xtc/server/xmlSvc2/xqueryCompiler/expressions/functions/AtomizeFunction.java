/*
 * Implements xtc:atomize, a one-argument atomizer that DataFunction hands out as its
 * sequence-to-item replacement. Evaluation passes an empty input through unchanged and unwraps a
 * one-tuple sequence to its single item. It then delegates the conversion to DataFunction.atomize,
 * so atomic items come back as they are and nodes come back as strings.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function xtc:atomize($arg as item()*) replacement
 * 
 */
public class AtomizeFunction extends AbstractBuiltInFunction implements
    Function {

  public AtomizeFunction(boolean convertToString) {
    functionName = "xtc:atomize";
    numberOfParameters = 1;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    throw new XQueryException("AtomizeFunction [getStaticType] not implemented yet");
  }

  public PalItem evaluate(XTCxqueryContext context) throws XQueryException {

    // Relies on setArguments having been called with at least one element.
    PalItem items = palArguments[0];
    if (items.isEmptySequence()) {
      return items; // Return empty sequence
    }
    
    if (items instanceof PalTupleSequence) {
      PalTupleSequence pts = (PalTupleSequence)items;
      
      // Only a sequence of size one can be atomized here, since size zero was handled above; a
      // two-item sequence is rejected rather than mapped item by item.
      if (pts.sequenceSize()>1) {
        throw new XQueryException("AtomizeFunction [evaluate] DYNAMIC ERROR: no sequences supported as input");
      } else {
        return DataFunction.atomize(context,pts.getFromSequence(0).getSingletonItemFromTuple());
      }
    } else {
      // Atomize
      return DataFunction.atomize(context,items);
    }
  }

}
