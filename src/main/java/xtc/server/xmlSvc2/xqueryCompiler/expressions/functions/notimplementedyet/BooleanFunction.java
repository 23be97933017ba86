package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * BooleanFunction
 * 
 * This class implements the fn:boolean-function.
 * The function has for following signatures:
 * 
 *  	* xs:boolean fn:boolean(item()* $arg) as xs:boolean
 * 		* xs:boolean fn:boolean() as xs:boolean
 * 
 * If called with one argument, returns the effective boolean value of the input value. 
 * 
 * Static return type:
 * 		- boolean, if the input type is an empty sequence, an item type or a sequence type.
 */
public class BooleanFunction extends AbstractBuiltInFunction implements Function {
	
	/**
	 * Sets the name of the function and the parameter count.
	 */
	public BooleanFunction() {	
		functionName = "fn:boolean";
		numberOfParameters = 1;
	}
	
	/**
	 * Returns the static type of the function call.
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		
		// Check the call for number of arguments
		if (argumentTypes.length > 1)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		
		else if (argumentTypes.length == 0) {
			// With no argument the static type is still item type 12, which matches evaluate
			// returning false in that case.
			return new XTCxqueryItemType(12);
		}
		
		// From here on there is exactly one argument type.
		XTCxqueryType argType = argumentTypes[0]; 
		
		//Check for empty sequence
		if (argType.isEmptySequenceType())
			return new XTCxqueryItemType(12);
		
		// Check for node test or atomic values
		if (!(argType.isItemType() || argType.isSequenceType()))
			throw new XQueryException ("Function " + functionName + 
					" called with wrong parameter type. Found " + argType.toString() + ".");
		
		
		// Item types and sequence types both give item type 12. Only other kinds of type are
		// rejected above.
		return new XTCxqueryItemType(12);
	}
	
	/*
	 * Evaluates the function on the given item and returns the boolean value of the item.
	 */
	@Override
	public PalItem evaluate(XTCxqueryContext context) throws XQueryException {
		
		// With no argument this returns false before reading palArguments[0], which would throw
		// ArrayIndexOutOfBoundsException on an empty array.
		if (palArguments.length == 0) return new PalBoolean(false);
		// The effective boolean value comes from the item's own booleanValue().
		return new PalBoolean(palArguments[0].booleanValue());
	}

}
