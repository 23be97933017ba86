/*
 * Minimal A plan for pattern tests. It keeps a parent and a string, accept ignores the visitor,
 * and hasNoChildren always answers false.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.plans;

import xtc.server.xmlSvc2.optimizer.plans.AbstractPlan;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;

public class A extends AbstractPlan {

  String s;

  public A(Plan parent, String string) {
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
  
  @Override
  public boolean hasNoChildren() {
    return false;
  }
}
