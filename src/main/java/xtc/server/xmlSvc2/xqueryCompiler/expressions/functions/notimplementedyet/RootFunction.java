/*
 * Types an fn:root call statically from at most one argument type. The constructor records the
 * name and an arity of one, which getStaticType uses to reject longer argument lists.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class RootFunction extends AbstractBuiltInFunction implements Function {



  public RootFunction() {
    functionName = "fn:root";
    numberOfParameters = 1;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
    // With no argument type recorded (a null or empty array), the result is the same item type 7
    // given for an any-kind argument. The two-argument node functions return a sequence type in
    // this case instead.
    if (argumentTypes == null || argumentTypes.length == 0)
      return new XTCxqueryItemType(7);
    else if (argumentTypes.length > numberOfParameters)
        throw new XQueryException("Static error: Call to function " + functionName
            + " with wrong number of arguments (" + argumentTypes.length + ")");
    else {
      XTCxqueryType argType = argumentTypes[0];
      // For exactly one argument, an empty-sequence type yields a sequence type and any-kind
      // yields item type 7. Anything else throws, naming the found type.
      if (argType.isEmptySequenceType())
        return new XTCxquerySequenceType();
      else if (argType.isAnyKind() )
        return new XTCxqueryItemType(7);
      else
        throw new XQueryException("Function " + functionName
            + " called with wrong parameter types. Found " + argType.toString() + ".");
    }
  }
}
