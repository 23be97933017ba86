/*
 * Builds physical plan alternatives bottom-up and also offers transformation-based successors.
 * expand turns a leaf into one goal clone per implementation alternative. For an inner node, it
 * pops the goal lists of already expanded children from the shared stack given to the constructor
 * and hands them to createGoal. createGoal clones the parent once per implementation and child
 * combination. Each child's goal list must therefore be pushed before its parent is expanded.
 * getSuccessors is independent of the stack and only runs the registered transformations.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.Transformation;

final class BottomUpTransformer implements Transformer {
		
	/**
	 * Each entry holds the goal plans of one expanded subtree, with the most recently expanded one
	 * on top. expand pops as many entries as the parent has inputs, or clears the stack when only
	 * one entry is left.
	 */
	private Stack<ArrayList<Plan>> goalStates;
	/**
	 * Transformations consulted by getSuccessors, in registration order.
	 */
	private ArrayList<Transformation> observers;
	
	BottomUpTransformer(Stack<ArrayList<Plan>> goalStates) {
		this.goalStates = goalStates;
		this.observers = new ArrayList<Transformation>();
	}

	/**
	 * Every registered transformation gets the same input plan, and null results are dropped. The
	 * list therefore holds at most one plan per observer and is empty when none applies.
	 */
	public List<Plan> getSuccessors(Plan plan, XTCxqueryContext context) {
		ArrayList<Plan> successors = new ArrayList<Plan>();
		
		for (Transformation transformation : observers) {
			
			Plan transformedPlan = transformation.apply(plan, context);
			
			if (transformedPlan != null)
				successors.add(transformedPlan);
		}
		return successors;
	}
	
	/**
	 * Returns null when either argument is null, when currentPlan does not hold exactly one plan,
	 * or when the implementation lookup throws. Empty combinations yield a single clone of the
	 * parent that keeps its implementation and is not marked as goal.
	 */
	ArrayList<Plan> createGoal(ArrayList<Plan> currentPlan, Collection<ArrayList<Plan>> combinations, XTCxqueryContext context) {
		
		try {
			if (currentPlan == null || combinations == null)
				return null;
			if (currentPlan.size() != 1)
				return null;
			if (combinations.size() == 0) {
				ArrayList<Plan> list = new ArrayList<Plan>();
				list.add(currentPlan.get(0).clone());
				return list;
			}
			ArrayList<Plan> result = new ArrayList<Plan>();
			Plan parent = currentPlan.get(0);
	
	
			// Single-input parents take one child per clone, so each plan in combinations becomes
			// its own alternative (a Select made by Select(int) has no tuple variables and counts as
			// single-input). Shapes not matched below fall through to null.
			if ((parent instanceof Select && (((Select)parent).getTupleVariables() == null
					|| ((Select)parent).getTupleVariables().size() == 1)) ||
				parent instanceof GroupBy || parent instanceof Reference || 
					parent instanceof Unnest || parent instanceof Quantified ||
						parent instanceof Split || parent instanceof Sort || parent instanceof Project || parent instanceof DistinctDocOrder) {
				
				// Several single-plan lists, the shape expand builds for a one-input parent. For
				// example, 2 implementations and 3 lists give 2 × 3 = 6 clones, each with one
				// child.
				if (combinations.size() > 1 && combinations.iterator().next().size() == 1) {
					
					for (Implementation alternative : ImplementationManagerFactory.newInstance().getAlternatives(parent, context)) {
						
						for (ArrayList<Plan> planList : combinations) {
						
							for (Plan combination : planList) {
							
								Plan parentClone = parent.clone();
								parentClone.setIsGoal(true);
								parentClone.setImplementation(alternative);
								parentClone.addChild(combination);
								result.add(parentClone);
							}
						}	
					}
					return result;
					
				}
				else if (combinations.size() == 1 && combinations.iterator().next().size() > 1) {
					
					for (Implementation alternative : ImplementationManagerFactory.newInstance().getAlternatives(parent, context)) {
										
						for (Plan combination : combinations.iterator().next()) {
	
							Plan parentClone = parent.clone();
							parentClone.setIsGoal(true);
							parentClone.setImplementation(alternative);
							parentClone.addChild(combination);
							result.add(parentClone);
						}
					}
						
					return result;
				}
				else if (combinations.size() == 1 && combinations.iterator().next().size() == 1) {
					
					for (Implementation alternative : ImplementationManagerFactory.newInstance().getAlternatives(parent, context)) {
						
						Plan parentClone = parent.clone();
						parentClone.setIsGoal(true);
						parentClone.setImplementation(alternative);
						parentClone.addChild(combinations.iterator().next().get(0));
						result.add(parentClone);
						
					}
					return result;
				}
				
			}
			else {
			
				// Multi-input parent: each combination supplies all children at once, in list
				// order. The result size is combinations × implementations.
				for (ArrayList<Plan> combination : combinations) {
					
					for (Implementation alternative : ImplementationManagerFactory.newInstance().getAlternatives(parent, context)) {
	
						Plan parentClone = parent.clone();
						parentClone.setIsGoal(true);
						parentClone.setImplementation(alternative);
						parentClone.addChildren(combination);
						result.add(parentClone);
					}
				}
				return result;
			}
		} catch (MissingImplementationException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The plan passed in is never modified. Only clones are returned, each with an implementation
	 * set and marked as goal.
	 */
	public ArrayList<Plan> expand(Plan plan, XTCxqueryContext context) throws CombinationException {	
				
		ArrayList<Plan> currentState = new ArrayList<Plan>();
		currentState.add(plan);
		
		// Leaves and childless plans need no child goals, so nothing is popped from the stack
		// here.
		if ( plan instanceof Access || plan instanceof SplitRef || plan instanceof Reference ||
				plan instanceof IndexAccess || plan.hasNoChildren()) {


			ArrayList<Plan> temp = new ArrayList<Plan>(); 
			try {
				// If the lookup throws, the empty list is returned.
				for (Implementation alternative : ImplementationManagerFactory.newInstance().getAlternatives(plan, context)) {		
					Plan clone = plan.clone();
					clone.setImplementation(alternative);
					clone.setIsGoal(true);
					temp.add(clone);
				}
							
			} catch (MissingImplementationException e) {
				e.printStackTrace();
			}
			return temp;
		}
		else
		{					
			
			ArrayList<ArrayList<Plan>> combinations = new ArrayList<ArrayList<Plan>>(); 
			
			if (getGoalStates().size() > 1) {
				
				// The arity comes from the operator type of the plan's current implementation, so
				// the plan must already have one. A value of -1 marks a variable arity, which is
				// then read from the tuple variable count.
				int noCombinations = plan.getImplementation().getOperatorType().noChildren; 
				if ( noCombinations == -1) {
					if ( plan instanceof Select)
						noCombinations = ((Select)plan).getTupleVariables().size();
					else if ( plan instanceof Merge)
						noCombinations =((Merge)plan).getTupleVariables().size();
					else if ( plan instanceof TwigJoin)
						noCombinations = ((TwigJoin)plan).getTupleVariables().size();
					else if ( plan instanceof Set)
						noCombinations = ((Set)plan).getTupleVariables().size();
					else
						throw new CombinationException("Cannot create combination");
				}
				// Each popped plan is wrapped in its own list, so createGoal takes its
				// several-single-plan-lists branch.
				if (noCombinations == 1) {
					ArrayList<Plan> plans = getGoalStates().pop();
					for (Plan p : plans) {
						ArrayList<Plan> list = new ArrayList<Plan>();
						list.add(p);
						combinations.add(list);
					}
				}
				else {
					// When fewer lists are stacked than needed, getGoalStates gives null, combine
					// returns null and createGoal returns null. Each combination starts with a
					// plan from the most recently pushed list. With stack [A, B, C] and 3 inputs,
					// a combination is [c, b, a].
					combinations = TransformationUtil.combine(getGoalStates(noCombinations),noCombinations);
				}
				return createGoal(currentState, combinations, context);
			}
			else if (getGoalStates().size() == 1) {
				// The stack itself, holding one list, serves as the combinations. It is cleared
				// afterwards, so the next expand starts from an empty stack.
				ArrayList<Plan> plans = createGoal(currentState, getGoalStates(), context);
				getGoalStates().clear();
				return plans;
			}
			else
				return null;
		} 
	}

	private Stack<ArrayList<Plan>> getGoalStates() {
		return goalStates;
	}
	
	/**
	 * Pops no lists and inserts each at index 0, so the returned stack keeps the original
	 * bottom-to-top order. It returns null without popping anything when fewer than no lists are
	 * stacked.
	 */
	private Stack<ArrayList<Plan>> getGoalStates(int no) {
		Stack<ArrayList<Plan>> plans = new Stack<ArrayList<Plan>>();
		
		if ( no > goalStates.size())
			return null;
		
		for( int i = 0; i < no; i++) {
			plans.add(0, goalStates.pop()); 
		}
		return plans;
	}
	
	public void register(Transformation transformation) {
		observers.add(transformation);
	}
	
	public void unregister(Transformation transformation) {
		observers.remove(transformation);
	}
}
