/*
 * Plan node for split operations, built only inside this package. It stores a QgmSplitOp.SplitMode
 * alongside the inherited sorting specification, projection specification and predicate, and the
 * mode has no setter.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * Split operator for translating the apply operator
 * 
 */
public class Split extends AbstractPlan {
	private QgmSplitOp.SplitMode splitMode;

	/**
	 * 
	 * @param qgmID
	 * @param projectionSpecification
	 * @throws PlanCreationException 
	 */
	Split(int qgmID, QgmSortingSpecification sortingSpecification, QgmProjectionSpecification projectionSpecification, QgmExpression predicate, QgmSplitOp.SplitMode splitMode) throws PlanCreationException {
		super(qgmID,sortingSpecification, projectionSpecification, predicate);
		// The split mode is kept as given.
		this.splitMode = splitMode;
	}
	
	public Plan clone(){
		try {
			// Cloning goes through AbstractPlan; a PlanCreationException is swallowed and null is
			// returned.
			return super.clone(this);
		} catch (PlanCreationException e) {
			return null;
		}
	}
	
	/**
	 * Overloads equals for Plan arguments and always returns false, so it never treats two splits
	 * as equal.
	 */
	public boolean equals(Plan abstractPlan) {
		return false;
	}

	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}

	public QgmSplitOp.SplitMode getSplitMode() {
		return splitMode;
	}
}
