/*
 * Implements fn:contains for two atomized arguments and returns a PalBoolean. The checks run in a
 * fixed order: an empty second argument is handled first, then an empty first argument, and only
 * then a substring search on the two string values. The class is flagged as a boolean expression
 * that supports sequence-to-item conversion.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function fn:contains($arg1 as xs:string?, $arg2 as xs:string?) replacement
 */

public class ContainsFunction extends AbstractBuiltInFunction implements
                                                              Function {

  /**
   * Constructor
   */
  public ContainsFunction() {
    functionName = "fn:contains";
    numberOfParameters = 2;
  }

  @Override
  public boolean[] requiresAtomization(int arguments) {
    // Both arguments are atomized before evaluate sees them.
    boolean[] booleans = { true,true };
    return booleans;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // Exactly two argument types are allowed; one or three raise a static error.
    if (argumentTypes.length > 2 || argumentTypes.length < 2) {
      throw new XQueryException("Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    return new XTCxqueryItemType(12);
  }

  public boolean isSeqToItemConvertible() {
    return true;
  }

  public boolean isBooleanExpression() {
    return true;
  }

  public PalItem evaluate(XTCxqueryContext context)
      throws XQueryException {
    // Get the item value
    PalItem arg1 = palArguments[0];
    PalItem arg2 = palArguments[1];
    // contains(<anything>,"") returns true
    if ( (arg2 instanceof PalTupleSequence && ((PalTupleSequence)arg2).isEmptySequence() )
      || (arg2 instanceof PalAtomic && ((PalAtomic)arg2).stringValue().equals(""))) {
      return new PalBoolean(true);
    }
    // contains("",<everything else>) returns false
    if  ((arg1 instanceof PalTupleSequence && ((PalTupleSequence)arg1).isEmptySequence() ) 
    || (arg1 instanceof PalAtomic && ((PalAtomic)arg1).stringValue().equals(""))) {
       return new PalBoolean(false);
     } 
    /* (2) normal single value */
    if (arg1 instanceof PalAtomic && arg2 instanceof PalAtomic) {
       // String.indexOf makes the match literal and case-sensitive: for contains("database",
       // "base") it finds index 4, so the result is true.
       return new PalBoolean(((PalAtomic)palArguments[0]).stringValue().indexOf(
                ((PalAtomic)palArguments[1]).stringValue()) != -1);
    }
    	// Reached when either argument is neither an empty tuple sequence nor atomic, for instance
    	// a non-empty sequence.
    	throw new XQueryException(
    			"ContainsFunction [evaluate] Dynamic Error: This function must be called with atomic values");
  }
}
