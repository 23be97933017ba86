package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManager;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.PlanCreationException;
import xtc.server.xmlSvc2.optimizer.plans.PlanFactory;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;

/**
 * Transforms a structural-join of a full-join + full index into a path full-join
 * 
 *
 */
public class StructuralFullJoinToPathFullJoin implements Transformation {

	private static final boolean DEBUG = true;
	
	
	/**
	 * Replaces a non-outer structural join on the child or a descendant axis over an Access and an IndexAccess
	 * by one IndexAccess on the combined path. Null means not applicable, and visitor,
	 * plan-creation and clone failures also give null.
	 */
	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {
		
		try {
			
			ImplementationManager mgr = ImplementationManagerFactory.newInstance();
			
			//Check for applicability
			if (!(plan instanceof StructuralJoin) ||
				 !TransformationUtil.checkInputMask(true, true, (StructuralJoin)plan) ||
				 ((StructuralJoin)plan).getIsOuter(StructuralJoin.InputType.A) ||
				 (((StructuralJoin)plan).getAxis() != XTCxqueryAxisStep.CHILD_STEP &&
				  ((StructuralJoin)plan).getAxis() != XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP &&
				  ((StructuralJoin)plan).getAxis() != XTCxqueryAxisStep.DESCENDANT_STEP)){
				return null;
			}

			//Test if there is access on the left and index on the right.
			StructuralJoin sj = (StructuralJoin)plan.clone();
			ArrayList<Plan> children = sj.getChildren();
			// Order matters: the Access must be child 0 and the IndexAccess child 1.
			if (!(children.get(0) instanceof Access && children.get(1) instanceof IndexAccess)){
				return null;
			}
		
			SimplePathExprBuilder builder = new SimplePathExprBuilder();
			Access accessOp = (Access)children.get(0);
			IndexAccess indexAccess = (IndexAccess)children.get(1);
			
			//If there is a full-index on the right produce the following situation
			//join(child(book)(i), i: child(title))
			//--> indexA(child(book/title)
			builder.visit(sj);
			
			//Check if the index is applicable and available
			SimplePathExpr expr = builder.getPathExpr();
			
			Collection<?> collection = indexAccess.getCollection();
			// Null when no index covers the combined path.
			SingleIdxDefinition idxDef = mgr.indexAvailable(context, collection, expr);
			
			if (idxDef == null){
				return null;
			}

			//Only paths with at most one attribute step, placed at the end, are handled
			int attributeCount = expr.getAttributeStepCount();
			if ((attributeCount == 1 && !expr.endsOnAttributeStep()) || attributeCount >1) {
				return null;
			}
			
			
			//We have the full index plan
			IndexAccess access = PlanFactory.createIndexAccess(context, plan, 
					collection,
					idxDef,
					(SimplePathExpr)expr.clone(), 
					true, 
					sj.getReturns(StructuralJoin.InputType.A));
			
			// The new access keeps the join's returns for input A and is given a clone of the
			// path.
			return access;

			
			} catch (VisitorException e) {
			return null;
		} catch (PlanCreationException e) {
			return null;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
}
