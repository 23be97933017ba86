package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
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
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;

/**
 * Transforms a structural outer-join of an access + outer index into a path-join
 * applied on an access + hash join
 *
 */
public class StructuralOuterJoinToHashJoin implements Transformation {

	/**
	 * Handles a structural join that is outer on input A, on the child or a descendant axis, over an Access and
	 * an IndexAccess whose index is not a full join. The Access is replaced by an index access and
	 * the join is wrapped in a PathJoin.
	 */
	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {

		try {
			
			ImplementationManager mgr;
			mgr = ImplementationManagerFactory.newInstance();
			
			//Check for applicability
			if (!(plan instanceof StructuralJoin) ||
				 !TransformationUtil.checkInputMask(true, true, (StructuralJoin)plan) ||
				 !((StructuralJoin)plan).getIsOuter(StructuralJoin.InputType.A) ||
				 (((StructuralJoin)plan).getAxis() != XTCxqueryAxisStep.CHILD_STEP &&
				  ((StructuralJoin)plan).getAxis() != XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP &&
				  ((StructuralJoin)plan).getAxis() != XTCxqueryAxisStep.DESCENDANT_STEP)){
				 return null;
			}

			//Test if there is access on the left and index on the right.
			StructuralJoin sj = (StructuralJoin)plan.clone();
			ArrayList<Plan> children = sj.getChildren();
			if (!(children.get(0) instanceof Access && children.get(1) instanceof IndexAccess)){
				return null;
			}
		
			Access accessOp = (Access)children.get(0);
			IndexAccess indexAccess = (IndexAccess)children.get(1);

			//If there is a partial-index on the right apply the hash-join
			if (!indexAccess.isFullJoin()){

				// addStep works on a clone so the existing IndexAccess path is left as is.
				SimplePathExpr expr = (SimplePathExpr)indexAccess.getPathExpr().clone();
				// Extends the index path by one step made from the join axis and the Access node
				// test.
				expr.addStep(SimplePathExpr.axisStep2SpeAxes(sj.getAxis()), (accessOp.getNodeTest()).toString(), false);
				
				Collection<?> collection = indexAccess.getCollection();
				SingleIdxDefinition idxDef = mgr.indexAvailable(context, collection, expr);
				
				if (idxDef == null){
					return null;
				}

				IndexAccess access = PlanFactory.createIndexAccess(context, plan, 
						collection,
						idxDef,
						(SimplePathExpr)expr.clone(), 
						true, 
						sj.getReturns(StructuralJoin.InputType.A));

				// The replacement is made on the cloned join before it is wrapped.
				sj.replaceChild(accessOp, access);
				return PlanFactory.createPathJoin(context, sj, collection);
			}
			
		} catch (PlanCreationException e) {
			return null;
		} catch (CloneNotSupportedException e) {
			return null;
		} catch (XQueryException e) {
			return null;
		}
		
		// Reached when the index already is a full join, in which case no rewrite is made.
		return null;
	}
}
