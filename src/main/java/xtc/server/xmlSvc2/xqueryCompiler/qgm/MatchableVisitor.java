/*
 * Visitor over pattern-matching nodes; Java picks the visit overload from the argument's
 * compile-time type, not its runtime class, and every overload may abort with XQueryException.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

public interface MatchableVisitor
{
	public void visit (Matchable m)
		throws XQueryException;
	public void visit (XTCxqueryComparisonExpr cE)
		throws XQueryException;
	public void visit (XTCxqueryAbstractExpression aE)
		throws XQueryException;
}
