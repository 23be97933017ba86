/*
 * Declares fn:true with no parameters and a static type computed without looking at the context or
 * any argument types.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class TrueFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Sets the name of the function and the parameter count.
   */
  public TrueFunction() {
    functionName = "fn:true";
    numberOfParameters = 0;
  }



  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
    // Builds a new item type 12 on every call rather than caching it in staticType as the literal
    // classes do.
    return new XTCxqueryItemType(12);
  }
}
