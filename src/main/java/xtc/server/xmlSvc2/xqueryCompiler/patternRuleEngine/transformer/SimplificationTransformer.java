/*
 * Applies the smallest gathered match right after each dispatch and never asks for a retraversal.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

public class SimplificationTransformer extends AbstractTransformer implements Transformer {

	public SimplificationTransformer(boolean collectMatchedPatterns) {

		super(collectMatchedPatterns, true);
	}

	public boolean notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException {
		
		return super.notifyNodeFound(matchable, deweyId);
	}

	protected void transformImmediately() throws XQueryException {

		// Extra matches only print a warning: just the first is applied, and the rest are dropped
		// when notifyNodeFound empties the set.
		if (matches.size() > 1)
			System.out.println("Warning: multiple matches found for simplification");
		if (matches.first().getPattern().matchDynamically(matches.first())) {
			if (collectMatchedPatterns) {
				matchedPatternsAsStrings.add(matches.first().getPattern().getClass().getSimpleName());
			}
			matches.first().getPattern().transform(matches.first());
		}
	}

	public boolean requiresRetraversal() {
		return false;
	}
}
