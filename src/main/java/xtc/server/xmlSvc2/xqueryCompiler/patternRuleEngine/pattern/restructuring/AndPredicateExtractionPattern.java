/*
 * Matches an And expression inside a predicate and lets the base class's shared checkBooleanExpr
 * test decide whether it qualifies. The rewrite itself is the transform inherited from the base
 * class.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class AndPredicateExtractionPattern extends BooleanPredicateExtractionPattern implements Pattern {

	public AndPredicateExtractionPattern(QgmTranslationContext context) {
		super(context);

		ProgrammedMatcher filter = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) throws XQueryException {
				// The cast relies on the pattern root below naming XTCxqueryAndExpr.
				XTCxqueryAndExpr andExpr = (XTCxqueryAndExpr) hit.getHitMatchable();
				return BooleanPredicateExtractionPattern.checkBooleanExpr(andExpr);
			}
		};
		patternRoot = new PatternNode("XTCxqueryAndExpr", null, 1, 1, filter);
		// This runs after the root is built, so the exposed node list includes it.
		patternNodes = exposePatternNodes();
	}
}
