/*
 * Wraps one result of a pattern: the pattern that produced it and a tree of MatchNode hits rooted
 * at matchRoot. Matches order by their patterns' priorities, and callers read the matched
 * matchables by position among the root's direct child match nodes.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

public class Match implements Comparable {
	private Pattern pattern;
	/**
	 * Flat array of hits, used by the not-nested branches; the constructor leaves it null, so
	 * nested mode applies to every Match it builds.
	 */
	private PatternNodeHit[] match;
	private MatchNode matchRoot;

	public Match(Pattern pattern, MatchNode matchRoot) {
		this.pattern = pattern;
		this.match = null;
		this.matchRoot = matchRoot;
	}

	/**
	 * Compares plain integer priorities, so a lower priority sorts first: priorities 2 and 5 give
	 * -1, and 5 and 5 give 0. An argument that is not a Match also gives -1.
	 */
	public int compareTo(Object match) {
		if (!(match instanceof Match)) {
			return -1;
		}

		Match given = (Match) match;
		if (pattern.getPriority() == given.getPattern().getPriority()) {
			return 0;
		} else if (pattern.getPriority() < given.getPattern().getPriority()) {
			return -1;
		}
		return 1;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public MatchNode getMatchNode() throws XQueryException {
		// The match tree is only available in nested mode, when no flat array is set.
		if (match != null) {
			throw new XQueryException("Match [getMatchable] may only be called in nested mode.");
		}
		return matchRoot;
	}

	public Matchable getMatchable(int index) throws XQueryException {

		// return value of not-nested match
		if (match != null) {
			if ((index >= 0) && (index < match.length)) {
				return match[index].getHitMatchable();
			}
			throw new XQueryException("Match [getMatchable] index out of bounds");
		} else {
			// In nested mode the index counts only direct children of matchRoot in insertion
			// order, not the whole tree; index 2 with children [a, b] throws.
			ArrayList<MatchNode> children = matchRoot.getChildMatchNodes();
			if ((index >= 0) && (index < children.size())) {
				return children.get(index).getHit().getHitMatchable();
			}
			throw new XQueryException("Match [getMatchable] index out of bounds");
		}
	}

	public Matchable[] toMatchableArray() {
		Matchable[] result = new Matchable[match.length];
		for (int i = 0; i < match.length; i++) {
			result[i] = match[i].getHitMatchable();
		}
		return result;
	}

	public String toString() {
		if (match != null) {
			String result = "[Pattern: " + pattern.getClass().getSimpleName() + ", ";
			result += "Match: <";
			for (int i = 0; i < match.length - 1; i++) {
				result += match[i].getHitMatchable().getClass().getSimpleName() + "@";
				result += match[i].getHitDeweyId() + ", ";
			}
			result += match[match.length - 1].getHitMatchable().getClass().getSimpleName() + "@";
			result += match[match.length - 1].getHitDeweyId() + ">]";
			return result;
		}

		// The nested form prints matchRoot's tree, one hit per line, indented by depth.
		String result = "[Pattern: " + pattern.getClass().getSimpleName() + "\n";
		result += "Match:\n";
		result += matchRoot.toString();
		result += "]\n";
		return result;
	}
}
