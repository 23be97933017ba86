/*
 * Turns an operator graph into query execution plans. The constructor reads the optimizer
 * configuration named in Config, the optional plan index bounds and the split flag, then creates
 * the search strategy. getBestPlan initializes and runs that strategy on the operator, takes the
 * first list of goal plans and optionally injects split operators into each one. It then clears
 * the strategy and optionally trims the list to an index range. The same strategy instance serves
 * every call, and checked failures from each step are rethrown as PlanEnumerationException.
 */
package xtc.server.xmlSvc2.optimizer;

import java.util.ArrayList;
import java.util.List;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.ConfigFactory;
import xtc.server.xmlSvc2.optimizer.configuration.ConfigInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfigurations;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanCreationException;
import xtc.server.xmlSvc2.optimizer.strategies.SearchSpaceExplorationException;
import xtc.server.xmlSvc2.optimizer.strategies.SearchStrategy;
import xtc.server.xmlSvc2.optimizer.strategies.SearchStrategyFactory;
import xtc.server.xmlSvc2.optimizer.strategies.SearchStrategyInstantiationException;
import xtc.server.xmlSvc2.optimizer.visitor.SplitInjectionVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * The PlanGenerator is an interface for generating query
 * execution plans out of a query graph.
 */
final class PlanGenerator
{
	private static final String QUERY_OPTIMIZER_CONFIG_FILE = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";
	private static final String INJECT_SPLIT = "xtc.server.xmlSvc.Optimizer.ExecutionEngine.injectSplit";

	private SearchStrategy searchStrategy;
	private OptimizerConfig config;
	/**
	 * -1 means unset; trimming in getBestPlan happens only when both bounds are set.
	 */
	private int firstPlanNo = -1;
	private int lastPlanNo = -1;

	/** Flags for debugging purposes **/
	private static final boolean DEBUG = false;
	private static boolean SPLIT = false;

	private StringBuffer costValues = new StringBuffer();

	PlanGenerator(XTCxqueryContext context) throws PlanEnumerationException {
		try {
			// read the optimizer configuration before creating the strategy
			String configFile = Config.getString(QUERY_OPTIMIZER_CONFIG_FILE);
			OptimizerConfigurations configs = ConfigFactory.newInstance(configFile);
			config = configs.getCurrentOptimizerConfiguration();

			// SPLIT is static, so each new PlanGenerator overwrites it and the most recently
			// constructed one decides splitting for all instances.
			SPLIT = Config.getBoolean(INJECT_SPLIT);


			String minPlanParameter = "firstPlanNo";
			String maxPlanParameter = "lastPlanNo";
			
			// parseInt throws an unchecked NumberFormatException for a non-numeric value, and it
			// is not caught here, so it escapes the constructor as is.
			if (config.parameterExists(minPlanParameter)) {
			firstPlanNo = Integer.parseInt(config.getParameterValue(minPlanParameter));
			}

			if (config.parameterExists(maxPlanParameter)) {
				lastPlanNo = Integer.parseInt(config.getParameterValue(maxPlanParameter));
			}

			String collectPlanCost = "collectCost";
		
			// create search strategy
			searchStrategy = SearchStrategyFactory.newInstance(config, context);
		} catch(SearchStrategyInstantiationException e) {
			throw new PlanEnumerationException(e);
		} catch (ConfigInitializationException e) {
			throw new PlanEnumerationException("Error while reading the configuration file", e);
		}
	}

	/**
	 * The strategy must be initialized with the operator before search; goal states are read only
	 * after a successful search.
	 */
	List<Plan> getBestPlan(QgmOperator operator, XTCxqueryContext context) throws PlanEnumerationException  {
		List<Plan> result = new ArrayList<Plan>();

		// initialize the search strategy
		try {
			searchStrategy.initialize(operator);
			searchStrategy.search();
		} catch (NodeInitializationException e) {
			throw new PlanEnumerationException("Could not intialize the search space", e);
		} catch (SearchSpaceExplorationException e) {
			throw new PlanEnumerationException("Error while exploring the search space", e);
		}

		// Only the first goal-state list is used; get(0) throws IndexOutOfBoundsException if the
		// strategy reports no goal lists.
		ArrayList<Plan> goals = searchStrategy.getGoalStates().get(0);
		for (int i=0; i<goals.size(); i++)
		{
			Plan plan = goals.get(i);
			// With SPLIT set, a fresh visitor walks each plan, and the plan is replaced by the
			// visitor's split-injected result before it is added.
			if (SPLIT)
			{
				SplitInjectionVisitor visitor = new SplitInjectionVisitor();
				try
				{
					visitor.visit(plan);
					plan = visitor.injectSplit();
				}
				catch (VisitorException ve)
				{
					throw new PlanEnumerationException(ve);
				}
				catch (PlanCreationException pce)
				{
					throw new PlanEnumerationException(pce);
				}
			}
			result.add(plan);
		}
		// Strategy state is cleared once the plans are held in result; the next call reinitializes
		// it with its own operator.
		searchStrategy.clear();
		// Bounds are inclusive indices into goals; e.g. firstPlanNo 2 and lastPlanNo 4 keep plans
		// 2, 3 and 4. These come from the split-injected results, and an index
		// past the end throws IndexOutOfBoundsException.
		if (firstPlanNo != -1 && lastPlanNo != -1)
		{
			ArrayList<Plan> interval = new ArrayList<Plan>();
			for (int i=firstPlanNo; i<=lastPlanNo; i++)
			{
				interval.add(result.get(i));
			}
			result = interval;
		}

		// return the plans
		return result;
	}
}
