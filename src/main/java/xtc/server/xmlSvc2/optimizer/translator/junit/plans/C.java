/*
 * Minimal C plan for pattern tests. The constructor keeps only the parent and drops the string,
 * and accept ignores the visitor.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.plans;

import xtc.server.xmlSvc2.optimizer.plans.AbstractPlan;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;

public class C extends AbstractPlan{

	public C(Plan parent, String string) {
		super.setParent(parent);
	}

	@Override
	public Plan clone() {
		return null;
	}

	@Override
	public void accept(PlanVisitor visitor) {

	}
}
