package xtc.server.xmlSvc2.optimizer;

import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * The optimizers implementation
 */
class OptimizerImpl implements Optimizer {

	/** Used to generate the optimal plan **/
	private PlanGenerator planGenerator;

	/**
	 * Constructor<br>
	 * Creates a new instance of this optimizer
	 * 
	 * @param context
	 * 			The query context
	 * @throws OptimizerException
	 * 
	 */
	OptimizerImpl(XTCxqueryContext context) throws OptimizerException {
		// The generator reads the configuration and builds the search strategy here, so
		// configuration failures already surface at construction.
		try{
			this.planGenerator = new PlanGenerator(context);
		} catch (PlanEnumerationException e) {
			throw new OptimizerException(e);
		}
	}

	@Override
	public List<Plan> optimize(QgmOperator root, XTCxqueryContext context) throws OptimizerException {
		try {
			// Enumeration failures are rewrapped so that callers only handle OptimizerException.
			return planGenerator.getBestPlan(root, context);
		} catch (PlanEnumerationException e) {
			throw new OptimizerException("Error during query optimization", e);
		}

	}

}
