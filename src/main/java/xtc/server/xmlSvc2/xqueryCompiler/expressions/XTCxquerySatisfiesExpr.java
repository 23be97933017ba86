/*
 * Wraps the expression after the satisfies keyword and passes its translation to the inner
 * expression inside a required housing operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class XTCxquerySatisfiesExpr extends XTCxqueryDummyExpr implements XTCxqueryExpression {

	public XTCxquerySatisfiesExpr() {
		expr = null;
	}
	
	public XTCxquerySatisfiesExpr(XTCxqueryExpression expr) {
		if(expr != null)
			expr.setParent(this);
		this.expr = expr;
	}
	
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		translatedToQgm = true;
		if (housingOperator == null)
			throw new XQueryException("XTCxquerySatisfiesExpr [translatetoQgm] " +
					"needs a housing operator");
		
		
		// The inner result is returned as is; unlike the return clause, nothing is added to a
		// projection.
		return expr.translateToQgm(context, housingOperator);
	}
	
}
