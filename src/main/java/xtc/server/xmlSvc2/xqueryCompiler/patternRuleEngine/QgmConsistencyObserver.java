/*
 * Prints one line per node-access QgmAccessOp: an error when it has no collection, otherwise the
 * collection it refers to. Other nodes are ignored.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class QgmConsistencyObserver implements MatchableObserver {

	public boolean notifyNodeFound(Matchable matchableOperator, LightID deweyId) {
		if(matchableOperator instanceof QgmAccessOp) {
			QgmAccessOp accessOp = (QgmAccessOp)matchableOperator; 
			if(accessOp.isNodeAccess() && accessOp.getCollection() == null) {
				System.out.println("QgmConsistencyObserver [notifyNodeFound] ### error: no referenced documents for following access operator found: " + accessOp.toXmlString(""));
			} else if(accessOp.isNodeAccess()) {
				System.out.println("QgmConsistencyObserver [notifyNodeFound] referenced documents for access " + accessOp.toXmlString("") + ": " + accessOp.getCollection());
			}
			
		}
		// Returning false keeps TreeWalker.notifyNode calling the observers registered after this
		// one.
		return false;
	}
}
