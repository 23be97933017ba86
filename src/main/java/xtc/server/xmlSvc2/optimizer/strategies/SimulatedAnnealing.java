/*
 * Simulated annealing over query plans. initialize costs the starting plan and sets the
 * temperature in proportion to that cost. search then runs rounds until stop holds. Each round
 * tries a fixed number of neighbour plans, accepts cheaper ones always and dearer ones when
 * exp(-difference/temperature) reaches a threshold, and then cools the temperature by a constant
 * factor. minCost, bestPlan, the temperature and both counters persist across these calls, and
 * TwoPhaseOptimization seeds bestPlan, minCost, collection and join count through setters before
 * calling initialize(null).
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

final class SimulatedAnnealing extends AbstractTopDownSearchStrategy {

    /**
     * These tuning values are parsed from configuration parameters in the constructor, so a
     * non-numeric value makes construction fail with an exception.
     */
    private int NO_LOCAL_OPTIMIZATION;
    private double TEMPERATURE_REDUCTION;
    private double TEMPERATURE_INITIALIZATION_FACTOR;
    private double EQUILIBRIUM_FACTOR;
    private int FROZEN_COUNT;
    private double FROZEN_TEMPERATURE;
    private double PROBABILITY_THRESHOLD;
    /**
     * The value -1 means not yet costed: initialize computes the cost only while it is -1, so a
     * value stored earlier through setMinCost is kept.
     */
    private double minCost;
    private Plan bestPlan;
    private double temperature;
    private XTCxqueryContext context;
    private EstimationVisitor estimator;
    private int localOptimizationCount;
    private int costUnchangedCount;

    SimulatedAnnealing(OptimizerConfig cfg, XTCxqueryContext context) {
	super(cfg,context);
	this.context = context;
	NO_LOCAL_OPTIMIZATION = Integer.parseInt(cfg.getParameterValue("saNoLocalOptimizations"));
	TEMPERATURE_REDUCTION = Double.parseDouble(cfg.getParameterValue("saTemperatureReduction"));
	TEMPERATURE_INITIALIZATION_FACTOR = Double.parseDouble(cfg.getParameterValue("saTemperatureInitializationFactor"));
	EQUILIBRIUM_FACTOR = Double.parseDouble(cfg.getParameterValue("saEquilibriumFactor"));
	FROZEN_COUNT = Integer.parseInt(cfg.getParameterValue("saFrozenCount"));
	FROZEN_TEMPERATURE = Double.parseDouble(cfg.getParameterValue("saFrozenTemperature"));
	PROBABILITY_THRESHOLD = Double.parseDouble(cfg.getParameterValue("saProbabilityThreshold"));
	minCost = -1;
    }


    @Override
    public void initialize(QgmOperator collection) throws NodeInitializationException {
	try {
	    // null when the state was already set up by another strategy
	    if (collection != null) {
		super.initialize(collection);
	    }
	    Plan currentPlan = getCurrentPlan();
	    this.estimator = getEstimationVisitor();
	    // Without a document there are no costs: the initial plan stays (the temperature is frozen)
	    if (minCost == -1) {
		if (getCollection() != null) {
		    estimator.visit(currentPlan);
		    minCost = estimator.getCost().getTotalCost();
		}
		bestPlan = currentPlan;
	    }
	    // For example, factor 2 with cost 500 gives 1000. If minCost is still -1, the temperature
	    // becomes negative.
	    temperature = TEMPERATURE_INITIALIZATION_FACTOR * minCost;
	    // Both counters restart here, so a repeated initialize begins a fresh run.
	    localOptimizationCount = 0;
	    costUnchangedCount = 0;
	} catch (VisitorException e) {
	    throw new NodeInitializationException("Error while estimating the costs of the initial QEP", e);
	} catch (CostCalculationException e) {
	    throw new NodeInitializationException("Error while calculating the costs of the initial QEP", e);
	}
    }

    @Override
    public boolean localStop() {
	// True only once the temperature has dropped below 1.0 and the current round has taken more
	// than NO_LOCAL_OPTIMIZATION steps.
	if (temperature < 1.0 && localOptimizationCount > NO_LOCAL_OPTIMIZATION)
		return true;
	return false;
    }
    
    @Override
    public void search() throws SearchSpaceExplorationException {
	try {
	    while(!stop()) {
		if (debug) {
		    System.out.println("Global optimization temperature=" + temperature + " unchangedCount=" + costUnchangedCount);
		}
		// Reset for each round, so that equilibrium counts only this round's steps.
		localOptimizationCount = 0;
		while(!equilibrium()) {
		    if (debug) {
			System.out.println("Local optimization..." + localOptimizationCount);
		    }
		    // The neighbour is derived from getCurrentPlan, which this loop does not change.
		    // Accepted plans are held in bestPlan instead.
		    Plan neighbour = getNeighbour(getCurrentPlan());
		    estimator.visit(neighbour);
		    double neighbourCost = estimator.getCost().getTotalCost();
		    // minCost holds the cost of the last accepted plan, so an accepted uphill move raises
		    // the baseline for later comparisons.
		    double difference = neighbourCost - minCost; 
		    if ( difference <= 0) {
			bestPlan = neighbour;
			minCost = neighbourCost;
			costUnchangedCount = 0;
		    } else {
			// Example: difference 50 at temperature 100 gives exp(-0.5) ≈ 0.61, which is accepted
			// with threshold 0.5. At temperature 20 it gives exp(-2.5) ≈ 0.08, which is rejected,
			// so uphill moves grow rarer as the temperature cools.
			double exponent = difference / temperature;
			double probability = Math.exp(-exponent);
			if (probability >= PROBABILITY_THRESHOLD) {
			    bestPlan = neighbour;
			    minCost = neighbourCost;
			    costUnchangedCount = 0;
			} else {
			    // Only rejections count here. Any acceptance resets the count to zero.
			    costUnchangedCount++;
			}
		    }
		    localOptimizationCount++;
		}
		temperature = reduce(temperature);
	    }
	    // The accepted plan is published as the strategy's result.
	    setCurrentPlan(bestPlan);
	} catch (VisitorException e) {
	    throw new SearchSpaceExplorationException("Error during cost estimation", e);
	} catch (CostCalculationException e) {
	    throw new SearchSpaceExplorationException("Error during cost calculation", e);
	}
    }


    private boolean equilibrium() {
	// The inner loop runs until the step count reaches the factor times the number of joins. For
	// example, factor 2 with 3 joins gives 6 steps. With zero joins no neighbour is tried.
	if (localOptimizationCount >= EQUILIBRIUM_FACTOR * super.getNoJoins()) {
	    return true;
	}
	return false;
    }


    /**
     * Geometric cooling: for example, 1000 with factor 0.9 gives 900 and then 810.
     */
    private double reduce(double temperature) {
	return temperature * TEMPERATURE_REDUCTION;
    }


    @Override
    public boolean stop() {
	// Checked only between rounds, and the unchanged count must equal FROZEN_COUNT exactly.
	if (temperature < this.FROZEN_TEMPERATURE || costUnchangedCount == this.FROZEN_COUNT) {
	    return true;
	}
	return false;
    }

    /* also used by TwoPhaseOptimization*/
    protected void setMinCost(double minCost) {
	// Setting a value other than -1 before initialize(null) makes initialize skip recosting, and
	// it then derives the temperature from this cost.
	this.minCost = minCost;
    }
    protected void setBestPlan(Plan bestPlan) {
	this.bestPlan = bestPlan;
    }
    protected double getMinCost() {
	return this.minCost;
    }


}
