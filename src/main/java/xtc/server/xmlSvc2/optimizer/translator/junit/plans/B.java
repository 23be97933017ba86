/*
 * Minimal B plan for pattern tests. It keeps its parent and a string in s, accept ignores the
 * visitor, and clone yields null.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.plans;

import xtc.server.xmlSvc2.optimizer.plans.AbstractPlan;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;

public class B extends AbstractPlan{

  String s;

  public B(Plan parent, String string) {
    super.setParent(parent);
    this.s = string;
  }

  @Override
  public Plan clone() {
    return null;
  }

  @Override
  public void accept(PlanVisitor visitor) {

  }

}
