/*
 * Sort plan node that holds an int order spec. PlanFactoryHelper fills it from nesting projection
 * masks or from an output ordering.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;

/**
 * Sort operator
 * 
 */
public class Sort extends AbstractPlan {
	
	private int[] orderSpec;

	public Sort(int qgmID,int[] orderSpec) throws PlanCreationException {
		super(qgmID);
		this.orderSpec = orderSpec;
	}

	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}
	
	public Plan clone(){
		try {
			return super.clone(this);
		} catch (PlanCreationException e) {
			e.printStackTrace();
			return null;
		}
	}

	public int[] getOrderSpec() {
		// Returns the array itself, not a copy; writing to it changes this sort.
		return orderSpec;
	}

}
