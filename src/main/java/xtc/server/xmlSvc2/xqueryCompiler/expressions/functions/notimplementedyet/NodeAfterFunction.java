/*
 * Derives the compile-time result type of an fn:node-after call from the types of its two
 * arguments. The constructor fixes the name and an arity of two in inherited fields. getStaticType
 * checks the inherited argumentTypes array against that arity and answers with a sequence type, an
 * item type or an XQueryException.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class NodeAfterFunction extends AbstractBuiltInFunction implements
    Function {



  public NodeAfterFunction() {
    functionName = "fn:node-after";
    numberOfParameters = 2;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
    // Missing or too few argument types are not rejected: null, an empty array or a single entry
    // all yield a fresh XTCxquerySequenceType. Only more than two entries throw, e.g. three give a
    // message ending "(3)".
    if (argumentTypes == null || argumentTypes.length == 0
        || argumentTypes.length < numberOfParameters)
      return new XTCxquerySequenceType();
    else if (argumentTypes.length > numberOfParameters)
      throw new XQueryException("Static error: Call to function " + functionName
          + " with wrong number of arguments (" + argumentTypes.length + ")");
    else {
      XTCxqueryType argumentType1 = argumentTypes[0];
      XTCxqueryType argumentType2 = argumentTypes[1];
      // An empty-sequence type on either side is checked before the any-kind test. Otherwise both
      // types must be any-kind, or the exception names both found types.
      if (argumentType1.isEmptySequenceType() || argumentType2.isEmptySequenceType())
        return new XTCxquerySequenceType();
      else if (argumentType1.isAnyKind() && argumentType2.isAnyKind() )
        return new XTCxqueryItemType(12);
      else
        throw new XQueryException("Function " + functionName
            + " called with wrong parameter types. Found " + argumentType1.toString() + " and "
            + argumentType2.toString() + ".");
    }
  }
}
