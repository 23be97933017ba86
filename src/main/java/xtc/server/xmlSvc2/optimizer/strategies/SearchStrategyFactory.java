package xtc.server.xmlSvc2.optimizer.strategies;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.OptimizerType;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.configuration.UnsupportedOptimizerTypeException;

/**
 *  This factory instantiates the search strategies
 */
public final class SearchStrategyFactory {

    /**
     * No instances of this class are allowed. 
     *
     */
    private SearchStrategyFactory() {
	// do nothing here
    }


    /**
     * Returns a specific instance of a search strategy. 
     *
     * @return instance of a search strategy
     * @throws SearchStrategyInstantiationException if instantiation of the search strategy failed
     */
    public final static SearchStrategy newInstance(OptimizerConfig cfg, XTCxqueryContext context) throws SearchStrategyInstantiationException {
    	OptimizerType type = null;
    	try {
    		// An unsupported type is reported as an instantiation failure, with the original
    		// exception kept as cause.
    		type = cfg.getType();
    	} catch (UnsupportedOptimizerTypeException e) {
    		throw new SearchStrategyInstantiationException("Could not instantiate search strategy of unsupported type", e);
    	}
    	switch (type) {
    	case FULL_ENUMERATIVE:
    		return new EnumerativeSearch(cfg, context);
    	case RANDOM_ENUMERATIVE:
    		return new RandomEnumerativeSearch(cfg, context);
    	case SYSTEM_R:
    		return new SystemR(cfg,context);
    	case ITERATIVE_IMPROVEMENT:
    		return new IterativeImprovement(cfg,context);
    	case SIMULATED_ANNEALING:
    		return new SimulatedAnnealing(cfg,context);
    	case TWO_PHASE_OPTIMIZATION:
    		return new TwoPhaseOptimization(cfg,context);
    	// Reached for any OptimizerType constant without a case above, so a new type needs a
    	// branch here or it fails at runtime.
    	default:
    		throw new SearchStrategyInstantiationException("Could not instantiate search strategy " + type.name());
    	}
    }
}
