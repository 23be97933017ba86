package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.log4j.Logger;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Base for patterns. Matches are collected as nodes arrive and handed out one at a time through
 * hasMoreMatches/getNextMatch.
 */
public abstract class AbstractPattern implements Pattern {
	protected static final Logger log = Logger.getLogger(Pattern.class);

	protected ArrayList<Match> matches = null;

	// patternID set by pattern mesh
	private int id;

	// patternRoot/head init by individual pattern implementations
	protected PatternNode patternRoot = null;
	// transformer set after adding pattern to mesh
	protected Transformer transformer = null;

	// complete list of all PatternNodes of this pattern
	protected PatternNode[] patternNodes = null;

	/**
	 * Index of the next match getNextMatch returns; it goes back to 0 whenever the match list is
	 * replaced.
	 */
	private int iteratorPos = 0;

	protected QgmTranslationContext translationContext = null;

	protected int priority;

	public AbstractPattern() {
		matches = new ArrayList<Match>();
		// -1 means no priority was set; PatternComparator sorts such patterns last.
		priority = -1;
	}

	public AbstractPattern(QgmTranslationContext context) {
		this();
		translationContext = context;
		priority = -1;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void setTransformer(Transformer transformer) {
		this.transformer = transformer;

	}

	public void setPatternId(int id) {
		this.id = id;
	}

	public boolean keepInMesh() {
		return false;
	}

	public void notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException {
		// Requires patternRoot and transformer to be set. Once the structure is complete, the node
		// state is cleared so the next match starts from scratch.
		patternRoot.notifyNodeFound(matchable, deweyId);

		// check the mesh oracle - was something found we are looking for:
		if (patternRoot.matchesStructure()) {
			// get all the matchable/deweyid combinations that matched the
			// patternroot (pattern)
			ArrayList<MatchNode> foundMatches = patternRoot.calculateNestedMatches();
			// clean pattern
			patternRoot.clearPatternNode();

			// add found matchnodes to internal matchlist
			for (MatchNode hit : foundMatches) {
				matches.add(new Match(this, hit));
				// The transformer is notified once per match, so three nested hits mean three
				// calls with this id.
				transformer.notifyMatchFound(id);
			}
		}
	}

	public boolean hasMoreMatches() {
		if ((matches != null) && (iteratorPos < matches.size())) {
			return true;
		}
		return false;
	}

	public int matchesSize() {
		if (matches == null) {
			return 0;
		} else {
			return matches.size();
		}
	}

	public Match getNextMatch() {
		// Call only while hasMoreMatches is true; otherwise the list lookup throws. With 2
		// matches, the second call returns index 1 and leaves the position at 2 == size, so the
		// list is replaced and the position reset.
		iteratorPos++;
		Match match = matches.get(iteratorPos - 1);
		if (!hasMoreMatches()) {
			iteratorPos = 0;
			matches = new ArrayList<Match>();
		}
		return match;
	}

	public String[] listenesTo() {
		return patternRoot.listenesTo();
	}

	/**
	 * @return the pattern nodes currently used in the pattern.
	 */
	protected PatternNode[] exposePatternNodes() {
		return patternRoot.exposePatternNodes();
	}

	public void clearPattern() {
		patternRoot.clearPatternNode();
		// Pending matches are dropped along with the node state.
		matches = new ArrayList<Match>();
		iteratorPos = 0;
	}

	public boolean matchDynamically(Match match) throws XQueryException {
		return true;
	}

	public void notifyModification(PatternNodeHit hit) throws XQueryException {

		// iterative way to set traverse on all relevant nodes
		Stack<Matchable> stack = new Stack<Matchable>();
		stack.push(hit.getHitMatchable());
		Matchable m;
		while (!stack.isEmpty()) {
			m = stack.pop();
			m.setRetraverse(false);
			for (Matchable child : m.getChildren()) {
				stack.push(child);
			}
		}
		transformer.notifyModification(hit);
	}

	public void removeSubtreeAt(LightID deweyID) throws XQueryException {
		// Relies on patternNodes being filled by the subclass.
		for (PatternNode node : patternNodes) {
			node.removeDescendantOrSelfOf(deweyID);
		}
	}

	public abstract void transform(Match match) throws XQueryException;

}
