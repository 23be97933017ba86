/*
 * Holds the content expression of an XQuery computed comment constructor and makes itself its
 * parent, and prints itself as comment{...}, or comment {} when there is no content.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class XTCxqueryCompCommentConstructor extends XTCxqueryAbstractExpression
		implements XTCxqueryExpression {
	private XTCxqueryExpression expr;

	public XTCxqueryCompCommentConstructor(final XTCxqueryExpression expr){
		if(expr!=null)
			expr.setParent(this);
		this.expr=expr;
	}

	public String toString(){
		if(expr==null)
			return "comment {}\n";
		else
			return "comment{"+expr.toString()+"}\n";
	}
}
