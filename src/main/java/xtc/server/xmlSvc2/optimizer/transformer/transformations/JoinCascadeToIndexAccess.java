package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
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
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.optimizer.translator.pattern.access.PredicateVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Replaces a linear structural join cascade, or a twig join ending on an attribute step, with an
 * index access when a matching index exists. Otherwise it returns null.
 */
public class JoinCascadeToIndexAccess implements Transformation {

	private static final boolean DEBUG = false;
	
	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {
		
		try { 
			ImplementationManager mgr = ImplementationManagerFactory.newInstance();
			
			//Structural Join Node
			if(plan instanceof StructuralJoin && plan.getChildren().size() == 2 && !TransformationUtil.checkInputMask(true, true, (StructuralJoin)plan) && !((StructuralJoin)plan).getIsOuter(StructuralJoin.InputType.A) && !((StructuralJoin)plan).getIsOuter(StructuralJoin.InputType.B)) {
				
				// All work is done on clones; the returned access is built from the cloned join.
				plan = plan.clone();
				
				//get children
				Plan left = plan.getChildren().get(0).clone();
				Plan right = plan.getChildren().get(1).clone();
	
				//neither child may be an index access returning its left side
				if( ( (left instanceof IndexAccess && ((IndexAccess)left).isReturnsLeft() == true ) == true) || ((right instanceof IndexAccess && ((IndexAccess)right).isReturnsLeft() == true) == true)  ) {
					return null;
				}
				
				//both children must be linear join cascades
				SimplePathExprBuilder leftBuilder = new SimplePathExprBuilder();
				leftBuilder.visit(left);
				SimplePathExprBuilder rightBuilder = new SimplePathExprBuilder();
				rightBuilder.visit(right);
				
				if(leftBuilder.isNoLinearJoinCascade() || rightBuilder.isNoLinearJoinCascade() ) {
					return null;
				}
				
				//Build Path Expression from Cascaded SJ, and Index on Linear Paths
				SimplePathExprBuilder builder = new SimplePathExprBuilder();
				builder.visit(plan);
	
				SimplePathExpr expr = builder.getPathExpr();
				Collection<?> collection = builder.getCollection();
				
				// An empty path cannot be matched against an index.
				if(expr == null || expr.getSteps().size() == 0) {
				    return null;
				}
				
				//Check if we have an available index
				SingleIdxDefinition idxDef = mgr.indexAvailable(context, collection, expr);
				
				// Element indexes are not used for this rewrite.
				if(idxDef == null || idxDef.getType() == IndexBuilder.TYPE.ELEMENT) return null;
				
				int attributeCount = expr.getAttributeStepCount();
				
				//CAS and content indexes only for paths with at most one attribute step, which must be the last one
				if(!(attributeCount <= 1 && ((attributeCount == 1) ? expr.endsOnAttributeStep() : true)) &&  ((idxDef.getType() == IndexBuilder.TYPE.CAS) || (idxDef.getType() == IndexBuilder.TYPE.CONTENT) )) {
					return null;
				}
				
	
				//transform indexDef into indexAccess
				IndexAccess access;
				
				PalItem min = null;
				PalItem max = null;
				boolean minIncl = false;
				boolean maxIncl = false;
				
				boolean pathEndsOnLeaf = mgr.pathEndsOnLeaf(context, collection, expr); 
				
				PredicateVisitor visitor = new PredicateVisitor(context, idxDef, pathEndsOnLeaf);
				QgmExpression predicate = null;
				try {
					predicate = (left instanceof Access) ? ((Access)left).getPredicate() : ((Access)right).getPredicate();
					if(predicate != null) {
						visitor.visit(predicate.getExpression());
					}
				} catch (XQueryException e) {
					// A comparison that gives no key of the index (e.g. a literal that is no value
					// of its key type) keeps the join cascade.
					e.printStackTrace();
					return null;
				}
				min = visitor.getMin();
				max = visitor.getMax();
				minIncl = visitor.isMinInclusive();
				maxIncl = visitor.isMaxInclusive();
	
				// Both checks apply when the path does not end on a leaf; on a leaf path a predicate
				// without bounds is rejected as well (the index access does not apply it).
				if(!pathEndsOnLeaf || predicate != null) {
					//no useful value index if no predicate	
					if(idxDef.getType() == IndexBuilder.TYPE.CAS && predicate == null) {
						return null;
					}
					
					//a value join is let through, a constant comparison
					//without bounds is rejected
					if(idxDef.getType() == IndexBuilder.TYPE.CAS && !expr.endsOnAttributeStep() && predicate != null && (min == null && max == null)) {
						return null;
					}
				}
	
				//create index access
				access = PlanFactory.createIndexAccess(context, plan, collection, idxDef, (SimplePathExpr)expr.clone(), false, ((StructuralJoin)plan).getReturns(StructuralJoin.InputType.A));
				
				//set predicate info
				access.setMin(min);
				access.setMax(max);
				access.setIncludeMin(minIncl);
				access.setIncludeMax(maxIncl);
	
				//SPLIT INFO
				access.setSplitQgmID(plan.getSplitQgmID());
				access.setSplitRefQgmID(plan.getSplitRefQgmID());
				
				return access;
			} else if(plan instanceof TwigJoin) {
				//Twig Join Node
				SimplePathExpr pathExpr = ((TwigJoin)plan).getPathExpr();
				Collection<?> collection = ((TwigJoin)plan).getCollection();
				SingleIdxDefinition idxDef = mgr.indexAvailable(context, collection, pathExpr);
				
				if(idxDef == null) return null;
				
				idxDef.toString();
				
				//single step index access over @attr
				int attributeCount = pathExpr.getAttributeStepCount();
				// Only paths whose single attribute step is the last one are converted.
				if(attributeCount == 1 && pathExpr.endsOnAttributeStep() && attributeCount <= 1) {
					
					//transform to index access
					return PlanFactory.createIndexAccess(context, plan, collection, idxDef, pathExpr, false, false);
					
				}
			} else {
				return null;
			}
		} catch (VisitorException e) {
			e.printStackTrace();
		} catch (PlanCreationException e) {
			e.printStackTrace();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}	
		
		return null;
	}
}
