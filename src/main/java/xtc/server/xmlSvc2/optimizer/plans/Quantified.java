/*
 * Plan node for quantified expressions, built only inside this package from the sorting
 * specification, projection specification and predicate, all of which are kept by AbstractPlan.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Quantified operator for: [for|some|every|exists] ... satisfies predicate
 *
 */
public class Quantified extends AbstractPlan{
	
	/**
	 * 
	 * @param qgmID
	 * @param projectionSpecification
	 * @throws PlanCreationException 
	 */
	Quantified(int qgmID, QgmSortingSpecification sortingSpecification, QgmProjectionSpecification projectionSpecification, QgmExpression predicate) throws PlanCreationException {
		super(qgmID,sortingSpecification, projectionSpecification, predicate);
	}
	
	public Plan clone(){
		try {
			return super.clone(this);
		} catch (PlanCreationException e) {
			// A failed clone is swallowed silently and gives null.
			return null;
		}
	}
	
	/**
	 * This overloads equals with a Plan parameter rather than overriding Object.equals, and it
	 * reports no plan as equal, not even this one.
	 */
	public boolean equals(Plan abstractPlan) {
		return false;
	}

	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}
}
