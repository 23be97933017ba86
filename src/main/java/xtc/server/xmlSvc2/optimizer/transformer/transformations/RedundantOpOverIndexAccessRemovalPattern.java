package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * Removes  a sort, group or a project operator that is parent of an index access that does (almost) every other operator does, anyway.
 * 
 *
 */
public class RedundantOpOverIndexAccessRemovalPattern implements Transformation {
  
  /**
   * Replaces a Sort, Project or GroupBy that has exactly one input with that input, when the input
   * is an IndexAccess. The IndexAccess must either not be a full join, or be a PathIndexScan below
   * a Sort (&& binds tighter than ||). Otherwise the result is null.
   */
  @Override
  public Plan apply(final Plan plan, final XTCxqueryContext context) {
    PhysicalOperator operatorType = plan.getImplementation().getOperatorType();
    if (plan.getChildren().size() == 1 && (operatorType == PhysicalOperator.Sort || operatorType == PhysicalOperator.Project || operatorType == PhysicalOperator.GroupBy)) {
      Plan temp = plan.clone();
      Plan p = temp.getChildren().get(0);
      if (p instanceof IndexAccess && (!((IndexAccess) p).isFullJoin() || operatorType == PhysicalOperator.Sort && p.getImplementation().getOperatorType() == PhysicalOperator.PathIndexScan)) {
        return p;
      } else {
        return null;
      }
    } else {
      return null;      
    }
  }
}
