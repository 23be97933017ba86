/*
 * Two-phase optimization: iterative improvement runs first, and simulated annealing then continues
 * from its result. search copies ii's best plan, cost, collection and join count into sa and calls
 * sa.initialize(null), so sa skips the base setup and keeps the seeded cost. It then runs sa and
 * adopts sa's resulting plan. stop and localStop return true unconditionally, since both phases
 * run inside search.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

final class TwoPhaseOptimization extends AbstractTopDownSearchStrategy {

    private IterativeImprovement ii;
    private SimulatedAnnealing sa;
    
    TwoPhaseOptimization(OptimizerConfig cfg, XTCxqueryContext context) {
	super(cfg,context);
	this.ii = new IterativeImprovement(cfg,context);
	// Both phases share cfg and context. sa's constructor parses the annealing parameters, so bad
	// values fail here.
	this.sa = new SimulatedAnnealing(cfg,context);
    }

    @Override
    public void initialize(QgmOperator collection) throws NodeInitializationException {
	// Only the first phase is initialized here. sa receives its state inside search.
	ii.initialize(collection);
    }

    @Override
    public boolean localStop() {
	return true;
    }
    
    @Override
    public void search() throws SearchSpaceExplorationException {
	if (debug) {
	    System.out.println("1st phase: Optimization using Iterative Improvement");
	}
	ii.search();
	Plan initMinPlan = ii.getBestPlan();
	double initMinCost = ii.getMinCost();
	if (debug) {
	    System.out.println("Starting Simulated Annealing...");
	}
	sa.setBestPlan(initMinPlan);
	sa.setCurrentPlan(initMinPlan);
	// Seeding minCost before initialize(null) means sa does not recost the plan, and its starting
	// temperature scales with this cost.
	sa.setMinCost(initMinCost);
	sa.setCollection(ii.getCollection());
	sa.setNoJoins(ii.getNoJoins());
	try {
	    sa.initialize(null);
	} catch (NodeInitializationException e) {
	    throw new SearchSpaceExplorationException("Error while initializing the Simulated Annealing algorithm", e);
	}
	sa.search();
	// sa.search leaves its best accepted plan as its current plan, which becomes this strategy's
	// result.
	setCurrentPlan(sa.getCurrentPlan());
	if (debug) {
	    System.out.println("Initial plan costs " + initMinCost + ", best plan costs: " + sa.getMinCost());
	}
    }

    @Override
    public boolean stop() {
	return true;
    }

}
