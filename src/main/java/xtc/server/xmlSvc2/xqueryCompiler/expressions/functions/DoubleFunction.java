/*
 * Implements xs:double as a conversion from an atomized numeric argument, wrapping the
 * PalNumeric's doubleValue in a new PalDouble.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function xs:double($arg as atomic?) replacement
 * 
 */

public class DoubleFunction extends AbstractBuiltInFunction {

  /**
   * Constructor
   */
  public DoubleFunction() {
    this.functionName = "xs:double";
    this.numberOfParameters = 1;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // The static type is fixed at item code 14 and does not depend on argumentTypes.
    return new XTCxqueryItemType(14);
  }

  @Override
  public boolean[] requiresAtomization(int arguments) {
    // A single flag, so the one argument is atomized before evaluate sees it.
    boolean[] booleans = { true };
    return booleans;
  }

  public PalItem evaluate(XTCxqueryContext context) throws XQueryException {
    PalItem value = palArguments[0];

    // Only PalNumeric inputs convert; any other value, a string or otherwise, raises the dynamic
    // error below and is never parsed.
    if (value instanceof PalNumeric) {
      return new PalDouble(((PalNumeric) value).doubleValue());
    } else {
      throw new XQueryException(
          "DoubleFunction [evaluate] Dynamic Error: This function must be called with numeric values");
    }
  }
}
