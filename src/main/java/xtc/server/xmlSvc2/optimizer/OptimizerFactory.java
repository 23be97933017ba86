package xtc.server.xmlSvc2.optimizer;

import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Creates the query optimizer.
 */
public final class OptimizerFactory {

	/**
	 * Private so the class is used only through newOptimizer.
	 */
	private OptimizerFactory() {
	}

	/**
	 * Creates an optimizer that uses the optimizer the configuration file selects.
	 * 
	 * @param context
	 * 			The query context
	 * @return a new optimizer
	 * @throws OptimizerException if the configuration cannot be read or names no known optimizer
	 */
	public static Optimizer newOptimizer(XTCxqueryContext context) throws OptimizerException {
		// Returns a fresh instance on every call; nothing is cached or shared here.
		return new OptimizerImpl(context);
	}
}
