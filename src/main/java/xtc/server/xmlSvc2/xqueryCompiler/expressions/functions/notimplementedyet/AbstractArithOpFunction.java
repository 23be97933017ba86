package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Abstract class for all arithmetic operations.
 * 
 * The operations are:
 * 		Plus
 * 		Mod
 * 		Minus
 * 		IntegerDivision
 * 		Times
 * 		Division
 * 
 * The abstract class checks that the arguments are of numeric types and
 * computes the static return type.
 */
public abstract class AbstractArithOpFunction extends AbstractBuiltInFunction implements Function {

	/*
	 * Static type of the operation
	 */
	protected XTCxqueryType returnType;
	/**
	 * Set by each subclass constructor to one of the constants below. Only DIV_OPERATION changes
	 * the computed static type.
	 */
	protected int operation;
	public static final int PLUS_OPERATION = 1;
	public static final int MINUS_OPERATION = 2;
	public static final int TIMES_OPERATION = 3;
	public static final int DIV_OPERATION = 4;
	public static final int MOD_OPERATION = 5;
	public static final int IDIV_OPERATION = 6;
	
	/**
	 * Static type of the operation.
	 * 
	 * Checks the argument types and computes the static return type of the operation.
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		
		// Check for wrong argument count
		if (argumentTypes.length > 2)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		
		else if (argumentTypes.length < 2) {
			// Fewer than two argument types gives the empty sequence type instead of an error.
			returnType = new XTCxquerySequenceType();
		}
		
		else {
			XTCxqueryType type1 = argumentTypes[0];
			XTCxqueryType type2 = argumentTypes[1];
			
			// Check for empty sequences
			if (type1.isEmptySequenceType() || type2.isEmptySequenceType()) {
				// An empty-sequence operand makes the result the empty sequence type. This is
				// checked before the numeric test, so empty operands are not rejected.
				returnType = new XTCxquerySequenceType();
			}
			
			else {
				// Check whether at least one of them is not a numeric type
				
				if (!type1.isNumericType() || !type2.isNumericType())
					throw new XQueryException("The function " + functionName + " takes only numeric arguments. " + 
												"Found " + type1.toString() + " and " + type2.toString() + ".");
				
				else {
					// Set the return type
					// For operations other than Devision, the return type is one of the two argument types. The precedence rule applies!
					if (type1.isItemType(14) || type2.isItemType(14)) {
						// The order of these tests sets precedence: item type 14 on either side
						// wins over 15, and 15 wins over 11. For example, 11 with 15 gives 15, and
						// 14 with 15 gives 14.
						returnType = new XTCxqueryItemType(14);
					}
					else if (type1.isItemType(15) || type2.isItemType(15)) {
						returnType = new XTCxqueryItemType(15);
					}				
					else if (type1.isItemType(11) && type2.isItemType(11)) {
						//The Div operation on two arguments of this type has a different return type
						if (operation == DIV_OPERATION) {
							// Dividing two item type 11 operands gives item type 14. Every other
							// operation keeps 11.
							returnType = new XTCxqueryItemType(14);
						} 
						else {
							returnType = new XTCxqueryItemType(11);
						} 
					}
					else {
						// Any numeric pair not matched above is rejected, such as item type 11
						// with a numeric type other than 14 or 15.
						throw new XQueryException("Function " + functionName + " called with wrong parameter types. " + 
								"Found " + type1.toString() + " and " + type2.toString() + ".");
					}
				}
			}
		}

		// The result is also stored in returnType, so the field holds the type from the latest
		// call.
		return returnType;
	}	
}
