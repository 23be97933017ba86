/*
 * Plan node for a merge that keeps a list of tuple variables and a merge specification next to the
 * id, sorting, projection and predicate handled by AbstractPlan; visitors reach it through accept.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class Merge extends AbstractPlan {
	private ArrayList<QgmTupleVariable>mColList;
	private QgmMergeSpecification mMergeSpec;

	/**
	 * Package-private, so only code in this package can build a Merge.
	 */
	Merge(int qgmID, QgmSortingSpecification sortingSpec, QgmProjectionSpecification projSpec, QgmExpression predicate, ArrayList<QgmTupleVariable>tv, QgmMergeSpecification mergeSpec)
	throws PlanCreationException {
		super(qgmID, sortingSpec, projSpec, predicate);
		mColList = tv;
		mMergeSpec = mergeSpec;
	}
	
	public Plan clone() {
		try {
			return super.clone(this);
		} catch (PlanCreationException e) {
			// A failed copy is reported as null instead of thrown, so callers must check the
			// result.
			return null;
		}

	}
	
	// Merge plans are never considered equal to another plan.
	public boolean equals(Plan otherPlan) {
		return false;
	}	
	
	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}
	
	public QgmMergeSpecification getMergeSpecification() {
		return mMergeSpec;
	}
	
	public ArrayList<QgmTupleVariable> getTupleVariables(){
		// Returns the same list the constructor received, so changes made through it show up in
		// this plan.
		return mColList;
	}
}
