/*
 * Rewrites a where clause whose condition has a sequence static type so that the condition keeps
 * only the sequence's first item. The pattern is a bare where-clause root with no matcher, so
 * every where clause is a candidate and the type test happens in transform. When the test passes,
 * the original condition is wrapped in a new for clause with a positional variable, a where clause
 * that compares that position with 1, and a return clause that yields the bound item. The shared
 * context is used both to compute the static type and to declare the positional variable.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class FirstPosOverWhereIntroductionPattern extends AbstractPattern implements Pattern {
	
	/**
	 * Query context used for static typing in transform and for declaring fs:position; it is not
	 * changed anywhere else in this class.
	 */
	private XTCxqueryContext	context;

    public FirstPosOverWhereIntroductionPattern(XTCxqueryContext context) {
        this.context = context;
        // Root only, with no children and no programmed matcher, so the pattern accepts any where
        // clause.
        patternRoot = new PatternNode("XTCxqueryWhereClause", null, 1, 1, null);
        patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XQueryException {
        MatchNode whereExprMatchNode = match.getMatchNode();
        XTCxqueryWhereClause whereExpr = (XTCxqueryWhereClause) whereExprMatchNode.getHit().getHitMatchable();
        
        XTCxqueryExpression expr = whereExpr.getWhereExpression();
        // The static type alone decides whether the rewrite happens.
        XTCxqueryType type = expr.getStaticType(this.context);
        
        XTCxqueryComparisonExpr cmpExpr = null;
        // A condition whose type is not a sequence type leaves the where clause untouched.
        if (type.isSequenceType()) {
        	// rewrite the where expression into: for $fs:dot at $fs:position in expr where $fs:position = 1 return $fs:dot
        	IntegerLiteral lit = new IntegerLiteral(1);
        	XTCxqueryVarRef varRef = new XTCxqueryVarRef("fs:position");
        	// Declares fs:position in the shared context with the item type built from code 11, so
        	// the new reference has a declared variable behind it.
        	context.declareVariable("fs:position", new XTCxqueryItemType(11));
        	cmpExpr = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);
        	cmpExpr.addOperand(varRef);
        	cmpExpr.addOperand(lit);

        	// Binds each item of the original condition to fs:dot and that item's position to
        	// fs:position; the second argument is passed as null.
        	XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr("fs:dot", null, "fs:position", expr);
            XTCxqueryForClause forClause = new XTCxqueryForClause(inBinding);
            XTCxqueryWhereClause whereClause = new XTCxqueryWhereClause(cmpExpr);
            forClause.setWhereClause(whereClause);
            XTCxqueryVarRef dotRef = new XTCxqueryVarRef("fs:dot");
            forClause.setReturnClause(dotRef);

            // The for clause already holds the original condition as its binding source, so
            // swapping it into the matched where clause moves that condition one level down.
            whereExpr.replaceChild(expr, forClause);
        }
    }

}
