package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This class implements the fn:distinct-doc-order function.
 * 
 * The function fn:distinct-doc-order has one signature:
 *  
 * 	* (node()*) fn:distinct-doc-order((node()*) $arg) as node()*
 * 
 * Removes duplicate nodes and returns the result in document order.
 * Implementation in XSU not complete!
 */
public class DistinctDocOrderFunction extends AbstractBuiltInFunction implements Function {

	/**
	 * Implements fn:distinct-doc-order. Only the static type is computed in this class.
	 */
	public DistinctDocOrderFunction() {	
		functionName = "fn:distinct-doc-order";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		
		// Check for wrong number of arguments
		if (argumentTypes.length > 1)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		
		// Zero or one argument type is accepted. The result is always a sequence built from item
		// type 52 and the constructor value 3, regardless of the argument type.
		return new XTCxquerySequenceType(new XTCxqueryItemType(52), 3);
	}
}
