/*
 * Improves the initial top-down plan by random-restart hill climbing. Each global round takes a
 * neighbour of the current plan as its starting point, then keeps moving to strictly cheaper
 * neighbours until the local failure count passes its limit. The cheapest plan across all rounds
 * is stored as the current plan, where getGoalStates picks it up. The round limits come from the
 * configuration, and costs come from the estimation visitor obtained during initialize.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * Java class implementing the IterativeImprovement search strategy.
 * 
 * Before starting the search call the {@linkplain #initialize(QgmOperator)} function
 * with a QGM an argument. 
 * 
 * Compute a solution by calling {@linkplain #search()} on a successfully initialized
 * strategy. The best plan found can be retrieved calling {@linkplain #getGoalStates()}.
 * 
 * 
 */
final class IterativeImprovement extends AbstractTopDownSearchStrategy {
	
	private int NO_GLOBAL_OPTIMIZATION;
	
	private int NO_LOCAL_OPTIMIZATION;
	
	private int globalOptimizationCount;
	
	private int localOptimizationCount;
	
	private double minCost;
	
	private Plan bestPlan;
	
	private EstimationVisitor estimator;
	
	IterativeImprovement(OptimizerConfig config, XTCxqueryContext context) {
		super(config, context);
		// parseInt throws NumberFormatException if either parameter is missing or is not a whole
		// number.
		NO_GLOBAL_OPTIMIZATION = Integer.parseInt(config.getParameterValue("iiNoGlobalOptimizations"));
		NO_LOCAL_OPTIMIZATION = Integer.parseInt(config.getParameterValue("iiNoLocalOptimizations"));
		// -1 marks that no round has finished yet.
		this.minCost = -1;
		globalOptimizationCount = 0;
		localOptimizationCount = 0;
	}
	
	@Override
	public void initialize(QgmOperator op) throws NodeInitializationException {
		// The counters are reset, but minCost and bestPlan keep their values from a previous
		// search.
		this.globalOptimizationCount = 0;
		this.localOptimizationCount = 0;
		super.initialize(op);
		// Fetched after super.initialize, because the collection only becomes known during that
		// walk; the result is null for a query without a document.
		estimator = super.getEstimationVisitor();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void search() throws SearchSpaceExplorationException {
		try {
			// Without a document there are no costs to compare: the initial plan stays
			bestPlan = super.getCurrentPlan();
			// The rounds run while the count is at most NO_GLOBAL_OPTIMIZATION, so a limit of 2
			// gives three rounds, numbered 0, 1 and 2.
			while(getCollection() != null && !stop()) {
				if (super.debug)
					System.out.println("Global optimization  " + globalOptimizationCount);
				// The current plan is not replaced until after the loop, so every round starts
				// from a neighbour of the initial plan.
				Plan localPlan = getNeighbour(super.getCurrentPlan());
				estimator.visit(localPlan);
				double localMinCost = estimator.getCost().getTotalCost();
				localOptimizationCount = 0;
				while(!localStop()) {
					if (super.debug) 
						System.out.println("Local optimization  " + localOptimizationCount);
					Plan neighbour = super.getNeighbour(localPlan);
					estimator.visit(neighbour);
					double neighbourCost = estimator.getCost().getTotalCost();
					if (neighbourCost < localMinCost) {
						localPlan = neighbour;
						localMinCost = neighbourCost;
					} else {
						// Only failed moves are counted, and the count is not reset on success. A
						// limit of 1 therefore ends the climb after the second failure.
						localOptimizationCount++;
					}
				}
				if (minCost == -1) {
					bestPlan = localPlan;
					minCost = localMinCost;
				} else {
					// A tie with the best cost keeps the earlier round's plan.
					if (localMinCost < minCost) {
						minCost = localMinCost;
						bestPlan = localPlan;
					}
				}
				globalOptimizationCount++;
			}
			if (super.debug)
				System.out.println("Best plan costs: " + minCost);
			// Stores the winner, or the initial plan when no round ran, for getGoalStates.
			super.setCurrentPlan(bestPlan);
		} catch (VisitorException e) {
			throw new SearchSpaceExplorationException("Error while exploring the search space", e);
		} catch (CostCalculationException e) {
			throw new SearchSpaceExplorationException("Error during cost estimation", e);
		}
	}
	
	public boolean stop() {
		if (globalOptimizationCount > NO_GLOBAL_OPTIMIZATION)
			return true;
		return false;
	}
	
	public boolean localStop() {
		if (localOptimizationCount > NO_LOCAL_OPTIMIZATION)
			return true;
		return false;
	}

	protected double getMinCost() {
		return this.minCost;
	}
	
	protected Plan getBestPlan() {
		return this.bestPlan;
	}
	
}
