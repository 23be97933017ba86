/*
 * Implements fn:not by negating the argument's boolean value, as given by PalItem.booleanValue,
 * and returning it as a PalBoolean. The function also marks itself as a boolean expression.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class NotFunction extends AbstractBuiltInFunction implements Function
{
	XTCxqueryType returnType;

	public NotFunction()
	{
		super();
		functionName = "fn:not";
		numberOfParameters = 1;
		returnType = null;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext iCtx)
			throws XQueryException
	{
		// Only too many arguments are rejected; every accepted call has the boolean item type.
		if (argumentTypes.length > 1)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}
		// boolean item type
		return new XTCxqueryItemType(12);
	}
	
	@Override
	public boolean isBooleanExpression() {
		return true;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext iCtx) throws XQueryException
	{
		// With no argument at all the result is false.
		if(palArguments.length == 0){
			return new PalBoolean(false);
		}else{
			PalItem arg = palArguments[0];
			boolean result = arg.booleanValue();
			
			// Example: an argument whose booleanValue is true gives false, and one whose
			// booleanValue is false gives true.
			return new PalBoolean(!result);			
		}
	}

}
