/*
 * Routes nodes of a tree to registered patterns and gathers the matches those patterns report,
 * leaving their application to subclasses. registerPattern gives each pattern its index in
 * patternList as id and files it under every node type name it listens to. notifyNodeFound sends a
 * node to the patterns filed under its class's simple name. It then drains the matches of every
 * pattern id reported through notifyMatchFound into the sorted matches set. In immediate mode the
 * subclass applies the set at once and it is emptied; otherwise matches accumulate for
 * transformDeferred.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public abstract class AbstractTransformer implements Transformer {

	/**
	 * Maps a node type's simple class name to the patterns listening to it, each pattern at most
	 * once per name, in registration order.
	 */
	private HashMap<String, Queue<Pattern>> patternSwitchMap = new HashMap<String, Queue<Pattern>>();

	protected ArrayList<Pattern> patternList = new ArrayList<Pattern>();

	/**
	 * Ids reported since the last drain; null when none, and reset to null after every drain, so a
	 * pattern reporting twice is listed twice.
	 */
	protected ArrayList<Integer> matchedPatterns;

	/**
	 * Kept in Match's natural order; a match comparing equal to one already held is stored once.
	 */
	protected TreeSet<Match> matches = new TreeSet<Match>();

	protected boolean transformImmediately;

	protected ArrayList<String> matchedPatternsAsStrings =  new ArrayList<String>();

	protected boolean collectMatchedPatterns;

	public boolean isEmpty() {

		return patternList.isEmpty();
	}

	public AbstractTransformer(boolean collectMatchedPatterns) {
		this.collectMatchedPatterns = collectMatchedPatterns;
	}

	public AbstractTransformer(boolean collectMatchedPatterns, boolean transformImmediately) {
		this(collectMatchedPatterns);
		this.transformImmediately = transformImmediately;
	}

	public void registerPattern(Pattern pattern) {

		pattern.setTransformer(this);
		// The id equals the pattern's index in patternList, so patternList.get(id) finds it again;
		// the first pattern gets 0.
		pattern.setPatternId(this.patternList.size());
		patternList.add(pattern);
		// HashMap handling
		String[] listenesTo = pattern.listenesTo();
		for (int i = 0; i < listenesTo.length; i++) {

			Queue<Pattern> patternQueue = patternSwitchMap.get(listenesTo[i]);
			if (patternQueue == null) {
				patternQueue = new LinkedList<Pattern>();
			}
			if (!patternQueue.contains(pattern)) {
				patternQueue.add(pattern);
			}
			patternSwitchMap.put(listenesTo[i], patternQueue);
		}
	}

	/**
	 * Drops patterns, type routes and pending matches, so ids restart at 0; matchedPatterns and
	 * the collected strings are kept.
	 */
	public void clear() {

		this.patternList = new ArrayList<Pattern>();
		this.patternSwitchMap = new HashMap<String, Queue<Pattern>>();
		this.matches = new TreeSet<Match>();
	}

	public boolean notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException {

		// dispatch to all patterns that contain a matchable of the type of node
		Queue<Pattern> patternQueue = patternSwitchMap.get(matchable.getClass().getSimpleName());
		if (patternQueue != null) {

			for (Pattern pattern : patternQueue) {
				pattern.notifyNodeFound(matchable, deweyId);
			}
		}
		boolean requiresRetraveral = false;
		if (matchedPatterns != null && matchedPatterns.size() > 0) {
			// Asked once per dispatch that produced reports; with no report the method returns
			// false.
			requiresRetraveral = requiresRetraversal();
			for (Integer patternId : matchedPatterns) {
				Pattern pattern = patternList.get(patternId);
				while (pattern.hasMoreMatches()) {
					matches.add(pattern.getNextMatch());
				}
			}
			// is this transformer an immediate transformer, then transform everything immediately and reset the matches
			if (transformImmediately) {
				this.transformImmediately();
				// Emptied so the next dispatch does not apply these matches again.
				this.matches = new TreeSet<Match>();
			}
			// reset the matched pattern list
			matchedPatterns = null;
		}
		return requiresRetraveral;
	}

	public void notifyModification(PatternNodeHit hit) throws XQueryException {

		for (Pattern pattern : patternList) {
			// Every pattern, listening to this node type or not, is told to drop its state for the
			// subtree at the hit's Dewey id.
			pattern.removeSubtreeAt(hit.getHitDeweyId());
		}
	}

	public void notifyMatchFound(int patternId) {

		if (matchedPatterns == null) {
			matchedPatterns = new ArrayList<Integer>();
		}
		matchedPatterns.add(Integer.valueOf(patternId));
	}

	protected void transformImmediately() throws XQueryException {
		throw new XQueryException("AbstractTransformer [transformImmediately] this method has no effect.");
	}

	public void transformDeferred() throws XQueryException {
		throw new XQueryException("AbstractTransformer [transformDeferred] this method has no effect.");
	}

	public abstract boolean requiresRetraversal();

	public String getMatchedPatternsAsString() {

		String result = "";
		int i = 0;
		for (String pattern : matchedPatternsAsStrings) {
			i++;
			// Numbers entries from 1, e.g. two entries A and B give "1. A\n2. B\n".
			result += i + ". " + pattern + "\n";
		}
		return result;
	}

	public ArrayList<String> getMatchedPatternsAsStringArray() {
		return matchedPatternsAsStrings;
	}

	/**
	 * Pairs a tuple variable with its Dewey id and orders by the id alone.
	 */
	protected class SubtreeRoot implements Comparable<SubtreeRoot> {

		private QgmTupleVariable tupVar;

		private LightID id;

		public SubtreeRoot(QgmTupleVariable tupleVariable, LightID id) {
			this.tupVar = tupleVariable;
			this.id = id;
		}

		public LightID getId() {
			return id;
		}

		public QgmTupleVariable getTupleVariable() {
			return tupVar;
		}

		// natural order based on the deweyid
		public int compareTo(SubtreeRoot o) {
			return this.id.compareTo(o.getId());
		}

		public String toString() {
			return "";
		}
	}
}
