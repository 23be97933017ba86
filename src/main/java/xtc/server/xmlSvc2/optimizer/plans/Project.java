/*
 * Plan node for a projection: it keeps the given projection specification in the inherited field,
 * sends visitors to their Project overload, and clones through AbstractPlan.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;

/**
 * Projection operator
 */
public class Project extends AbstractPlan {

	public Project(int qgmID,QgmProjectionSpecification projectionSpec) throws XQueryException, PlanCreationException {
		super(qgmID);
		this.projectionSpecification = projectionSpec;
	}

	public void accept(PlanVisitor v) throws VisitorException {
		v.visit(this);
	}
	
	public Plan clone(){
		try {
			// If cloning fails, the stack trace is printed and null is returned, so callers must
			// check for null.
			return super.clone(this);
		} catch (PlanCreationException e) {
			e.printStackTrace();
			return null;
		}
	}
}
