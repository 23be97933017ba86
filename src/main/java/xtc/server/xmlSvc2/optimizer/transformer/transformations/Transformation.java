package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * A rewrite rule of the optimizer, registered with a transformer.
 */
public interface Transformation {

	/**
	 * Applies this rule to the given plan.
	 * 
	 * @param plan the root of the (sub)plan to rewrite
	 * @param context the query context
	 * @return the rewritten plan, or null if the rule does not apply
	 */
	Plan apply(Plan plan, XTCxqueryContext context);
}
