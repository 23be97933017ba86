package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This is a plan operator that corresponds to the QgmReference operator.
 *
 */
public class Reference extends AbstractPlan {
	
	/** QgmExpression that the expression in the where clause of the reference refers to */
	private QgmExpression containingExpression;
	/** Tuple variable that is used in the containing expression */
	private QgmTupleVariable containingTupleVariable;
	/** Number of attribute from the housing operator used to populate attribute of the tuple variable */
	private int projectionMask;
	/** The qgmID of the operator that houses the containing tuple variable */
	private int housingOperatorQgmID;
	

	/**
	 * Create a reference operator.
	 * @param qgmID qgm id
	 * @param sortingSpecification sorting/ordering specification
	 * @param projectionSpecification projection specification
	 * @param predicate of where clause
	 * @param containingExpression QgmExpression that the expression in the where clause of the reference refers to
	 * @param containingTupleVariable Tuple variable that is used in the containing expression
	 * @param projectionMask index that is used within the plan operator that houses the containing tuple variable
	 * @param housingOperatorQgmID qgm id of the plan operator that houses the containing tuple variable
	 * @throws PlanCreationException if an error occurs
	 */
	Reference(int qgmID, QgmSortingSpecification sortingSpecification, QgmProjectionSpecification projectionSpecification, QgmExpression predicate,
			QgmExpression containingExpression, QgmTupleVariable containingTupleVariable, int projectionMask, int housingOperatorQgmID) throws PlanCreationException {
		// The base fields are set first. The four reference fields are stored as given, with no
		// null checks.
		super(qgmID, sortingSpecification, projectionSpecification, predicate);
		this.containingExpression = containingExpression;
		this.containingTupleVariable = containingTupleVariable;
		// This is an attribute index in the housing operator, as the constructor documents.
		this.projectionMask = projectionMask;
		this.housingOperatorQgmID = housingOperatorQgmID;
	}
	
	/**
	 * Returns null if the base clone fails, without any trace.
	 */
	@Override
	public Plan clone() {
		try {
			return super.clone(this);
		} catch (PlanCreationException e) {
			return null;
		}
	}

	@Override
	public void accept(PlanVisitor v) throws VisitorException {
		// Double dispatch: the visitor's overload for Reference is chosen here.
		v.visit(this);		
	}

	/**
	 * @return the containingExpression
	 */
	public QgmExpression getContainingExpression() {
		return containingExpression;
	}

	/**
	 * @return the containingTupleVariable
	 */
	public QgmTupleVariable getContainingTupleVariable() {
		return containingTupleVariable;
	}

	/**
	 * @return the projectionMask
	 */
	public int getProjectionMask() {
		return projectionMask;
	}

	/**
	 * @return the housingOperatorQgmID
	 */
	public int getHousingOperatorQgmID() {
		return housingOperatorQgmID;
	}

}
