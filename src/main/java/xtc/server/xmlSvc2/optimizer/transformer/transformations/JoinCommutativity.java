package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;

/**
 * Structural join commutativity
 * just change left and right children
 */
public final class JoinCommutativity implements Transformation {

	/** {@inheritDoc} */
	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {

		if(plan == null) {
			return null;
		}
		
		//plan must be a join with two children
		if(plan instanceof StructuralJoin && plan.getChildren().size() == 2) {
			StructuralJoin parent = (StructuralJoin)plan;
			
			//attribute and wildcard steps are not swapped
			if(parent.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP || parent.getAxis() == XTCxqueryAxisStep.WILDCARD_STEP) {
				return null;
			}
			
			//a navigating join is not swapped: it navigates from its second input to the access
			//of its first one, and swapped it would navigate along the inverse axis (parent,
			//ancestor), which the navigational operator does not answer
			if(parent.getImplementation() != null
					&& parent.getImplementation().getOperatorType() == PhysicalOperator.NavTree) {
				return null;
			}
			
			//clone the join
			StructuralJoin newParent = (StructuralJoin)parent.clone();
			
			//set new children w/o losing parent pointer
			ArrayList<Plan> newChildren = new ArrayList<Plan>();
			newChildren.add(newParent.getChildren().get(1));
			newChildren.add(newParent.getChildren().get(0));
			newParent.setChildren(newChildren);
			
			//update axis to its inverse
			int newAxis = newParent.getAxis();
			// Each axis maps to its reverse and back, so swapping twice restores the
			// axis. Any other axis is kept.
			switch(parent.getAxis()) {
				case XTCxqueryAxisStep.CHILD_STEP: newAxis = XTCxqueryAxisStep.PARENT_STEP;
				break;
				case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP: newAxis = XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP;
				break;
				case XTCxqueryAxisStep.DESCENDANT_STEP: newAxis = XTCxqueryAxisStep.ANCESTOR_STEP;
				break;
				case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP: newAxis = XTCxqueryAxisStep.PRECEDING_SIBLING_STEP;
				break;
				case XTCxqueryAxisStep.FOLLOWING_STEP: newAxis = XTCxqueryAxisStep.PRECEDING_STEP;
				break;
				case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP: newAxis = XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP;
				break;
				case XTCxqueryAxisStep.PARENT_STEP: newAxis = XTCxqueryAxisStep.CHILD_STEP;
				break;
				case XTCxqueryAxisStep.PRECEDING_STEP: newAxis = XTCxqueryAxisStep.FOLLOWING_STEP;
				break;
				case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP: newAxis = XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP;
				break;
				case XTCxqueryAxisStep.ANCESTOR_STEP: newAxis = XTCxqueryAxisStep.DESCENDANT_STEP;
				break;
				default:
				break;
			}
			newParent.setAxis(newAxis);
			
			//update tuple variables
			ArrayList<QgmTupleVariable> vars = newParent.getTupleVariables();
			ArrayList<QgmTupleVariable> newVars = new ArrayList<QgmTupleVariable>();
			newVars.add(vars.get(1));
			newVars.add(vars.get(0));
			newParent.setTupleVariables(newVars);
			// the inputs change places, and with them what the join returns of each
			newParent.setReturns(StructuralJoin.InputType.A, parent.getReturns(StructuralJoin.InputType.B));
			newParent.setReturns(StructuralJoin.InputType.B, parent.getReturns(StructuralJoin.InputType.A));
			
			//update predicate: its operands follow the input order
			try {
				((QgmAxisPredicate)newParent.getPredicate().getExpression()).exchangeAxis();
				newParent.getPredicate().reorganizeTupVarRefs();
			} catch (XQueryException e) {
				return null;
			}
			
			// the output expressions are kept: the translation puts the swapped inputs back in the
			// order in which they read them
			
			//return new plan
			return newParent;
		}

		return null;
	}
}
