package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.XQueryException;

/**
 * Observer that gets notified by a tree walker for each node it encounters.
 */
public interface MatchableObserver {

	/**
	 * @param matchableOperator the found node
	 * @param deweyId location of the found Operator
	 * @return retraverse - true if further match iterations are necessary, otherwise false
	 * @throws XQueryException can throw this exception if necessary otherwise call methods from the Matchable that throw this XQueryException 
	 */
	public boolean notifyNodeFound(Matchable matchableOperator, LightID deweyId) throws XQueryException;

}
