/*
 * Translates a NODE access plan implemented as an element index scan into the PAL scan operator
 * for its axis. That operator is optionally wrapped by a select for the access predicate and, when
 * PIPELINED_SCAN is set, by an execution operator. Plans that are not Access, that have another
 * implementation or access type, or whose axis NodeAccessDocScanPattern.checkAxis rejects, return
 * with no effect. The scan is registered in the translation context before any wrapping. The
 * result is then pushed onto the context and the plan is marked translated; the results list is
 * not touched.
 */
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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalChildElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalDescendantElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Given an access operator that is a node access operator with an element
 * index scan implementation, maps it to the corresponding PAL nodes.
 * The following axes are mapped: 
 * 
 * Child
 * Descendant
 * Descendant Or Self
 * Following Sibling
 * Following
 * Preceding Sibling
 * Preceding
 */
public class NodeAccessEidxScanPattern extends AbstractAccessPattern {

  /** 
   * Inherited from AbstractAccessPattern
   */
  @Override
  protected void translate(Plan currentPlan,
      TranslationContext context,
      ArrayList<Plan> results) throws TranslationException {
    //admissibility
    if (! (currentPlan instanceof Access)){
      // Non-Access plans return before anything is pushed, so the context and the plan's
      // translated flag stay as they were.
      return;
    }
    
    Access accessOp = (Access) currentPlan;
    
    // only apply this rule if we have an element idx access node
    if ( !(accessOp.getImplementation().getOperatorType() == PhysicalOperator.ElementIndexScan)
        || accessOp.getAccessType() != Access.AccessType.NODE
        || !NodeAccessDocScanPattern.checkAxis(accessOp.getAxis())){
      // The attribute axis passes checkAxis but has no case below, so an element index access on it reaches
      // the default branch and fails instead of being skipped.
      return;
    }
    
    // Every XQueryException raised from here on, including the sorting and unsupported-axis cases
    // below, is caught and rethrown as a TranslationException with only a fixed message.
    try {
      
      QgmExpression predicate = null;
      QgmSortingSpecification sortSpec = null;
      QgmProjectionSpecification projSpec = null;

      if (accessOp.getPredicate() != null)
        predicate = accessOp.getPredicate();
      // A sorting specification on the access aborts the whole translation rather than being
      // ignored.
      if (accessOp.getSortingSpecification() != null)
        throw new XQueryException(
            "AccessTransformationPattern [transform] Sorting not allowed on access operator");

      if (accessOp.getProjectionSpecification() != null)
        projSpec = accessOp.getProjectionSpecification();

      PalOperator plan = null;
      boolean projectionContainedInSort = true;
      PalTupleGenerator tupleGenerator = null;

      // Each branch builds the element index scan generator for one axis from the access's node
      // test; the third constructor argument is always null here.
      switch (accessOp.getAxis()) {
      case XTCxqueryAxisStep.CHILD_STEP:
        tupleGenerator = new PalChildElIdxScanOperator(context.getXQueryContext(), accessOp
            .getNodeTest(), null);
        break;

      case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
        // Both descendant axes share PalDescendantElIdxScanOperator and differ only in the last flag.
        tupleGenerator = new PalDescendantElIdxScanOperator(
            context.getXQueryContext(),
            accessOp.getNodeTest(),
            null, true);
        break;

      case XTCxqueryAxisStep.DESCENDANT_STEP:
        tupleGenerator = new PalDescendantElIdxScanOperator(
            context.getXQueryContext(),
            accessOp.getNodeTest(),
            null, false);
          break;
        
      case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
        tupleGenerator = new PalFollowingSiblingElIdxScanOperator(context.getXQueryContext(),
          accessOp.getNodeTest(), null);
        break;

      case XTCxqueryAxisStep.FOLLOWING_STEP:
        tupleGenerator = new PalFollowingElIdxScanOperator(context.getXQueryContext(),
              accessOp.getNodeTest(), null);
          break;        

      case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
        tupleGenerator = new PalPrecedingSiblingElIdxScanOperator(context.getXQueryContext(),
            accessOp.getNodeTest(), null);
        break;
      
      case XTCxqueryAxisStep.PRECEDING_STEP:
        tupleGenerator = new PalPrecedingElIdxScanOperator(context.getXQueryContext(),
            accessOp.getNodeTest(), null);
        break;

      default:
        throw new XQueryException(
            "AccessDocScanTranformationPattern [transform] unsupported axis : "
                + accessOp.getAxis());
      }

      // The casts here and in the registration below require the generator to be both a
      // PalOperator and a PalAbstractAxisAccessOperator, otherwise a ClassCastException escapes,
      // since only XQueryException is caught.
      plan = (PalOperator) tupleGenerator;

      // Registration uses the bare generator before any wrapping, so both the hashed entry and the
      // axis-access entry keyed by the correlated QGM id refer to the scan itself, not to the
      // select or execution operator built later.
      TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);
      context.addAxisAccessOperator(accessOp.getCorrelatedQgmID(),
          (PalAbstractAxisAccessOperator) plan);

      // With a predicate, a PalSelectOperator over the scan becomes the plan; the generator is
      // also passed to it separately, with the last flag set to true.
      if (predicate != null && plan != null) {
        plan = new PalSelectOperator(context.getXQueryContext(), predicate, plan,
            tupleGenerator, true);
      }

      if (plan == null) {
        throw new XQueryException(
            "NodeAccessDocScanTransformation [transform] could not transform access operator");
      }

      // With PIPELINED_SCAN set, the plan built so far, select included, is wrapped once more in a
      // PalExecutionOperator, which becomes the outermost operator.
      if (PIPELINED_SCAN){
        plan = new PalExecutionOperator(context.getXQueryContext(),plan);
      }

      
      // The operator is pushed and only then is the plan marked translated, so a failure anywhere
      // above leaves the flag unset.
      context.push(plan);
      currentPlan.setTranslated(true);
      
    } catch (XQueryException e) {
      throw new TranslationException("Error while mappig a doc scan node Access");
    }
  }

  
}
