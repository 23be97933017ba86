/*
 * Holds the expression written inside braces. normalize drops the wrapper and returns the inner
 * expression normalized, while toString prints it back inside braces. containsSequenceExpr tells
 * whether the inner expression is an XTCxqueryExpr, and only then may
 * getIteratorForEnclosedSequenceExpr be used to walk its items.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class XTCxqueryEnclosedExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {


	private XTCxqueryExpression enclosedExpr;


/**************************************************************************************************
**************************************************************************************************	
**				
**				start of class methods
**************************************************************************************************
***************************************************************************************************/

public XTCxqueryEnclosedExpr(XTCxqueryExpression enclosedExpr) {
	if (enclosedExpr != null) {
		enclosedExpr.setParent(this);
	}
	this.enclosedExpr = enclosedExpr;
}


public boolean containsSequenceExpr(){
	return enclosedExpr instanceof XTCxqueryExpr;
}


/**
 * The cast assumes containsSequenceExpr returned true; any other inner expression throws
 * ClassCastException.
 */
public Iterator getIteratorForEnclosedSequenceExpr(){
	return ((XTCxqueryExpr)enclosedExpr).iterator();
}

/**************************************************************************************************
**************************************************************************************************	
**				
**				interface defs
**************************************************************************************************
***************************************************************************************************/

public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException{
	// The braces leave no trace in the normalized tree; the parent of the returned expression is
	// whatever the inner normalize set.
	return enclosedExpr.normalize(context);
	}

public String toString(){
	return "{"+enclosedExpr.toString()+"}";
}

}
