package xtc.server.xmlSvc2.optimizer.plans;

import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;

/**
 * Split Reference of SplitByExpr operators
 * 
 *
 * @memo: order is not defined at all as this is not needed for the execution
 * of this operator. If ordering is wanted, set a new Sort operator on
 *  top of this operator which refers to an older operator providing 
 *  a definition of order
 * 
 */
public class SplitRef extends AbstractPlan {

	private SimplePathExpr pathExpr;
	
	SplitRef(int qgmID) throws PlanCreationException {
		super(qgmID);
	}

	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}
	
	public Plan clone(){
		try {
			SplitRef ref=(SplitRef) super.clone(this);
			// The path expression is copied by reference after the base clone.
			ref.setPathExpression(pathExpr);
			return ref;
		} catch (PlanCreationException e) {
			e.printStackTrace();
			return null;
		} 
	}

	/**
	 * Children are ignored, so a SplitRef always stays a leaf.
	 */
	public void addChild(Plan child) {
		//no children here
	}

	public void addChildren(List<Plan> child) {
		//no children here
	}

	public void setPathExpression(SimplePathExpr pathExpr) {
			this.pathExpr = pathExpr;
	}

	public SimplePathExpr getPathExpr() {
		return pathExpr;
	}
}
