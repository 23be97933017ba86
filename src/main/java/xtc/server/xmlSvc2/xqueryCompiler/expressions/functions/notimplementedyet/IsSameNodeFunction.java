package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This class implements the fn: is-same-node-function.
 * 
 * The function has for following signature:
 * 
 *  	* xs:boolean fn:is-same-node(node()? $arg1, node()? $arg2) as xs:boolean?
 * 
 * The function takes two arguments that must be of type nodes. If any side is empty() then this function
 * returns the empty sequence.
 * 
 * Static return types:
 * 		- Type is Boolean, if types of both arguments are nodes
 */
public class IsSameNodeFunction extends AbstractBuiltInFunction implements Function {

	/**
	 * Sets the function name and the parameter count.
	 */
	public IsSameNodeFunction() {
		functionName = "fn:is-same-node";
		numberOfParameters =2;
	}
	
	/*
	 * Returns the static type definition of this function.
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		
		// A null argumentTypes array or fewer than two types gives the empty sequence type. The
		// null test must come first, since reading length on null throws NullPointerException.
		if (argumentTypes == null || argumentTypes.length < 2) {
			return new XTCxquerySequenceType();
		}
		// Check the call for number of arguments
		else if (argumentTypes.length > 2)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		
		else {
			
			// An empty sequence on either side gives the empty sequence type before the node
			// check, so empty operands are never rejected.
			XTCxqueryType argType1 = argumentTypes[0]; 
			XTCxqueryType argType2 = argumentTypes[1];
			
			//Check for empty sequence and return it
			if (argType1.isEmptySequenceType() || argType2.isEmptySequenceType())
				return new XTCxquerySequenceType();
				
			//Verify for node arguments
			if (argType1.isAnyKind() && argType2.isAnyKind()) {
				// Both sides must pass isAnyKind to get item type 12. If either side fails, it is
				// a static error.
				return new XTCxqueryItemType(12);
			}
			
			else {
				throw new XQueryException ("Function " + functionName + 
						" called with wrong parameter types. Found " + argType1.toString() + " and " + argType2.toString() 
						+ ".");
			}
		}
	}
}
