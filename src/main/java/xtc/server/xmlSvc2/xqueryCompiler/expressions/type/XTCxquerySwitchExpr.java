package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * The operand of a typeswitch expression ("typeswitch (Expr)"), wrapped so that rules can match it
 * apart from the case and default clauses.
 */
public class XTCxquerySwitchExpr extends XTCxqueryDummyExpr implements XTCxqueryExpression {

	/**
	 * The operand starts out null and no parent is set.
	 */
	public XTCxquerySwitchExpr() {
		expr = null;
	}

	public XTCxquerySwitchExpr(XTCxqueryExpression expr) {
		// A null operand is stored without setting a parent.
		if (expr != null)
			expr.setParent(this);
		this.expr = expr;
	}
}
