package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * A strategy that explores the space of plans for a query graph.
 * <p>
 * Call {@link #initialize(QgmOperator)} with the query graph, then {@link #search()}; the plans
 * found are then returned by {@link #getGoalStates()}. {@link #clear()} resets the strategy for
 * the next query.
 * 
 * @see SearchStrategyFactory
 */
public interface SearchStrategy {

	/**
	 * Builds the initial states of the search from the query graph.
	 */
	void initialize(QgmOperator qgmGraph) throws NodeInitializationException;

	/**
	 * Explores the search space.
	 */
	void search() throws SearchSpaceExplorationException;

	/**
	 * @return true when the search is finished
	 */
	boolean stop();

	/**
	 * @return the goal states found, each a list of plans
	 */
	Stack<ArrayList<Plan>> getGoalStates();

	/**
	 * Resets the states of the search.
	 */
	void clear();
}
