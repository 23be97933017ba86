/*
 * Produces one successor per call by mutating the given plan in place. Inner nodes are visited in
 * pre-order, and the first node that has a parent and accepts a transformation is replaced under
 * that parent. When no such node exists, the root's implementation may be changed instead.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

public class LinearTopDownTransformer extends TopDownTransformer {

	/**
	 * Reused across calls and cleared at the start of each getSuccessors.
	 */
	private ArrayList<Plan> innerNodes;
	
	LinearTopDownTransformer() {
		innerNodes = new ArrayList<Plan>();
	}

	public List<Plan> getSuccessors(Plan plan, XTCxqueryContext context) {

		ArrayList<Plan> succ = new ArrayList<Plan>();

		innerNodes.clear();
		initialize(plan);
		
		// A plan without children yields an empty list.
		if (innerNodes.size() == 0)
			return succ;

		for (int i = 0; i < innerNodes.size(); i++) {
			Plan innerNode = innerNodes.get(i);
			Plan parent = innerNode.getParent();
			Plan transformedPlan = super.applyTransformation(innerNode.clone(), context);
			// The root has no parent, so a transformation of the root itself is never applied
			// here.
			if (parent != null && transformedPlan != null) {
				parent.replaceChild(innerNode, transformedPlan);
				succ.add(plan);
				return succ;
			}
		}

		super.changeImplementation(plan, context);

		succ.add(plan);

		return succ;
	}

	private void initialize(Plan plan) {
		if (plan.getChildren().size() > 0)
			innerNodes.add(plan);
		for (Plan child : plan.getChildren()) {
			initialize(child);
		}
	}
}
