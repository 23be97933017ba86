/*
 * Checks parent-child links during a walk. The first node notified counts as the root and is
 * skipped. Each later node must have a parent whose child list contains it. Each break is printed,
 * not thrown.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;

public class TreeStructureConsistencyObserver implements MatchableObserver {

	/**
	 * Set by the first notification. Call reset before reusing the observer, or the next walk's
	 * root is checked like an inner node.
	 */
	private boolean rootMatched = false;
	
	public boolean notifyNodeFound(Matchable matchableOperator, LightID deweyId) {
		try {
			if(!rootMatched) {
				rootMatched = true;
			} else {
				Matchable parent = matchableOperator.getParent();
				if(parent == null)  {
					System.out.println("### ERROR: Syntax tree not consistent (inner node + " + matchableOperator.getClass().getSimpleName() + "@" + deweyId + " has no parent)");
				} else {
					ArrayList<Matchable> children = parent.getChildren();
					if(!children.contains(matchableOperator)) {
						System.out.println("### ERROR: Syntax tree not consistent (inner node + " + matchableOperator.getClass().getSimpleName() + "@" + deweyId + " is not contained in parent's child list)");
					}
				}
			}
		} catch(XQueryException ex) {
			// Failures from getParent or getChildren are printed and the walk continues.
			System.out.println("Caught exception during tree traversal: " + ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	public void reset() {
		rootMatched = false;
	}
}
