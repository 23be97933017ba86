/*
 * Gathers every QgmTupleVariableRef node a walk reports into a set, which getVariableRefs returns
 * directly. init swaps in a new empty set, so a set returned earlier keeps its content.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.HashSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class TupVarRefObserver implements MatchableObserver {

	/**
	 * Being a set, it keeps a reference reported twice only once.
	 */
	private HashSet<QgmTupleVariableRef> observerTupVarRefs = new HashSet<QgmTupleVariableRef>();
	
	public TupVarRefObserver() {
	}
	
	public void init() {
		observerTupVarRefs = new HashSet<QgmTupleVariableRef>();
	}
	
	public HashSet<QgmTupleVariableRef> getVariableRefs() {
		return observerTupVarRefs;
	}
		
	public boolean notifyNodeFound(Matchable matchableOperator, LightID deweyId) throws XQueryException {
		if(matchableOperator instanceof QgmTupleVariableRef) { 
			observerTupVarRefs.add((QgmTupleVariableRef)matchableOperator);
		}
		return false;
	}
}
