package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 * 
 * The class extends the abstract class AbstractArithOpFunction.
 * 
 *    fn:div for numeric arguments; the static type is computed in the abstract class.
 * 
 */
public class DivFunction extends AbstractArithOpFunction implements Function {

	/**
	 * Sets the function name, number of arguments and the operator 
	 */
	public DivFunction() {
		functionName = "fn:div";
		numberOfParameters = 2;
		// DIV_OPERATION makes two item type 11 operands yield item type 14 in the inherited
		// getStaticType.
		operation = DIV_OPERATION; 
	}
	
	@Override
	public boolean[] requiresAtomization(int number) {
		// Both operands are atomized. The array always has two entries, whatever number is passed.
		boolean[] b = {true, true};
		return b;
	}

}
