/*
 * Implements xs:boolean as a conversion from a numeric value: the argument is atomized first, and
 * evaluate wraps the numeric's own booleanValue in a new PalBoolean.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function xs:boolean($arg as numeric) replacement
 */

public class BooleanValueFunction extends AbstractBuiltInFunction  {

  /**
   * Constructor
   */
  public BooleanValueFunction() {
    this.functionName = "xs:boolean";
    this.numberOfParameters = 1;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // Always reports item type code 12 whatever argumentTypes holds, so the argument's static type
    // is never checked here.
    return new XTCxqueryItemType(12);
  }

  @Override
  public boolean[] requiresAtomization(int arguments) {
    // One flag for the single argument, asking the caller to atomize it before evaluate sees it.
    boolean[] booleans = { true };
    return booleans;
  }

  public PalItem evaluate(XTCxqueryContext context) throws XQueryException {
    PalItem value = this.palArguments[0];
	  // Any value that is not a PalNumeric raises a dynamic error rather than being converted.
	  if (value instanceof PalNumeric) {
		  return new PalBoolean(((PalNumeric)value).booleanValue());
	  } else {
		  throw new XQueryException(
		          "DoubleFunction [evaluate] Dynamic Error: This function must be called with numeric values");
	  }
  }
}
