package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalAttributeDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalChildDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalDescendantDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Given an access operator that is a node access operator with a document
 * scan implementation, maps it to the corresponding PAL doc scan operators.
 * Axes rejected by {@link #checkAxis(int)} are not mapped.
 */
public class NodeAccessDocScanPattern extends AbstractAccessPattern {

  /** 
   * Inherited from AbstractAccessPattern
   */
  @Override
  protected void translate(Plan currentPlan,
      TranslationContext context,
      ArrayList<Plan> results) throws TranslationException {
   
    //admissibility
    if (! (currentPlan instanceof Access)){
      // Plans other than Access are left to other patterns; returning here pushes nothing onto the
      // context.
      return;
    }
    
    Access accessOp = (Access) currentPlan;
    
    // only apply this rule if we have a document scan access node
    if ( !(accessOp.getImplementation().getOperatorType() == PhysicalOperator.DocumentIndexScan)
        || accessOp.getAccessType() != Access.AccessType.NODE
        || !checkAxis(accessOp.getAxis())){
      // checkAxis is shared with NodeAccessEidxScanPattern, so changing the rejected axes changes
      // which plans both patterns accept.
      return;
    }
   
    try {
      
      // The predicate is applied later by a select placed above the scan, not passed into the scan
      // operator.
      QgmExpression predicate = null;
      QgmSortingSpecification sortSpec = null;
      QgmProjectionSpecification projSpec = null;
      
      if (accessOp.getPredicate() != null)
        predicate = accessOp.getPredicate();
      // A sorting specification fails the whole translation instead of being ignored; the catch
      // below turns it into a TranslationException.
      if (accessOp.getSortingSpecification() != null)
        throw new XQueryException(
            "AccessTransformationPattern [transform] Sorting not allowed on access operator");

      if (accessOp.getProjectionSpecification() != null)
        projSpec = accessOp.getProjectionSpecification();

      PalOperator plan = null;
      boolean projectionContainedInSort = true;
      PalTupleGenerator tupleGenerator = null;

      // Every axis that passes checkAxis needs a case here. Any other value, such as the wildcard step or -1,
      // passes checkAxis but still ends in the default branch and fails.
      switch (accessOp.getAxis()) {
      case XTCxqueryAxisStep.CHILD_STEP:
        tupleGenerator = new PalChildDocScanOperator(context.getXQueryContext(), accessOp
            .getNodeTest(), null);
        break;
 
      case XTCxqueryAxisStep.ATTRIBUTE_STEP:
        tupleGenerator = new PalAttributeDocScanOperator(
            context.getXQueryContext(),
            accessOp.getNodeTest(),
            null);
        break;
        
      case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
        // Both descendant axes build the same operator class and differ only in the last flag (true here,
        // false below).
        tupleGenerator = new PalDescendantDocScanOperator(
            context.getXQueryContext(),
            accessOp.getNodeTest(),
            null, true);
        break;

      case XTCxqueryAxisStep.DESCENDANT_STEP:
        tupleGenerator = new PalDescendantDocScanOperator(
            context.getXQueryContext(),
            accessOp.getNodeTest(),
            null, false);
          break;
        
      case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
        tupleGenerator = new PalFollowingSiblingDocScanOperator(context.getXQueryContext(),
          accessOp.getNodeTest(), null);
        break;

      case XTCxqueryAxisStep.FOLLOWING_STEP:
        tupleGenerator = new PalFollowingDocScanOperator(context.getXQueryContext(),
          accessOp.getNodeTest(), null);
        break;
        
      case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
        tupleGenerator = new PalPrecedingSiblingDocScanOperator(context.getXQueryContext(),
            accessOp.getNodeTest(), null);
        break;
      
      case XTCxqueryAxisStep.PRECEDING_STEP:
        tupleGenerator = new PalPrecedingDocScanOperator(context.getXQueryContext(),
            accessOp.getNodeTest(), null);
        break;

      default:
        throw new XQueryException(
            "AccessDocScanTranformationPattern [transform] unsupported axis : "
                + accessOp.getAxis());
      }

      plan = (PalOperator) tupleGenerator;

      // The bare scan is hashed and registered for the correlated QGM id before any select wraps
      // it. The cast requires every generator built above to be a PalAbstractAxisAccessOperator.
      TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);
      context.addAxisAccessOperator(accessOp.getCorrelatedQgmID(),
          (PalAbstractAxisAccessOperator) plan);

      if (predicate != null && plan != null) {
        // The select gets the tuple generator as well as its input, so it still reaches the scan
        // directly.
        plan = new PalSelectOperator(context.getXQueryContext(), predicate, plan,
            tupleGenerator, true);
      }

      if (plan == null) {
        throw new XQueryException(
            "NodeAccessDocScanTransformation [transform] could not transform access operator");
      }

      // The plan is pushed and the Access marked translated only after every step succeeded; on an
      // exception neither happens.
      context.push(plan);
      currentPlan.setTranslated(true);
      
    } catch (XQueryException e) {
      // Every XQueryException, including an unsupported axis or a sorting specification, is
      // reported with this one message.
      throw new TranslationException("Error while mappig a doc scan node Access");
    }
  }

  /**
   * Rejects the axes that the node access scan patterns do not translate.
   * @param axis the axis code of the access operator
   * @return false for the self, parent and ancestor(-or-self) axes, true otherwise
   */
  public static boolean checkAxis(int axis){
    // Returning false makes both scan patterns skip the plan without an error. Every value not
    // listed, including negative ones, returns true.
    switch( axis ){
      case XTCxqueryAxisStep.SELF_STEP : return false;
      case XTCxqueryAxisStep.PARENT_STEP : return false;
      case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP : return false;
      case XTCxqueryAxisStep.ANCESTOR_STEP : return false;
      default: return true;
    }
    
   }  
}
