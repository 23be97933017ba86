/*
 * Declares fn:times as a two-parameter subclass of AbstractArithOpFunction, setting operation code
 * 3 in the inherited field.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

public class TimesFunction extends AbstractArithOpFunction implements Function {

  public TimesFunction() {
    functionName = "fn:times";
    numberOfParameters = 2;
    operation = 3;
  }

  /**
   * Requests atomization for both operands regardless of parameterNum.
   */
  public boolean[] requiresAtomization(int parameterNum) {
    return new boolean[] { true, true };
  }
}
