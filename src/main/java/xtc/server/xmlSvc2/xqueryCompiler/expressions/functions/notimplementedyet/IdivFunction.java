/*
 * Types fn:idiv calls statically with its own rule in place of the inherited arithmetic one. Fewer
 * than two argument types give an empty sequence type, and more than two raise an XQueryException.
 * With exactly two, the result is item type 11 when either of them is type 11; otherwise an
 * exception is thrown.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * 
 *    fn:idiv: returns an integer type if at least one argument is of integer type.
 */
public class IdivFunction extends AbstractArithOpFunction implements Function {

	public IdivFunction() {
		functionName = "fn:idiv";
		numberOfParameters = 2;
	}

	@Override
	public boolean[] requiresAtomization(int number) {
		boolean[] b = {true, true};
		return b;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		
		// Check for wrong argument count
		if (argumentTypes.length > 2)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		
		else if (argumentTypes.length < 2) {
			// The result is also kept in the inherited returnType field before being returned.
			returnType = new XTCxquerySequenceType();
		}
		
		else {
			XTCxqueryType type1 = argumentTypes[0];
			XTCxqueryType type2 = argumentTypes[1];
			
			// Only one side needs type 11: types 11 and 14 still give 11, while 14 and 15 fall
			// through to the exception.
			if (type1.isItemType(11) || type2.isItemType(11)) {
				returnType = new XTCxqueryItemType(11);		
			}

			else {
				throw new XQueryException("Function " + functionName + " called with wrong parameter types. " + 
						"Found " + type1.toString() + " and " + type2.toString() + ".");
			}
		}
		
		return returnType;
	}

}
