package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Rewrites A join (B join C) into (A join B) join C and returns the new root, which is the old
 * lower join. A null result means the rewrite was declined.
 */
public final class JoinAssociativityTopDown implements Transformation {

	private static final boolean DEBUG = true;
	
	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {

		if(plan == null) {
			return null;
		}
		
		if(plan instanceof StructuralJoin && plan.getChildren().size() == 2) {
			//joins mapped to navigation are left as they are
			if(((StructuralJoin)plan).isMapToNavigation()) {
				return null;
			}
			
			//get top join
			StructuralJoin root = (StructuralJoin)plan.clone();
			
			//the attribute and self axes are not rewritten
			if(root.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP || root.getAxis() == XTCxqueryAxisStep.SELF_STEP) {
				return null;
			}
			
			//get children
			Plan rightTopChild = root.getChildren().get(1);
			
			// Only a right child that is itself a join can be rotated up.
			if(rightTopChild instanceof StructuralJoin) {
				StructuralJoin top = (StructuralJoin)root.clone();
				Plan topLeft = top.getChildren().get(0);
				StructuralJoin bottom = (StructuralJoin)top.getChildren().get(1);
				
				//disallow with respect to wildcards
				if(TranslatorHelp.checkForWildcard(top) || TranslatorHelp.checkForWildcard(bottom)) {
					return null;
				}

				//disallow with respect to mapToNavigation
				if((bottom.getImplementation().getType() == Implementation.Type.NAVIGATION) && (bottom.getChildren().get(1).getImplementation().getOperatorType() == PhysicalOperator.DocumentRootAccess)) {
					return null;
				}
				if(top.getImplementation().getType() == Implementation.Type.NAVIGATION) {
					return null;
				}

				//ignore partial pushdown (if someone called this transformation explicitly)
				if(TransformationUtil.checkInputMask(true, false,false,true, bottom, top) || TransformationUtil.checkInputMask(true, true,false,true, bottom, top)) {
					return null;
				}

				//ignore cartesian product and unknown patterns
				if(TransformationUtil.checkInputMask(true, true,true,true, bottom, top) || TransformationUtil.checkInputMask(true, false,true,false, bottom, top)) {
					return null;
				}
				
				// Computed before rewiring, so it describes the original children. The right child
				// is always a join here, so this is true exactly when topLeft is a join.
				boolean allJoins = false;
				if(top.getChildren().get(0) instanceof StructuralJoin && top.getChildren().get(1) instanceof StructuralJoin) {
					allJoins = true;
				}
			
				
				//create new join pair
				ArrayList<Plan> parentList = new ArrayList<Plan>();
				// The new upper-level join gets children (A, B): topLeft plus the old left child
				// of bottom.
				parentList.add(topLeft);
				topLeft.setParent(top);
				
				boolean stop = false;
				if(stop) {
					return null;
				} else {
					// Must be read before bottom.setChildren below, which puts top in slot 0.
					parentList.add(bottom.getChildren().get(0));
					bottom.getChildren().get(0).setParent(top);
				}
				top.setChildren(parentList);
				
				// bottom becomes the new root with children (top, C). Slot 1 still holds C because
				// bottom's list is replaced only afterwards.
				ArrayList<Plan> rightList = new ArrayList<Plan>();
				rightList.add(top);
				top.setParent(bottom);
				rightList.add(bottom.getChildren().get(1));
				bottom.getChildren().get(1).setParent(bottom);
				bottom.setChildren(rightList);
				
				
				// The roles are swapped after rewiring, so the masks are checked again in the new
				// (top, bottom) order.
				if(TransformationUtil.checkInputMask(true, true,true,true, top, bottom)) {
					return null;
				}
				
				//handle projection specifications
				try {
					// Any exception here vetoes the rewrite, and the rewired clones are dropped.
					adjustProjectionSpecifications(top, bottom, allJoins);
				} catch (XQueryException e) {
					//disallow this rewrite
					return null;
				}
				
				//new output direction of bottom is top output direction							
				bottom.setDDO(top.isDdo() || top.getReturns(StructuralJoin.InputType.B));
				// The new root takes over the old top's DDO flag, and the now-inner join no longer
				// carries it; a new top that returns both inputs repeats the new root's nodes.
				top.setDDO(false);
				
				// a navigating new bottom join would drop its join input (as in the bottom-up rule)
				if ((bottom.getImplementation().getOperatorType() == PhysicalOperator.NavTree)
						&& (bottom.getChildren().get(0) instanceof StructuralJoin)) {
					return null;
				}
				
				//return returns new bottom join
				return bottom;
			}
		}
		return null;
	}

	/**
	 * Dispatches on the combined input mask of (bottom, top). Only three patterns are rewritten;
	 * every other pattern throws to veto the rewrite.
	 */
	private void adjustProjectionSpecifications(StructuralJoin top, StructuralJoin bottom, boolean allJoins) throws XQueryException {
	
		//FullJoin, LS
		if(TransformationUtil.checkInputMask(true, true, true, false, bottom, top)) {
			FullJoinLeftSemi(top, bottom, allJoins);
		}
		//FullJoin, RS
		else if(TransformationUtil.checkInputMask(true, true, false, true, bottom, top)) {
			//New order: [bottomLeft joins bottomRight] joins topRight
			throw new XQueryException("Non-interesting join order due to required cartesian product");
		}
		//FullJoin, FullJoin
		else if(TransformationUtil.checkInputMask(true, true, true, true, bottom, top)) {
			//New order: bottomLeft joins [bottomRight joins topRight]
			throw new XQueryException("Not supported yet!");
		}
		//RS, LS
		else if(TransformationUtil.checkInputMask(false, true, true, false, bottom, top)) {
			RightSemiLeftSemi(top, bottom, allJoins);
		}
		//RS, RS
		else if(TransformationUtil.checkInputMask(false, true, false, true, bottom, top)) {
			RightSemiRightSemi(top, bottom, allJoins);
		}
		//RS, FJ
		else if(TransformationUtil.checkInputMask(false, true, true, true, bottom, top)) {
			throw new XQueryException("Not supported yet!");
		}
		
		//Left Semi, Right Semi
		else if(TransformationUtil.checkInputMask(true, false, false, true, bottom, top)) {
			throw new XQueryException("Non-interesting join order due to required cartesian product");
		}
		//Left Semi, Left Semi
		else if(TransformationUtil.checkInputMask(true, false, true, false, bottom, top)) {
			throw new XQueryException("Non-interesting join order due to required cartesian product");
		} 
		//Left Semi, Full Join
		else if(TransformationUtil.checkInputMask(true, false, true, true, bottom, top)) {
			throw new XQueryException("Not supported yet");
		}
		
		else {
			throw new XQueryException("Not supported yet");
		}
	}
	
	private void FullJoinLeftSemi(StructuralJoin top, StructuralJoin bottom, boolean allJoins) throws XQueryException {
		if(DEBUG) {
			System.out.println("Full Join, Left Semi");
		}
		
		//set new return directions
		top.setReturns(StructuralJoin.InputType.A, true);
		top.setReturns(StructuralJoin.InputType.B, false);
		bottom.setReturns(StructuralJoin.InputType.A, true);
		bottom.setReturns(StructuralJoin.InputType.B, true);
		
		//update output mask
		QgmProjectionSpecification topProjSpec = (QgmProjectionSpecification)top.getProjectionSpecification().clone(new CloningContext(), false);
		
		//update top output specification
		QgmTupleVariable tupleVarC = top.getTupleVariables().get(0);
		
		// Counted before C's expressions are removed, so the difference below is the number
		// removed.
		int projSizeCount = top.getProjectionSpecification().getOutputExpressions().size();
		
		//project away C tuple variable
		ArrayList<QgmExpression> newOutputList = correctProjectionList(top, tupleVarC);
		
		//create mask
		int indent = projSizeCount - newOutputList.size();
		for(int i=0; i<newOutputList.size(); i++) {
			QgmExpression e = newOutputList.get(i);
			QgmTupleVariableRef ref = (QgmTupleVariableRef)e.getExpression();
			ref.setProjectionMask(ref.getProjectionMask() - indent);
		}
		// the new root reads as many items from the new top as the old left input of bottom gave
		newOutputList = new ArrayList<QgmExpression>(newOutputList.subList(0, bottom.getTupleSize(StructuralJoin.InputType.A)));
		top.setOutputExpressions(newOutputList);

		//update bottom		
		ArrayList<QgmExpression> newBottomOutputExpressions = new ArrayList<QgmExpression>();
		// Keeps only as many of bottom's outputs, in their order, as the old top projected. Bottom must
		// have at least that many.
		for(int i=0; i<topProjSpec.getOutputExpressions().size(); i++) {
			newBottomOutputExpressions.add(bottom.getOutputExpressions().get(i));
		}
		bottom.setOutputExpressions(newBottomOutputExpressions);
		
		
		//update POS, DISTINCT-DOC-ORDER
		QgmProjectionSpecification bottomProjSpec = bottom.getProjectionSpecification();
		// Copied from the snapshot of the old top, because the new root now produces the final
		// output.
		bottomProjSpec.setPosAttribute(topProjSpec.hasPosAttribute());

		bottomProjSpec.setDistinctDocOrder(topProjSpec.getDistinctDocOrder());
		
	}
		
	private void RightSemiLeftSemi(StructuralJoin top, StructuralJoin bottom, boolean allJoins) throws XQueryException {
		if(DEBUG) {
			System.out.println("Right Semi, Left Semi");
		}
		
		//set new return directions
		top.setReturns(StructuralJoin.InputType.A, true);
		top.setReturns(StructuralJoin.InputType.B, false);
		bottom.setReturns(StructuralJoin.InputType.A, false);
		bottom.setReturns(StructuralJoin.InputType.B, true);
		
		top.setRootToLeafOrder(true);
		
		//adjust projection specifications
		correctProjection(top, bottom, allJoins);
	}

	private void RightSemiRightSemi(StructuralJoin top, StructuralJoin bottom, boolean allJoins) throws XQueryException {
		if(DEBUG) {
			System.out.println("Right Semi, Right Semi");
		}
		
		//set new return directions
		top.setReturns(StructuralJoin.InputType.A, true);
		top.setReturns(StructuralJoin.InputType.B, true);
		bottom.setReturns(StructuralJoin.InputType.A, false);
		bottom.setReturns(StructuralJoin.InputType.B, true);
		
		top.setRootToLeafOrder(true);
		
		correctProjection(top, bottom, allJoins);
	}
	
	/**
	 * Both specs are snapshotted first, because bottom's outputs are replaced before bottomSpec is
	 * read.
	 */
	private void correctProjection(StructuralJoin top, StructuralJoin bottom, boolean allJoins) throws XQueryException {
		QgmProjectionSpecification bottomSpec = (QgmProjectionSpecification)bottom.getProjectionSpecification().clone(new CloningContext(), true);
		QgmProjectionSpecification topSpec = (QgmProjectionSpecification)top.getProjectionSpecification().clone(new CloningContext(), true);
	
		//fix projection mask of bottom join
		ArrayList<QgmExpression> bottomOutputExpressions = null;
		if(!allJoins) {
			// The mask increment depends on whether both original children were joins.
			bottomOutputExpressions = copyAndIncreaseProjectionMask(bottom, topSpec, 0, 1);
		} else {
			bottomOutputExpressions = copyAndIncreaseProjectionMask(bottom, topSpec, 0, 0);
		}
		bottom.setOutputExpressions(bottomOutputExpressions);
		
		//add projection for bottom join to top output spec (need to adjust mask)
		ArrayList<QgmExpression> topOutputExpressions = null;
		if(!allJoins) {
			// The clones come from bottom's output list as set just above, not from the snapshot.
			topOutputExpressions = copyAndIncreaseProjectionMask(bottom, bottomSpec, 0, 1);
		} else {
			topOutputExpressions = copyAndIncreaseProjectionMask(bottom, bottomSpec, 0, 2);
		}
		top.getOutputExpressions().addAll(topOutputExpressions);
		
		//invert top output projection mask
		top.setOutputExpressions(TransformationUtil.invertOutputExpression(top.getOutputExpressions()));
		
		//invert leaf to root order for document fragments
		Plan planB = top.getChildren().get(1);
		// A right child that is a join in root-to-leaf order gets its outputs inverted and the
		// flag cleared.
		if(planB instanceof StructuralJoin) {
			StructuralJoin b = (StructuralJoin)planB;
			if(b.getRootLeafOrder()) {
				b.setOutputExpressions(TransformationUtil.invertOutputExpression(b.getOutputExpressions()));
				b.setRootToLeafOrder(false);
			}
		}
	}
	
	/**
	 * Returns one clone of join's output expression at pos for each entry of the spec, with mask =
	 * entry mask + increment. Example: masks [0,2] with increment 1 give [1,3]. An empty spec
	 * gives an empty list.
	 */
	private ArrayList<QgmExpression> copyAndIncreaseProjectionMask(StructuralJoin join, QgmProjectionSpecification projectionSpecification, int pos, int increment) throws XQueryException {
		
		ArrayList<QgmExpression> bottomOutputExpressions = new ArrayList<QgmExpression>();
		for(QgmExpression e : projectionSpecification.getOutputExpressions()) {
			
			//get expression
			QgmTupleVariableRef ref = (QgmTupleVariableRef)e.getExpression();
			
			//clone expression
			QgmExpression clone = (QgmExpression)join.getProjectionSpecification().getOutputExpressions().get(pos).clone(new CloningContext(), true);
			QgmTupleVariableRef cloneRef = (QgmTupleVariableRef)clone.getExpression();
				
			//update projection mask (expression)
			cloneRef.setProjectionMask(ref.getProjectionMask() + increment);
			
			bottomOutputExpressions.add(clone); //add to join
		}
		
		return bottomOutputExpressions;
	}
	
	private ArrayList<QgmExpression> correctProjectionList(StructuralJoin join, QgmTupleVariable tupleVar) {
		ArrayList<QgmExpression> newOutputList = new ArrayList<QgmExpression>();
		for(QgmExpression expr : join.getOutputExpressions()) {
			//get expr
			QgmTupleVariableRef ref = (QgmTupleVariableRef)expr.getExpression();
			// Compared by identity, and the order of the kept expressions is preserved.
			if(ref.getTupleVariable() != tupleVar) {
				newOutputList.add(expr); //keep only those not equal
			}
		}
		return newOutputList;
	}
	
}
