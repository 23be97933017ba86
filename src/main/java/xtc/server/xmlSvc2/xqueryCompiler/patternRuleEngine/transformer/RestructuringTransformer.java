/*
 * Applies one rewrite per dispatch, always in immediate mode, and asks for a retraversal after
 * each. The second constructor does not use its plan and context arguments and sets up the same
 * state as the first with collection on.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import xtc.driver.XTCexception;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class RestructuringTransformer extends AbstractTransformer implements Transformer {

	public RestructuringTransformer(boolean collectMatchedPatterns) {

		super(collectMatchedPatterns, true);
	}

	public RestructuringTransformer(QgmOperator initialPlan,
			QgmTranslationContext context) throws XTCexception {

		super(true, true);
	}

	public boolean notifyNodeFound(Matchable matchable, LightID deweyId)
			throws XQueryException {

		return super.notifyNodeFound(matchable, deweyId);
	}

	protected void transformImmediately() throws XQueryException {

		// Fails when more than one pattern id was reported in this dispatch; matchedPatterns is
		// still set because notifyNodeFound calls this before resetting it.
		if (matchedPatterns.size() > 1)
			throw new XQueryException(
					"RestructuringTransformer [transformImmediately] too many matches found");
		// Only the smallest match is considered; the set must be non-empty, as TreeSet.first
		// throws NoSuchElementException otherwise.
		if (matches.first().getPattern().matchDynamically(matches.first())) {
			if (collectMatchedPatterns) {
				matchedPatternsAsStrings.add(matches.first().getPattern()
						.getClass().getSimpleName());
			}
			Pattern pattern = matches.first().getPattern();
			pattern.transform(matches.first());
		}
	}

	public boolean requiresRetraversal() {
		return true;
	}
}
