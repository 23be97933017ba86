package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.AbstractBuiltInFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This class implements the fn:doc function.
 * 
 * The function fn:doc has one signature:
 *  
 * 	* item()* fn:doc(item()* $arg) as document-node()?
 * 
 * The function returns an empty sequence if passed an empty sequence. The passed argument must be
 * a string value!
 * 
 * Implementation in XSU not complete!
 */
public class DocFunction extends AbstractBuiltInFunction implements Function {
	
	/**
	 * Implements fn:doc. Only static typing is done in this class.
	 */
	public DocFunction() {	
		functionName = "fn:doc";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		
		
		// No argument gives the empty sequence type rather than an error.
		if (argumentTypes.length ==0){    
			return new XTCxquerySequenceType();
		}
		
		else if (argumentTypes.length > 1) 
				throw new XQueryException ("Static error: Call to function " 
						+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");
		
		else {
			// With exactly one argument, an empty sequence type is returned as the same object and
			// item type 10 gives item type 1. Anything else is a static error.
			XTCxqueryType argType = argumentTypes[0]; 
			
			//Check for empty sequence and return it
			if (argType.isEmptySequenceType())
				return argType;
			
			//Check for atomic value and the type
			if (!argType.isItemType(10))
				throw new XQueryException ("Function " + functionName + 
						" called with wrong parameter type. Found " + argType.toString() + ".");
			
			return new XTCxqueryItemType(1);
		}
	}
}
