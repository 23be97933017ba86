/*
 * Implements fn:count by looking at the shape of its one argument: a PalTupleSequence reports its
 * sequenceSize, while any other item counts as exactly one. The count is returned as a PalInteger.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function fn:count($arg as item()*) replacement
 * 
 */

public class CountFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Constructor
   *  
   */
  public CountFunction() {
    this.functionName = "fn:count";
    this.numberOfParameters = 1;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // Only more than one argument type is rejected here; an empty argumentTypes array passes this
    // check.
    if (argumentTypes.length > 1) {
      throw new XQueryException("Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    return new XTCxqueryItemType(11);
  }

  public PalItem evaluate(XTCxqueryContext context) throws XQueryException {

    PalItem palTuples = palArguments[0];
    // The sequence reports its own size, so an empty tuple sequence gives 0 and a three-tuple
    // sequence gives 3; a lone node or atomic never reaches this branch and counts as 1.
    if (palTuples instanceof PalTupleSequence) {
      PalTupleSequence sequence = (PalTupleSequence) palTuples;
      return new PalInteger(sequence.sequenceSize());
    }
    // else a single item
    return new PalInteger(1);
  }
}
