/*
 * Like the linear variant, but inner nodes are tried in random order and each is tried at most
 * once per call. The first node that has a parent and accepts a transformation is replaced in
 * place. A node that no transformation fits may instead get a random new implementation. The
 * result holds the given plan object whenever the plan has children.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

public class RandomTopDownTransformer extends TopDownTransformer {

	private ArrayList<Plan> innerNodes = new ArrayList<Plan>();

	/**
	 * Indexes into innerNodes already tried during the current call.
	 */
	private HashSet<Integer> usedNo;
	private Random random = new Random(System.currentTimeMillis());
	
	RandomTopDownTransformer() {
		usedNo = new HashSet<Integer>();
	}

	public List<Plan> getSuccessors(Plan plan, XTCxqueryContext context) {

		ArrayList<Plan> succ = new ArrayList<Plan>();

		innerNodes.clear();
		usedNo.clear();
		initialize(plan);
		
		if (innerNodes.size() == 0)
			return succ;

		// The loop runs until every inner node has been tried once. The do-while picks an index
		// not yet tried, and one always exists while this condition holds.
		while (innerNodes.size() != usedNo.size()) {
			
			int no = -1;
			do {
				no = random.nextInt(innerNodes.size());
			} while (usedNo.contains(no));
			
			if ( no == -1)
				break;
			
			Plan innerNode = innerNodes.get(no);
			usedNo.add(no);
			Plan parent = innerNode.getParent();
			Plan transformedPlan = super.applyTransformation(innerNode.clone(), context);
			
			if (parent != null && transformedPlan != null) {
				parent.replaceChild(innerNode, transformedPlan);
				succ.add(plan);
				return succ;
			}
			else if ( transformedPlan == null) {
				if ( super.changeImplementation(innerNode, context) ) {
					succ.add(plan);
					return succ;
				}
			}
		}

		// Reached when nothing changed, so the unchanged plan is returned.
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
