/*
 * Builds one whole plan tree from a query graph and lets subclasses improve it by moving to
 * neighbouring plans. initialize hands the input of the dummy root's tuple variable to
 * intializeHelp, which walks the graph top-down. For each operand it creates a plan, links it
 * under its parent, and recurses into it. Along the way it records the collection of the first
 * access operator it meets, counts structural joins, and gives each access plan its cheapest
 * implementation. Subclasses read and replace currentPlan, draw neighbours through getNeighbour,
 * and decide when to stop through localStop. getGoalStates returns a clone of currentPlan, so it
 * needs initialize to have run first.
 */
package xtc.server.xmlSvc2.optimizer.strategies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.NodeInitializationException;
import xtc.server.xmlSvc2.optimizer.configuration.OptimizerConfig;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.estimator.EstimationVisitor;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanCreationException;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactoryHelper;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.Transformer;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerFactory;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

abstract class AbstractTopDownSearchStrategy implements SearchStrategy {

	private Plan currentPlan;
	
	private XTCxqueryContext context;
	
	private Collection<?> collection;
	
	private int joinCount = 0;
	
	private HashMap<Integer, Plan> splitSubtrees;
	
	private OptimizerConfig config;
	
	protected boolean debug;
	
	/**
	 * Only creates the map of split subtrees; the public constructor chains here first, so the map
	 * exists before any initialization.
	 */
	private AbstractTopDownSearchStrategy() {
		splitSubtrees = new HashMap<Integer, Plan>();
	}
	
	AbstractTopDownSearchStrategy(OptimizerConfig config, XTCxqueryContext context) {
		this();
		this.context = context;
		this.config = config;
		// Boolean.parseBoolean gives false for a missing parameter and for any text other than
		// "true" in any letter case.
		this.debug = Boolean.parseBoolean(config.getParameterValue("debug"));
	}
	
	protected Plan getCurrentPlan() {
		return currentPlan;
	}
	
	protected void setCurrentPlan(Plan currentPlan) {
		this.currentPlan = currentPlan;
	}
	
	/**
	 * Only a QgmDummyExpression root is handled; any other root leaves currentPlan as it was.
	 */
	public void initialize(QgmOperator op) throws NodeInitializationException {
		if (op instanceof QgmDummyExpression) {
			QgmDummyExpression expr = (QgmDummyExpression) op;
			QgmOperator formula = expr.getTupleVariable().getInput();
			new Stack<Plan>();
	        try {
				currentPlan = intializeHelp(formula, null);
			} catch (PlanCreationException e) {
				throw new NodeInitializationException("Could not create initial query graph for top-down search", e);
			} catch (XQueryException e) {
				throw new NodeInitializationException("Could not create initial query graph for top-down search", e);
			}
		}		
	}
	
	/**
	 * Called with a null parent only for the top operator, whose plan becomes the root. Each
	 * recursive call passes the plan just built, or the sort below it, as the parent. The method
	 * returns the parent it filled in.
	 */
	private Plan intializeHelp(QgmOperator qgm, Plan parent) throws NodeInitializationException, PlanCreationException, XQueryException {
		Plan child = null;
		if(parent == null)
			parent = PlanFactory.createPlan(qgm, context);
		
		for (QgmTupleVariable operand: qgm.getTupleVariables()) {
			// for the moment each child has a simple sort operator on top, if
			// it is needed.
			QgmOperator operator = operand.getInput();
			int qgmID = operator.getId();
			if (operator instanceof QgmAccessOp && this.collection == null) {
				this.collection = ((QgmAccessOp) operator).getCollection();
			}
  			// The first time a split's QGM id is met, a full plan is built and stored under that
  			// id. Every later meeting of the same id gets a reference plan instead of a second
  			// copy.
  			if (operator instanceof QgmSplitOp) {
				if (splitSubtrees.containsKey(qgmID)) {
                    child = PlanFactory.createReference(operator, context);
				} else {
					child = PlanFactory.createPlan(operator, context);
					splitSubtrees.put(qgmID, child);
				}
				child.setParent(parent);
				parent.addChild(child);
			} else {
			    child = PlanFactory.createPlan(operator,
						context);
				Sort sort = PlanFactoryHelper.injectSort(operator);

				// the project, ddo and sort that the bottom-up strategies put above the operator
				Plan top = parent;
				// The prolog plans form a chain. With prolog [P1, P2], the tree reads parent, P1,
				// P2, child, so the operator's plan ends up below all of them.
				ArrayList<Plan> prolog = PlanFactoryHelper.injectProjectDdoSort(operator);
				for (int i = 0; prolog != null && i < prolog.size(); i++) {
					prolog.get(i).setParent(top);
					top.addChild(prolog.get(i));
					top = prolog.get(i);
				}
				child.setParent(top);
				top.addChild(child);
				// The sort goes below the operator's plan, and child is reassigned to it, so the
				// recursion at the end attaches the operator's inputs beneath the sort.
				if(sort != null) {
					child.addChild(sort);
					sort.setParent(child);
					child = sort;
				}
			}
		
  			// joinCount counts every structural join plan created here; clear does not reset it.
  			if (child instanceof Access) {
  				findCheapestAccessMethod(child);
  			} else if (child instanceof StructuralJoin){
  			    this.joinCount++;
  			}
  			// The plan's QGM operator is walked with the plan, or its sort, as the parent of that
  			// operator's inputs.
  			intializeHelp(operator, child);
		}
		// StackTree joins that TranslatorHelp.stackTreeRuns rejects start as NavTree.
		if (parent instanceof StructuralJoin && parent.getChildren().size() == 2
				&& parent.getImplementation().getOperatorType() == PhysicalOperator.StackTree
				&& !TranslatorHelp.stackTreeRuns((StructuralJoin) parent)) {
			// This check runs only after both inputs have been attached, because it needs two
			// children. If several NavTree alternatives exist, the last one in the list wins. If
			// none exists, the StackTree implementation stays.
			try {
				for (Implementation impl : ImplementationManagerFactory.newInstance().getAlternatives(parent, context)) {
					if (impl.getOperatorType() == PhysicalOperator.NavTree)
						parent.setImplementation(impl);
				}
			} catch (MissingImplementationException e) {
				throw new NodeInitializationException("Could not find implementation for structural join", e);
			}
		}
		return parent;
	}
	
	/**
	 * Each alternative is set on the plan in turn and costed by the estimation visitor. The -1 in
	 * minCost marks that no cost has been seen yet. Only a strictly lower cost replaces the best,
	 * so ties keep the earlier one: costs 5, 3, 3 select the second. With no alternatives,
	 * bestImpl stays null and null is set.
	 */
	private void findCheapestAccessMethod(Plan child) throws NodeInitializationException {
		EstimationVisitor visitor = getEstimationVisitor();
		
		Implementation bestImpl = null;
		double minCost = -1;
		try {
			List<Implementation> impls = ImplementationManagerFactory
					.newInstance().getAlternatives(child, context);

			for (Implementation impl : impls) {
				child.setImplementation(impl);
				visitor.visit(child);
				double cost = visitor.getCost().getTotalCost();

				if (minCost == -1) {
				    minCost = cost;
				    bestImpl = impl;
				} else {
					if (cost < minCost) {
						bestImpl = impl;
						minCost = cost;
					}
				}
			}
			child.setImplementation(bestImpl);

		} catch (MissingImplementationException e) {
			throw new NodeInitializationException("Could not find implementation for access operator", e); 
		} catch (VisitorException e) {
			throw new NodeInitializationException("Error while estimating the costs of an access operator",e); 
		} catch (CostCalculationException e) {
			throw new NodeInitializationException("Error while calculating the costs of an access operator",e); 
		}
	}
	
	/**
	 * Only the current plan is dropped. The split map, the join count and the collection survive
	 * for the next initialize.
	 */
	public void clear() {
		this.currentPlan = null;
	}

	/**
	 * Returns a new visitor on every call, using whatever collection is known at that moment; null
	 * while no collection is known (a query without a document has no costs).
	 */
	public EstimationVisitor getEstimationVisitor() {
		return (collection == null) ? null : new EstimationVisitor(context, collection);
	}

	/**
	 * Wraps a clone of the current plan in a one-element list inside a fresh stack, matching the
	 * shape that bottom-up strategies return.
	 */
	public Stack<ArrayList<Plan>> getGoalStates() {
		ArrayList<Plan> goalState = new ArrayList<Plan>();
		goalState.add(this.currentPlan.clone());
		Stack<ArrayList<Plan>> stack = new Stack<ArrayList<Plan>>();
		stack.add(goalState);
		return stack;
	}

	public abstract boolean localStop();
	
	/**
	 * Each call builds a new transformer with no goal stack and takes only the first successor it
	 * offers, so the transformer must return at least one successor.
	 */
	protected Plan getNeighbour(Plan plan) {
		Transformer transformer = TransformerFactory.newInstance(config, null);
		List<Plan> neighbour = transformer.getSuccessors(plan, context);
		return neighbour.get(0);
	}
	
	protected int getNoJoins() {
		return joinCount;
	}
	
	protected Collection<?> getCollection() {
		return this.collection;
	}
	
	protected void setCollection(Collection<?> collection) {
		this.collection = collection;
	}
	
	/**
	 * Lets subclasses overwrite the count gathered during initialization.
	 */
	protected void setNoJoins(int joinCount) {
	    this.joinCount = joinCount;
	}
	
	protected OptimizerConfig getConfig() {
		return this.config;
	}
}
