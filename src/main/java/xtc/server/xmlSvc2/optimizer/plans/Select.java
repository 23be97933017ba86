package xtc.server.xmlSvc2.optimizer.plans;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This operator reflects the WHERE clause in XQuery.
 * The select operator exactly represents a selection operator, but this
 * decision might not hold during the rewrite phase, i.e. this operator
 * can be altered if necessary and beneficial.
 * 
 * @memo there are no equivalence rules for the select operators, if
 * no join order optimization is performed
 * 
 * The select operator allows predicates only.
 * 
 */
public class Select extends AbstractPlan {

	private ArrayList<QgmTupleVariable> tupleVariables;
	/**
	 * Defaults to true. The Select(int) constructor never sets tupleVariables, so it stays null
	 * there.
	 */
	private boolean forIndependent = true;
	
	Select(int qgmID, QgmSortingSpecification sortingSpecification, QgmProjectionSpecification projectionSpecification, QgmExpression predicate,ArrayList<QgmTupleVariable> tupleVariables) throws PlanCreationException {
		super(qgmID,sortingSpecification, projectionSpecification, predicate);
		this.tupleVariables = tupleVariables;
	}
	
	/**
	 * @param qgmID
	 * @throws PlanCreationException 
	 */
	public Select(int qgmID) throws PlanCreationException {
		super(qgmID);
	}

	public Plan clone(){
		try {
			Select clone =(Select) super.clone(this);
			// forIndependent is copied after the base clone; tupleVariables is not set here.
			clone.setForIndependent(forIndependent);
			return clone;			
		} catch (PlanCreationException e) {
			return null;
		}
	}
	
	/**
	 * Always false and an overload of equals, not an override.
	 */
	public boolean equals(Plan abstractPlan) {
		return false;
	}

	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}

	public ArrayList<QgmTupleVariable> getTupleVariables() {
		return tupleVariables;
	}

	public boolean isTranslated() {
		return isTranslated;
	}

	public void setOutputExpressions(ArrayList<QgmExpression> output) {
		// This writes into the projection specification held by this plan.
		projectionSpecification.setOutputExpressions(output);		
	}

	public boolean getForIndependent() {
		return forIndependent;
	}

	public void setForIndependent(boolean forIndependent) {
		this.forIndependent = forIndependent;			
	}

	public void setTupleVariables(ArrayList<QgmTupleVariable> newTupVars) {
		tupleVariables = newTupVars;
	}

	public ArrayList<QgmExpression> getOutputExpressions() {
		return projectionSpecification.getOutputExpressions();
	}	
}
