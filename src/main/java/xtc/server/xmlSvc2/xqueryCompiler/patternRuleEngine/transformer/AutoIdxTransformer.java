/*
 * Applies every gathered match that still passes its pattern's dynamic check, either right after
 * each dispatch or in one deferred pass, and always asks for a retraversal.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;

public class AutoIdxTransformer extends AbstractTransformer {

	/**
	 * Hides the inherited list of pattern ids; getMatchedPatternsAsString below reads this one,
	 * not matchedPatternsAsStrings.
	 */
	private ArrayList<String> matchedPatterns = new ArrayList<String>();

	public AutoIdxTransformer(boolean printImmediately) {
		super(false, printImmediately);
	}

	@Override
	protected void transformImmediately() throws XQueryException {

		// apply every match that still holds dynamically
		for (Match match : matches) {
			// A match the dynamic check rejects is skipped without any record.
			if (match.getPattern().matchDynamically(match)) {
				Pattern pattern = match.getPattern();
				pattern.transform(match);
			}
		}
	}

	@Override
	public void transformDeferred() throws XQueryException {

		// apply every match that still holds dynamically
		for (Match match : matches) {
			if (match.getPattern().matchDynamically(match)) {
				match.getPattern().transform(match);
			}
		}
	}
	
	public boolean requiresRetraversal() {
		return true;
	}
	
	public String getMatchedPatternsAsString() {

		String result = "";
		int i = 0;
		for (String pattern : matchedPatterns) {
			i++;
			result += i + ". " + pattern + "\n";
		}
		return result;
	}
}
