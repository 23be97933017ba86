/*
 * Enumerates plans depth-first from the open-state stack filled by the inherited initialize.
 * search pops one list of plans at a time. If its first plan is a goal, the list is copied onto
 * the goal stack. Otherwise the first plan is expanded into combinations, each combination is
 * transformed into successors marked as goals, and the result is pruned of structural-join plans
 * that are not wanted. The pruned list is pushed back as one state. The transformer is given the
 * goal stack when it is built, and the search ends when the open stack is empty.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.CombinationException;
import xtc.server.xmlSvc2.optimizer.transformer.Transformer;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerFactory;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;

/**
 * 
 * Implementation of an Enumerative Search.
 * 
 * Before starting the enumeration algorithm, call the {@link SearchStrategy#initialize(QgmOperator)}
 * function with a query graph as argument. After the initialization call the {@link SearchStrategy#search()}
 * function in order to start the exploration. If this method terminates, the result, i.e., an optimal
 * QGM graph, can be found by issuing a call to {@linkplain SearchStrategy#getGoalStates()}, which will return
 * a data structure which will contain the solution.
 * 
 * 
 */
class EnumerativeSearch extends AbstractBottomUpSearchStrategy {

	private Transformer transformer;
	
	protected OptimizerConfig config;
	
	protected boolean debug;
	
	EnumerativeSearch(OptimizerConfig config, XTCxqueryContext context) {
		super(context);
		this.config = config;
		this.debug = Boolean.parseBoolean(config.getParameterValue("debug"));
		// The goal stack is created by the superclass constructor, so it already exists when it is
		// handed to the transformer here.
		this.transformer = TransformerFactory.newInstance(config, getGoalStates());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void search() throws SearchSpaceExplorationException {
		// Depth-first search: each popped state is either recorded as a goal or replaced by one
		// pushed list holding all of its pruned successors, if any remain.
		while (!stop()) {

			// stop has just confirmed that the open stack is not empty, so pop cannot fail here.
			ArrayList<Plan> currentPlan = nextState();

			if (!isGoal(currentPlan)) {

				ArrayList<Plan> successors = action(currentPlan);
				
				// A null comes from action when expand threw or returned null, and the search
				// aborts then.
				if (successors == null) {
					throw new SearchSpaceExplorationException("An error occured while generating successors states for state.id=" + currentPlan.get(0).getId());
				} else {
					ArrayList<Plan> prunedSuccessors = prune(successors);
					// An empty pruned list is not pushed, which ends this branch of the search.
					if (!prunedSuccessors.isEmpty())
						getOpenStates().push(prunedSuccessors);
				}

			} else {

				// goal detection
				ArrayList<Plan> goal = new ArrayList<Plan>();
				// The goal is copied into a new list, so the goal stack does not hold the popped
				// list itself.
				goal.addAll(currentPlan);
				getGoalStates().add(goal);
			}
		}
		if(debug)
			System.out.println("Finished search");
	}

	/**
	 * Only the first plan of a state decides; the rest are not checked.
	 */
	private boolean isGoal(ArrayList<Plan> state) {
		return state.get(0).isGoal();
	}

	@Override
	public ArrayList<Plan> prune(ArrayList<Plan> successors) {
		ArrayList<Plan> prunedPlans = new ArrayList<Plan>();
		for (Plan p : successors) {
			PhysicalOperator operatorType = p.getImplementation()
					.getOperatorType();
			List<Plan> children = p.getChildren();
			// A NavTree join is kept only when neither input is a content or CAS index scan. An
			// element index scan on either input sets the flag even when the plan itself is
			// dropped.
			if (operatorType == PhysicalOperator.NavTree) {
				if (!(isIndexAccess(children.get(0),
						PhysicalOperator.ContentIndexScan)
						|| TranslatorHelp.isIndexAccess(children.get(1),
								PhysicalOperator.ContentIndexScan)
						|| isIndexAccess(children.get(0),
								PhysicalOperator.CasIndexScan)
						|| TranslatorHelp.isIndexAccess(children.get(1),
								PhysicalOperator.CasIndexScan))) {
					prunedPlans.add(p);
					}
					if (isIndexAccess(children.get(0),
								PhysicalOperator.ElementIndexScan)
								|| TranslatorHelp.isIndexAccess(children.get(1),
										PhysicalOperator.ElementIndexScan)) {
						((StructuralJoin) p).setElementIndexAvailable(true);		
					}
				
			} else if (operatorType == PhysicalOperator.StackTree) {
				int axis = ((StructuralJoin) p).getAxis();
				// On the attribute axis, a StackTree join survives only when an input is a content
				// or CAS index scan.
				if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
					if (isIndexAccess(children.get(0),
							PhysicalOperator.ContentIndexScan)
							|| TranslatorHelp.isIndexAccess(children.get(1),
									PhysicalOperator.ContentIndexScan)
							|| isIndexAccess(children.get(0),
									PhysicalOperator.CasIndexScan)
							|| TranslatorHelp.isIndexAccess(children.get(1),
									PhysicalOperator.CasIndexScan))
						prunedPlans.add(p);
				} else if (axis != XTCxqueryAxisStep.PRECEDING_SIBLING_STEP
						&& axis != XTCxqueryAxisStep.PRECEDING_STEP
						&& axis != XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP
						&& axis != XTCxqueryAxisStep.FOLLOWING_STEP
						&& axis != XTCxqueryAxisStep.SELF_STEP) {
					// plans on these axes are dropped: the stack tree join
					// does not run them
					prunedPlans.add(p);
				}
			} else {
				// Plans that are neither NavTree nor StackTree pass unchanged.
				prunedPlans.add(p);
			}
		}
		return prunedPlans;
	}
	
	private boolean isIndexAccess(Plan leftChild,
			PhysicalOperator operator) {

		// True only for an Access plan whose implementation has exactly the given operator type.
		if (leftChild instanceof Access) {
			Access access = (Access) leftChild;

			if (leftChild.getImplementation().getOperatorType() == operator) {
				return true;
			} else
				return false;
		} else
			return false;
	}

	@Override
	public ArrayList<Plan> action(ArrayList<Plan> currentPlan) {
		ArrayList<Plan> combs = null;
		// A CombinationException is printed and turned into a null return, which search then
		// reports as an exploration failure.
		try {
			combs = expand(currentPlan);
		} catch (CombinationException e) {
			e.printStackTrace();
		}
		if (combs == null)
			return null;
		return transform(combs);
	}

	@Override
	public ArrayList<Plan> nextState() {
		return getOpenStates().pop();
	}

	public boolean stop() {
		return getOpenStates().isEmpty();
	}
	
	@Override
	public ArrayList<Plan> transform(ArrayList<Plan> plans) {
		ArrayList<Plan> result = new ArrayList<Plan>();
		// The result holds each input plan followed by its successors. For example, two
		// combinations with three and zero successors give five plans. Only the successors are
		// marked as goals; the original clones are not.
		for (Plan originalPlan: plans) {
			result.add(originalPlan.clone());
			List<Plan> successors = transformer.getSuccessors(originalPlan, super.getContext());
			if (successors.size() > 0) {
				for (Plan p: successors) {
					p.setIsGoal(true);
					result.add(p.clone());
				}
			}
		}
		return result;
	}

	@Override
	public ArrayList<Plan> expand(ArrayList<Plan> plan) throws CombinationException {
		// Only the first plan of the state is expanded.
		Plan p = plan.get(0);
		return this.transformer.expand(p, super.getContext());
	}

	protected OptimizerConfig getConfig() {
		return this.config;
	}
	
}
