package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.Comparator;

/**
 * Sorts ascending by priority with unset (-1) last, so priorities 3, -1, 1 order as 1, 3, -1.
 */
public class PatternComparator implements Comparator<Pattern> {

	public int compare(Pattern p1, Pattern p2) {
		// priority -1 means no priority was set!
		int prio1 = p1.getPriority();
		int prio2 = p2.getPriority();

		// -1 = no priority, defaulting to equality
		if ((prio1 == -1) && (prio2 == -1)) {
			return 0;
		}

		// -1.priority are last in order
		if (prio1 == -1) {
			return 1;
		} else if (prio2 == -1) {
			return -1;
		}

		// the smaller the priority the earlier the pattern is
		// in the list!!
		if (prio1 < prio2) {
			return -1;
		} else if (prio1 > prio2) {
			return 1;
		}
		return 0;
	}
}
