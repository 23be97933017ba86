/*
 * Implements xs:decimal as a conversion from an atomized numeric argument: evaluate asks the
 * PalNumeric for its decValue and wraps it in a new PalDecimal.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Has no checkParameterCount override, so only a call with exactly one argument passes the
 * inherited check.
 */
public class DecimalFunction extends AbstractBuiltInFunction {

  public DecimalFunction() {
    this.functionName = "xs:decimal";
    this.numberOfParameters = 1;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // The static type is fixed at item code 15 and does not depend on argumentTypes.
    return new XTCxqueryItemType(15);
  }

  @Override
  public boolean[] requiresAtomization(int arguments) {
    boolean[] booleans = { true };
    return booleans;
  }

  public PalItem evaluate(XTCxqueryContext context) throws XQueryException {
    PalItem value = palArguments[0];

    // Values that are not PalNumeric, such as non-numeric atomics, raise a dynamic error and are
    // never parsed.
    if (value instanceof PalNumeric) {
      return new PalDecimal(((PalNumeric) value).decValue());
    } else {
      throw new XQueryException(
          "DoubleFunction [evaluate] Dynamic Error: This function must be called with numeric values");
    }
  }
}
