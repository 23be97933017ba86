/*
 * Index-based axis access operators keep their index definition here. close is final, so each such
 * operator releases its state and scanner the same way, and reports to the index's access
 * statistics how many tuples next returned.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public abstract class PalAbstractAxisIndexAccessOperator extends PalAbstractAxisAccessOperator {

	protected SingleIdxDefinition indexDef;

	public PalAbstractAxisIndexAccessOperator(XTCxqueryContext context, 
                                            QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}

	public PalAbstractAxisIndexAccessOperator
			(XTCxqueryContext context, NodeTest nodeTest, PalTupleGenerator contextTupleVarIter) {
		super(context, nodeTest, contextTupleVarIter);
	}

	/**
	 * Repeats the parent's close steps rather than calling it, so the statistics update can fall
	 * between closing the scanner and printing debug tuples.
	 */
	public final void close(){

		currentNode = null;
		contextItem = null;
		if(scanner != null)
			scanner.close();
		//the statistics may be missing, so the idx def only updates them if there is an AIStats
		if(indexDef != null && indexDef.hasAIStats()){
			indexDef.getAIStats().updateRead(inputCount);
		}

		if(debug) { printReturnedTuples(); }

	}

}
