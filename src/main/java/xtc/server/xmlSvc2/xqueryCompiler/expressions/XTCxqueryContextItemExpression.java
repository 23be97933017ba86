/*
 * Represents the context item expression ".". normalize replaces it with a reference to the
 * variable fs:dot, so later phases see only that variable, while toString prints the dot.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class XTCxqueryContextItemExpression extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {


/**************************************************************************************************
**************************************************************************************************	
**		Interface defs
**			
**************************************************************************************************
***************************************************************************************************/
	
public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException{
	// normalize to $fs:dot
	return new XTCxqueryVarRef("fs:dot");
}

public String toString(){
	return ".";
}

}
