package xtc.server.xmlSvc2.optimizer;

import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * The query optimizer: turns a query graph into executable plans.
 * 
 * @see OptimizerFactory
 */
public interface Optimizer {

	/**
	 * @param root
	 * 			the root of the query graph
	 * @param context
	 * 			the query context
	 * @return the plans found, the best one first
	 * @throws OptimizerException
	 */
	List<Plan> optimize(QgmOperator root, XTCxqueryContext context) throws OptimizerException;
}
