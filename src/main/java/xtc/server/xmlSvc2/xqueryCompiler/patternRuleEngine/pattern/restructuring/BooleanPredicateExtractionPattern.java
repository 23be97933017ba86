package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Base class for patterns matching a boolean operation in a predicate.
 *
 */
public abstract class BooleanPredicateExtractionPattern extends
		AbstractPattern implements Pattern {
	public BooleanPredicateExtractionPattern(QgmTranslationContext context) {
		super(context);
	}

	/**
	 * Static method to check if the binary boolean expression satisfies the
	 * pre-conditions for being re-written. Currently no expression qualifies.
	 *
	 */
	public static boolean checkBooleanExpr(XTCxqueryBinaryExpr expr)
			throws xtc.server.xmlSvc2.XQueryException {
		// Always false, so every filter that relies on this check rejects its hit.
		return false;
	}

	/**
	 * Does nothing, because checkBooleanExpr admits no expression that could reach it.
	 */
	@Override
	public void transform(Match match) throws XQueryException {
	}
}
