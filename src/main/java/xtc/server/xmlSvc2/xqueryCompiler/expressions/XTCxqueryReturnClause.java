/*
 * Translates a wrapped expression into an output of the housing operator's projection and returns
 * that housing operator.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class XTCxqueryReturnClause extends XTCxqueryDummyExpr implements XTCxqueryExpression {
	
	public XTCxqueryReturnClause() {
		expr = null;
	}
	
	public XTCxqueryReturnClause(XTCxqueryExpression expr) {
		if(expr != null)
			expr.setParent(this);
		this.expr = expr;
	}
	
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		translatedToQgm = true;
		// A housing operator is required because the output is added to its projection.
		if (housingOperator == null)
			throw new XQueryException("XTCxqueryReturnClause [translatetoQgm] " +
					"needs a housing operator");
		
		
		QgmOperator qgmExpr = expr.translateToQgm(context, housingOperator);
		
		// When the inner translation returns the housing operator itself, nothing is added; any
		// other operator becomes an output expression.
		if(qgmExpr != housingOperator) {
			// Really translate the expression to QGM as output of the select
			QgmProjectionSpecification projSpec = housingOperator.createAndGetProjectionSpecification();
			projSpec.addOutputExpression(qgmExpr);
		}
		
		return housingOperator;
	}
}
