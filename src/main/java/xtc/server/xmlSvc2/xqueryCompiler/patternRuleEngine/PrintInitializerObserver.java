package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * 
 * Observer to call a methods that allows to prepare different printers according different information
 * provide by a previous (optimization pass)
 * special for split 
 *
 */
public class PrintInitializerObserver implements MatchableObserver {

	//TODO i have to finish this dirty HTJ cross reference thing
	public boolean notifyNodeFound(Matchable matchableOperator, LightID deweyId) {
		
		// Both checks run independently. A node matching both types gets initPrinting called once
		// per type.
		if(matchableOperator instanceof QgmSplitOp){
			QgmSplitOp op = (QgmSplitOp) matchableOperator;
			//init printing
			op.initPrinting();
		}

		if(matchableOperator instanceof QgmHtjSpecification){
			QgmHtjSpecification op = (QgmHtjSpecification) matchableOperator;
			//init printing
			op.initPrinting();
		}
		// Always returns false, so this observer never asks for a retraversal.
		return false;
	}
}
