/*
 * Implements fn:concat with two or more arguments, each atomized by the caller. The allowed arity
 * comes from an override of checkParameterCount, and getStaticType checks the argument count
 * again. Evaluation appends each argument's string value, in order, to one StringBuilder. Empty
 * sequences contribute nothing, and any other non-atomic argument stops evaluation with a dynamic
 * error.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Arrays;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function fn:concat($arg1 as SequenceType (atomic type), $arg2 as
 * SequenceType (atomic type), etc.); replacement
 * 
 */
public class ConcatFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Constructor
   */
  public ConcatFunction() {
    functionName = "fn:concat";
    // -1 marks a variable arity; the inherited checkParameterCount compares for equality and would
    // reject every real count, which is why it is overridden below.
    numberOfParameters = -1;
  }

  @Override
  public boolean[] requiresAtomization(int arguments) {
    // Sized by the call's argument count with every entry true, e.g. concat($a,$b,$c) yields
    // {true,true,true}.
    boolean[] bs = new boolean[arguments];
    Arrays.fill(bs,true);
    return bs;
  }

  public boolean checkParameterCount(int arguments) {
    // Accepts two or more arguments; concat with one or zero arguments fails the check.
    if (arguments > 1) {
      return true;
    }
    return false;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // Repeats the arity rule for the static phase, and needs setArgumentTypes to have run first
    // because argumentTypes is read directly.
    if (argumentTypes.length < 2) {
      throw new XQueryException("Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    return new XTCxqueryItemType(10);
  }

  public boolean isSeqToItemConvertible() {
    return true;
  }

  public boolean isBooleanExpression() {
    return false;
  }

  public PalItem evaluate(XTCxqueryContext context)
      throws XQueryException {
    StringBuilder result = new StringBuilder();
    for (PalItem value : palArguments) {
      /* (1) special handling for empty sequences */
      if (value instanceof PalTupleSequence) {
        // Only an empty tuple sequence is allowed and it adds nothing, so concat("a", (), "b")
        // gives "ab".
        if (!((PalTupleSequence)value).isEmptySequence()) {
          throw new XQueryException(
              "ConcatFunction [evaluate] Dynamic Error: This function must be called with atomic values or empty sequences.");
        }
      } else {
        /* (2) normal single value */
        if (!(value instanceof PalAtomic)) {
          throw new XQueryException(
              "ConcatFunction [evaluate] Dynamic Error: This function must be called with atomic values");
        }
        // Each atomic adds its stringValue, so numbers are appended in their string form.
        result.append(((PalAtomic)value).stringValue());
      }
    }
    return new PalString(result.toString());
  }
}
