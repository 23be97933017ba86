package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.Random;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

final class RandomEnumerativeSearch extends EnumerativeSearch {

	private Random random;


	RandomEnumerativeSearch(OptimizerConfig cfg, XTCxqueryContext context) {
		super(cfg,context);
		random = new Random();
	}


	/**
	 * Keeps one plan chosen uniformly at random when there are several of those that survive the
	 * inherited pruning (as in SystemR). An empty or single-element list is returned unchanged.
	 */
	@Override
	public ArrayList<Plan> prune(ArrayList<Plan> plans) {
		plans = super.prune(plans);
		if (plans.size() > 1) {
			int randomNumber = random.nextInt(plans.size());
			Plan randomPlan  = plans.get(randomNumber);
			ArrayList<Plan> listAfterPruning = new ArrayList<Plan>();
			listAfterPruning.add(randomPlan);
			return listAfterPruning;
		}
		return plans;
	}

}
