package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This class implements the fn:collection function.
 * 
 * The function fn:collection has one signature:
 *  
 * 	* item()* fn:collection(xs:string? $arg) as node()*
 * 
 * The function can be called with no argument or with one optional string argument.
 * Implementation in XSU not complete!
 */
public class CollectionFunction extends AbstractBuiltInFunction implements Function {

	/**
	 * Declared with one parameter, although getStaticType also accepts a call with none.
	 */
	public CollectionFunction() {	
		functionName = "fn:collection";
		numberOfParameters = 1;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {


		//Check for number of arguments
		if (argumentTypes.length == 0) {
			// No argument gives the empty sequence type here, not a node sequence.
			return new XTCxquerySequenceType();
		}

		else if (argumentTypes.length > 1)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");

		else {
			// Only an empty sequence or item type 10 is accepted. An empty sequence type is
			// returned as the argument's own type object.
			XTCxqueryType argType = argumentTypes[0]; 

			//Check for empty sequence and return it as argument
			if (argType.isEmptySequenceType())
				return argType;

			//Check for atomic value and the type
			if (!argType.isItemType(10))
				throw new XQueryException ("Function " + functionName + 
						" called with wrong parameter type. Found " + argType.toString() + ".");

			// A valid argument of item type 10 yields item type 8.
			return new XTCxqueryItemType(8);
		}
	}
}
