package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This class implements the fn:convert-operand function.
 * 
 * The function has one signature:
 * 	* xdt:anyAtomicType fn:convert-operand(xdt:anyAtomicType $arg1, xdt:anyAtomicType $arg2) as xdt:anyAtomicType
 * 
 * It takes two parameters and computes the static type of the converted first operand.
 * 
 * Implementation in XSU not complete!
 */
public class ConvertOperandFunction extends AbstractBuiltInFunction implements Function {
	
	/**
	 * Sets the function name and the parameter count.
	 */
	public ConvertOperandFunction() {
		functionName = "fn:convert-operand";
		numberOfParameters = 2;
	}
	
	/**
	 * Returns the static type of the function call.
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		
		// Check the call for number of arguments
		if (argumentTypes.length > 2)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		
		// Fewer than two argument types gives the empty sequence type rather than an error.
		if (argumentTypes.length == 0 || argumentTypes.length == 1) {
			return new XTCxquerySequenceType();
		}
		
		// Only the first argument is tested for the empty sequence. An empty second argument falls
		// through to the checks below.
		XTCxqueryType argType1 = argumentTypes[0];
		XTCxqueryType argType2 = argumentTypes[1];
		
		//Check for empty sequences to return empty sequence
		if (argType1.isEmptySequenceType())
			return new XTCxquerySequenceType();
			
		/*
		 * If the first argument is a numeric value, the return value will be of the same numeric type.
		 */
		if (argType1.isNumericType()) {	
			// A numeric first argument decides the result whatever the second argument is. Its own
			// type object is returned.
			return argType1;
		}
		
		/*
		 * If both arguments are of item type 53, the return type is string.
		 * If the second argument is a numeric type, a fixed numeric type is returned.
		 */
		if (argType1.isItemType(53)) {
				
				// Item type 53 with item type 53 gives item type 10. Item type 53 with a numeric
				// second argument gives item type 14.
				if (argType2.isItemType(53)) {
					return new XTCxqueryItemType(10);
				}
				else if(argType2.isNumericType()) {
					return new XTCxqueryItemType(14);
				}
		}
		
		//Otherwise return the type of the second input argument if it is atomic.
		if (argType2.isAnyAtomic()) {
			// This is reached for any other first argument, including item type 53 paired with a
			// type that is neither 53 nor numeric. The second argument's type object is returned
			// as is.
			return argType2;
		}
		
		throw new XQueryException ("Function " + functionName + 
				" called with wrong parameter types. Found " + argType1.toString() + " and " + argType2.toString() 
				+ ".");
	}
}
