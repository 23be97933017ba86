package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * FalseFunction
 * 
 * This class implements the fn:false-function.
 * The function has one signature:
 * 
 * 		* xs:boolean false() as xs:boolean?
 * 
 * The return type is static:
 * 		- Boolean
 */
public class FalseFunction extends AbstractBuiltInFunction implements Function {

	/**
	 * Sets the name of the function and the parameter count.
	 */
	public FalseFunction() {
		functionName = "fn:false";
		numberOfParameters = 0;
	}

	/**
	 * Returns the static type of the function call. No argument count is checked.
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		
		// Always item type 12, whatever the arguments. argumentTypes is never read.
		return new XTCxqueryItemType(12);
	}

}
