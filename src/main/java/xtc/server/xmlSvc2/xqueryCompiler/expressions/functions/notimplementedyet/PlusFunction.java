/*
 * Declares fn:plus as a two-parameter subclass of AbstractArithOpFunction, setting operation code
 * 1 in the inherited field.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

public class PlusFunction extends AbstractArithOpFunction implements Function {

  public PlusFunction() {
    functionName = "fn:plus";
    numberOfParameters = 2;
    operation = 1;
  }

  /**
   * Asks for atomization of both operands, whatever parameterNum is passed.
   */
  public boolean[] requiresAtomization(int parameterNum) {
    return new boolean[] { true, true };
  }
}
