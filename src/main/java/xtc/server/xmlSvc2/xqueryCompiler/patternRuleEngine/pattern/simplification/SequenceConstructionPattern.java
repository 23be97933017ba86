package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;

/**
 * The SequenceConstructionPattern removes sequence construction where the sequence contains only
 * a single expression
 */
public class SequenceConstructionPattern extends AbstractPattern implements Pattern {

    public SequenceConstructionPattern() {

    	//=== a filter which discards sequence expressions that do not contain exactly one expression:
        ProgrammedMatcher singletonPM = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit pNodeHit) {
                XTCxqueryExpr expr = (XTCxqueryExpr) pNodeHit.getHitMatchable();
                if (expr.getNoOfContainedExpressions() == 1) return true;
                return false;
            }
        };
        
        // create a pattern that matches a sequence-construction expression with a single child expression
        patternRoot = new PatternNode("XTCxqueryExpr", null, 1, 1, singletonPM); // pattern root node, occurs exactly once whithin a parent node..
        patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XQueryException {
        // find the matching node within the tree -- this is the root node of the earlier defined pattern
        MatchNode exprMatchNode = match.getMatchNode();
        XTCxqueryExpr expr = (XTCxqueryExpr) exprMatchNode.getHit().getHitMatchable();

        // The count is checked again at transform time, and the expression is left unchanged if it
        // is no longer exactly one.
        if (expr.getNoOfContainedExpressions() != 1) {
            return;
        }

        // replace expression set up with singleton sequence element:
        Matchable parent = expr.getParent();
        if (parent != null) {
            parent.replaceChild(expr, expr.getFirstExpr());
        }

    }

}
