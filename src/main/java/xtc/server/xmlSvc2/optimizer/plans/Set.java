/*
 * Plan node for set operations on sequences. Along with the inherited sorting specification,
 * projection specification and predicate, it keeps the tuple variables and the QgmSetOp.SetMode it
 * was built with; neither has a setter, so they stay fixed after construction.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

/**
 * Set Operator for supporting the set based operations within XPath
 *	(i.e. the first part of [$a,3] union $c ) . this is not to be mixed up with
 *			the QgmSetOperator
 *
 */
public class Set extends AbstractPlan {
	private ArrayList<QgmTupleVariable> tupleVariables;
	private QgmSetOp.SetMode setMode;

	/**
	 * The constructor is package-private, so only code in this package creates Set plans. The
	 * tuple variable list is stored as the same reference that was passed in.
	 */
	Set(int qgmID, QgmSortingSpecification sortingSpecification, QgmProjectionSpecification projectionSpecification, QgmExpression predicate, ArrayList<QgmTupleVariable> tupleVariables, QgmSetOp.SetMode setMode) throws PlanCreationException {
		super(qgmID, sortingSpecification, projectionSpecification, predicate);
		this.tupleVariables = tupleVariables;
		this.setMode = setMode;
	}
	
	public Plan clone(){
		try {
			// Cloning goes through AbstractPlan; a failure is swallowed and returns null.
			return super.clone(this);
		} catch (PlanCreationException e) {
			return null;
		}
	}
	
	/**
	 * This overload takes a Plan, not an Object, and returns false for every argument.
	 */
	public boolean equals(Plan abstractPlan) {
		return false;
	}

	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}

	public ArrayList<QgmTupleVariable> getTupleVariables() {
		// Returns the stored list itself, so changes made by a caller show up in this plan.
		return tupleVariables;
	}
	
	public QgmSetOp.SetMode getSetMode() {
		return setMode;
	}
}
