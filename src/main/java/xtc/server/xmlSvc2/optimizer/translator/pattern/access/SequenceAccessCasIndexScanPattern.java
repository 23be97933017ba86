/*
 * Turns a logical sequence access whose chosen physical operator is a CAS index scan into a chain
 * of PAL operators, and ignores any other plan. It builds a path string "//name" or "//@name" from
 * the node test and creates a CAS filter for it. It then maps the access predicate onto key
 * bounds: a between expression gives both bounds, equality gives a point range, and an ordering
 * comparison gives one side. Inequality and any other predicate scan every key. The scan is
 * wrapped in projection, context or distinct-doc-order handling, a select for inequality, a sort
 * on column 0 to restore document order, an extra DdoCpCs step for PCR clustering and an optional
 * execution operator. The result is pushed onto the translation context and the plan is marked
 * translated.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.OperatorStatus;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalCasIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class SequenceAccessCasIndexScanPattern extends AbstractAccessPattern {

  @Override
  protected void translate(Plan currentPlan, TranslationContext context,
      ArrayList<Plan> results) throws TranslationException {
    try {
      // Only sequence accesses implemented as CasIndexScan pass this guard; any other plan falls
      // through untouched so another pattern can translate it.
      if (currentPlan instanceof Access
          && ((Access) currentPlan).getAccessType() == Access.AccessType.SEQUENCE
          && currentPlan.getImplementation().getOperatorType() == PhysicalOperator.CasIndexScan) {
        Access accessOp = (Access) currentPlan;
        XTCxqueryContext ctx = context.getXQueryContext();
        XTCtransaction transaction = ctx.getTransaction();
        // get all neccessary components from all globally visible data
        // structures
        QgmExpression predicate = accessOp.getPredicate();
        QgmProjectionSpecification projSpec = null;
        if (accessOp.getProjectionSpecification() != null) {
          projSpec = accessOp.getProjectionSpecification();
        }
        Collection<?> collection = accessOp.getCollection();
        NodeTest nodeTest = accessOp.getNodeTest();
        // Stays null for node tests that are neither name tests nor element tests.
        String name = null;
        if (nodeTest instanceof XTCxqueryNameTest) {
          name = ((XTCxqueryNameTest) nodeTest).getName();
        } else if (nodeTest instanceof XTCxqueryElementTest) {
          name = ((XTCxqueryElementTest) nodeTest).getElementName();
        }
        // An attribute access is recognised either by the access's own flag or by an attribute
        // axis step; the result only chooses the "//@" prefix.
        boolean isAttrAccess = accessOp.isAttributeSequenceAccess()
            || (accessOp.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP);
        SingleIdxDefinition idxDef = currentPlan.getImplementation()
            .getIndexDefinition();
        PalTupleGenerator tupleGenerator = null;
        // prepare the concrete scan
        QgmOperator expression = null;
        if (predicate != null) {
          expression = predicate.getExpression();
        }
        // store information for filter creation
        Filter<?> filter = null;
        collection.getDictionary().getVocabularyID(transaction, name);
        String outputString = null;
        // For a name "price" this gives "//price", or "//@price" for an attribute access; the same
        // string builds the filter and is passed to every scan below.
        outputString = isAttrAccess ? new StringBuilder("//@").append(name)
            .toString() : new StringBuilder("//").append(name).toString();
        // A DocumentException from filter creation is rewrapped as XQueryException, so the outer
        // handler reports it as a TranslationException like other XQuery errors.
        try {
          filter = collection.getIndexController().createCASFilter(transaction,
              outputString);
        } catch (DocumentException e) {
          throw new XQueryException(e);
        }
        // Set only for inequality, where the scan cannot narrow the keys and a select must
        // re-apply the predicate afterwards.
        boolean surroundWithProjection = false;
        if (expression instanceof XTCxqueryBetweenExpr) { // use between
          XTCxqueryBetweenExpr betExpr = (XTCxqueryBetweenExpr) expression;
          // Both between bounds are converted to the index's key type via inferType, and the
          // inclusivity flags are copied unchanged from the expression.
          tupleGenerator = new PalCasIndexScan(ctx, collection, idxDef,
              outputString, filter, inferType(betExpr.getLowerKey(), idxDef),
              inferType(betExpr.getUpperKey(), idxDef),
              betExpr.isMinInclusive(), betExpr.isMaxInclusive());
        } else if (expression instanceof XTCxqueryComparisonExpr) { // use op
          // $X op const
          XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr) expression;
          // checkCmpExpr reports the literal operand, if any, and whether the compared path is on
          // the left side of the operator.
          OperatorStatus opStatus = IndexMatchingUtil.checkCmpExpr(cmpExpr);
          Literal cmpLiteral = opStatus.getLiteral();
          boolean isLeft = opStatus.isLeft();
          PalItem key = null;
          if (cmpLiteral != null) {
            key = inferType(cmpLiteral.evaluate(ctx, null), idxDef);
          } else {
            XTCxqueryFunctionCall call = (XTCxqueryFunctionCall) cmpExpr
                .getOperands().get(1);
            key = inferDataType(call);
          }
          if (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON
              || cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON) {
            // Equality becomes a point range, with lower and upper key the same value and both
            // bounds inclusive.
            tupleGenerator = new PalCasIndexScan(ctx, collection, idxDef,
                outputString, filter, key, key, true, true);
          } else if (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON
              || cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.NE_VALUE_COMPARISON) {
            // Inequality scans the whole index with open bounds; the predicate is checked later by
            // the select added when surroundWithProjection is set.
            tupleGenerator = new PalCasIndexScan(context
                .getXQueryContext(), collection, idxDef, outputString, filter,
                null, null, true, true);
            surroundWithProjection = true;
          } else {
            PalItem upperKey = null;
            PalItem lowerKey = null;
            boolean minInclusive = false;
            boolean maxInclusive = false;
            // Example: $x < 5 has the path on the left and gives upper 5 exclusive, while 5 < $x
            // means $x > 5 and gives lower 5 exclusive; $x >= 5 gives lower 5 inclusive.
            if (isLeft) {
              if (cmpExpr.isLessCmp()) { // <, <=
                maxInclusive = cmpExpr.isInclusiveComparison();
                upperKey = key;
              } else {
                minInclusive = cmpExpr.isInclusiveComparison();
                lowerKey = key;
              }
            } else {
              if (cmpExpr.isLessCmp()) {
                minInclusive = cmpExpr.isInclusiveComparison();
                lowerKey = key;
              } else {
                maxInclusive = cmpExpr.isInclusiveComparison();
                upperKey = key;
              }
            }
            // An unbounded side is marked inclusive, matching the full-scan calls that pass null,
            // null, true, true.
            if (lowerKey == null) {
              minInclusive = true;
            }
            if (upperKey == null) {
              maxInclusive = true;
            }
            tupleGenerator = new PalCasIndexScan(ctx, collection,
                idxDef, outputString, filter, lowerKey, upperKey,
                minInclusive, maxInclusive);
          }
        } else { // arbitrary expression
          // Any other predicate, or no predicate, produces a scan over all keys of the index.
          tupleGenerator = new PalCasIndexScan(context.getXQueryContext(),
              collection, idxDef, outputString, filter, null, null, true, true);
        }
        PalOperator plan = tupleGenerator;
        if (projSpec != null) {
          // Projection is added only when there are output expressions; the scan is passed as the
          // tuple generator so the projection can read its columns.
          if (projSpec.getOutputExpressions().size() > 0)
            plan = new PalProjectOperator(ctx, projSpec, plan, tupleGenerator,
                true);
          // Context size, context position or distinct document order require a DdoCpCs operator,
          // which is told whether the axis runs in reverse.
          if (projSpec.getContextSize() || projSpec.getContextPosition()
              || projSpec.getDistinctDocOrder()) {
            plan = new PalDdoCpCsOperator(ctx, projSpec, plan, accessOp.isReverseAxis());
          }
        }
        if (plan != null) {
          // The select sits above projection and context handling, so it filters their output with
          // the original predicate.
          if (surroundWithProjection) {
            plan = new PalSelectOperator(ctx, predicate,
                plan, tupleGenerator, true);
          }
          // plan sorting to ensure document order
          int[] columns = new int[1];
          plan = new PalTupleSortOperator(ctx,
              plan, columns);
          // For PCR-clustered index definitions, a second DdoCpCs operator without a projection
          // spec is stacked on the sorted plan.
          if (accessOp.getImplementation().getIndexDefinition().getClustering() == IndexBuilder.Clustering.PCR) {
            plan = new PalDdoCpCsOperator(context.getXQueryContext(), plan);
          }
          // PIPELINED_SCAN comes from AbstractAccessPattern; when set, the finished plan is
          // wrapped in an execution operator.
          if (PIPELINED_SCAN) {
            plan = new PalExecutionOperator(context.getXQueryContext(), plan);
          }
          // Pushing hands the operator tree to the enclosing translation; setTranslated then marks
          // the logical plan as done.
          context.push(plan);
          currentPlan.setTranslated(true);
        }
      }
    } catch (DocumentException e) {
      // All three checked failure types are rethrown as a TranslationException with the same
      // message and the original exception as cause.
      throw new TranslationException(
          "Could not translate simple CAS index access", e);
    } catch (PalException e) {
      throw new TranslationException(
          "Could not translate simple CAS index access", e);
    } catch (XQueryException e) {
      throw new TranslationException(
          "Could not translate simple CAS index access", e);
    }
  }

}
