package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.Transformation;

/**
 * Creates the successors of a plan in the search space by applying the registered
 * transformations.
 * 
 * @see TransformerFactory
 */
public interface Transformer {

	/**
	 * @return the plans that the registered transformations make of the given plan
	 */
	List<Plan> getSuccessors(Plan plan, XTCxqueryContext context);

	/**
	 * Combines the given plan with the goal plans of its inputs.
	 * 
	 * @return the plans built, or null if none could be built
	 */
	ArrayList<Plan> expand(Plan plan, XTCxqueryContext context) throws CombinationException;

	/**
	 * TransformerFactory calls this once for each transformation object it creates, so one class
	 * can be registered twice when configured rules overlap.
	 */
	void register(Transformation transformation);

	void unregister(Transformation transformation);
}
