/*
 * Implements fn:empty as a boolean test on its one argument. It returns true when the argument
 * slot holds null or an empty sequence, and false otherwise. The class is flagged as a boolean
 * expression. It keeps the base requiresAtomization, which returns null, so it asks for no
 * per-argument atomization flags.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function fn:empty($arg as item()*) replacement
 * 
 */

public class EmptyFunction extends AbstractBuiltInFunction implements Function {

  XTCxqueryType returnType;

  /**
   * Constructor
   */
  public EmptyFunction() {
    this.functionName = "fn:empty";
    this.numberOfParameters = 1;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // Only more than one argument type is rejected; an empty argumentTypes array also passes.
    if (argumentTypes.length > 1) {
      throw new XQueryException("Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    // The static type is item code 12 whatever the argument type is.
    return new XTCxqueryItemType(12);
  }

  @Override
  public boolean isBooleanExpression() {
    return true;
  }

  public PalItem evaluate(XTCxqueryContext context)
      throws XQueryException {
    // palArguments must still hold one slot; a null entry counts as no value and gives true.
    PalItem value = this.palArguments[0];
    // No arguments, or empty sequence
    if (value == null) {
      return new PalBoolean(true);
    }
    // Any non-empty value, whether a single atomic, a node or a sequence with items, falls through
    // to false.
    if (value.isEmptySequence()) {
      return new PalBoolean(true);
    }
    return new PalBoolean(false);
  }
}
