/*
 * Dynamic-programming pruning step. After the inherited pruning, an empty list is returned as is,
 * and with nonDocumentAccess the first plan alone is kept. Otherwise each plan is costed as IO
 * cost plus CPU cost times WEIGHT, and the cheapest survives in a one-element list. Path joins
 * with selectivity of at least 1, and NavTree structural joins with selectivity of at most 1, may
 * not replace an earlier choice. A plan whose estimation throws is printed and skipped.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.estimator.CostVector;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.PathJoin;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;

/**
 * SystemR is a dynamic programming algorithm, i.e. enumeration with pruning. It's made for relational query optimization. 
 * Here it is derived from enumerative search with pruning.
 *
 */
final class SystemR extends EnumerativeSearch {
	
	/**
	 * Static, so it is shared by all instances. It is read from Config when a SystemR is
	 * constructed while the value is still 0.0, so a configured 0.0 is re-read on every
	 * construction.
	 */
	private static double WEIGHT = 0.0;
	private final static String S_WEIGHT_CPU="xtc.server.xmlSvc.Optimizer.costmodel.weightCPU";
	
	
	SystemR(OptimizerConfig cfg, XTCxqueryContext context) {
		super(cfg,context);
		if (WEIGHT ==0.0)
			WEIGHT = Config.getDouble(S_WEIGHT_CPU);
	}

	
	@Override
	public ArrayList<Plan> prune(ArrayList<Plan> plans) {
		if (debug) {
			System.out.println("Pruning...... " + (plans.size() - 1) + " candidates");
			System.out.println("===================================================");
		}
		ArrayList<Plan> listAfterPruning = new ArrayList<Plan>();
		plans = super.prune(plans);
		// Nothing to choose from, so the empty list is returned.
		if (plans.size() == 0) {
			return plans;
		}
		// Inherited flag: no costs are estimated in this case, and the first surviving plan is
		// kept.
		if (nonDocumentAccess) {
			ArrayList<Plan> list = new ArrayList<Plan>();
			list.add(plans.get(0));
			return list;
		}
		double cheapestPlanCost = 0;
		Plan cheapestPlan = null;
		for (Plan currentPlan : plans) {
			EstimationVisitor visitor = getEstimationVisitor();
			try {
				visitor.visit(currentPlan);
				CostVector planCost = visitor.getCost();
				// Example: IO 100, CPU 40 and weight 0.5 give 100 + 20 = 120.
				double totalCost = planCost.getIoCost() + planCost.getCpuCost()
						* WEIGHT;
				
				// The first plan that costs without error is taken unconditionally, so the
				// selectivity filters below apply only to replacements.
				if (cheapestPlan == null) {
					cheapestPlan = currentPlan;
					cheapestPlanCost = totalCost;	
				} else if (totalCost < cheapestPlanCost
						|| Double.isInfinite(cheapestPlanCost)
						|| Double.isNaN(cheapestPlanCost)) {
					// skip path joins with selectivity >= 1
					if ((currentPlan instanceof PathJoin)
							&& (((PathJoin) currentPlan).getSelectivity() >= 1)) {
						// The skipped plan leaves the earlier choice in place.
						continue;
					}
					// skip NavTree structural joins with selectivity <= 1
					if (currentPlan instanceof StructuralJoin
							&& currentPlan.getImplementation().getOperatorType() == PhysicalOperator.NavTree
							&& (planCost.getSelectivity() <= 1)) {
						continue;
					}

					cheapestPlan = currentPlan;
					cheapestPlanCost = totalCost;
				}
			} catch (VisitorException e) {
				// The failing plan is not considered. If every plan fails, cheapestPlan stays null
				// and the returned list holds null.
				e.printStackTrace();
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}
		}
		if (debug) {
			System.out.println("Choose ["
					+ cheapestPlan.getImplementation().getOperatorType()
					+ "] with minimal cost of " + cheapestPlanCost);
		}
		listAfterPruning.add(cheapestPlan);
		if (debug) {
			System.out
					.println("===================================================\n");
		}
		return listAfterPruning;
	}


	// checks whether a twig contains just descendant(-or-self) links
	private boolean onlyContainsDescAxis(TwigJoin twig) {
		// Returns false at the first node whose axis is neither descendant nor descendant-or-self,
		// and true for a twig without nodes.
		boolean onlyContainsDesc = true;
		Iterator iterator = twig.getTwigNodes().iterator();
		while (iterator.hasNext()) {
			AbstractTwigOptNode node = (AbstractTwigOptNode) iterator.next();
			if (node.getAxis() != XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP && node.getAxis() != XTCxqueryAxisStep.DESCENDANT_STEP)
				return false;
		}
		return onlyContainsDesc;
	}
	
}
