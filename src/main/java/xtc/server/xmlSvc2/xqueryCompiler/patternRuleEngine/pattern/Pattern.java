/*
 * Contract for a pattern run in a mesh: it gets an id, priority and transformer, receives found
 * nodes through notifyNodeFound, and hands out its collected matches one at a time.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;

public interface Pattern {
	public void setTransformer(Transformer transformer);

	public void setPatternId(int id);

	/**
	 * Priority -1 means unset; PatternComparator puts such patterns last and smaller priorities
	 * first.
	 */
	public void setPriority(int priority);

	public int getPriority();

	public String[] listenesTo();

	public void notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException;

	public boolean hasMoreMatches();

	/**
	 * In AbstractPattern, taking the last match empties the list and resets the position, so check
	 * hasMoreMatches first.
	 */
	public Match getNextMatch();

	public int matchesSize();

	/**
	 * 
	 * @param match
	 * @return true if match is still valid, else return false
	 * @throws XQueryException
	 */
	public boolean matchDynamically(Match match) throws XQueryException;

	public void transform(Match match) throws XQueryException;

	public void clearPattern();

	public void notifyModification(PatternNodeHit hit) throws XQueryException;

	public void removeSubtreeAt(LightID deweyID) throws XQueryException;

	public boolean keepInMesh();
}
