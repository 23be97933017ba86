package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;

/**
 * 
 * The class extends the abstract class AbstractArithOpFunction.
 * 
 *    fn:minus for numeric arguments; the static type is computed in the abstract class.
 *
 */    

public class MinusFunction extends AbstractArithOpFunction implements Function {

	/**
	 * Sets the function name, number of arguments and the operation
	 */
	public MinusFunction() {
		// numberOfParameters is -1 here, unlike DivFunction's 2. The inherited getStaticType still
		// rejects more than two argument types.
		functionName = "fn:minus";
		numberOfParameters = -1;
		operation = MINUS_OPERATION;
	}
	
	@Override
	public boolean[] requiresAtomization(int number) {
		// Both operands are atomized, whatever number is passed.
		boolean[] b = {true, true};
		return b;
	}
	
}
