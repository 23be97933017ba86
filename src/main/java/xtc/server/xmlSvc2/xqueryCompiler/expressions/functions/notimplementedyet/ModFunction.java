package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 * 
 *    fn:mod for numeric arguments; the static type is computed in the abstract class.
 * 
 */
public class ModFunction extends AbstractArithOpFunction implements Function {

	/**
	 * Sets the function name, number of arguments and the operation 
	 */
	public ModFunction() {
		functionName = "fn:mod";
		numberOfParameters = -1;
		// MOD_OPERATION keeps item type 11 for two item type 11 operands. Only DIV_OPERATION
		// changes that.
		operation = MOD_OPERATION;
	}

	@Override
	public boolean[] requiresAtomization(int number) {
		// Both operands are atomized, whatever number is passed.
		boolean[] b = {true, true};
		return b;
	}
}
