package xtc.server.xmlSvc2.optimizer;

/**
 * The search strategies an optimizer configuration can name.
 */
public enum OptimizerType {

	/** Enumerates all plans bottom-up */
	FULL_ENUMERATIVE,

	/** Enumerates plans bottom-up, keeping one randomly chosen alternative */
	RANDOM_ENUMERATIVE,

	/** Dynamic programming, keeping the cheapest alternative */
	SYSTEM_R,

	/** Randomized local search descending to local minima */
	ITERATIVE_IMPROVEMENT,

	/** Randomized search accepting uphill moves with falling probability */
	SIMULATED_ANNEALING,

	/** Iterative improvement followed by simulated annealing */
	TWO_PHASE_OPTIMIZATION;
}
