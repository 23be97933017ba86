/*
 * Turns a sequence access implemented as a ContentIndexScan, and flagged as an attribute sequence
 * access, into PAL operators over a content index. The index definition is looked up for the
 * collection through the implementation manager, and its usage statistics are counted if present.
 * The predicate becomes key bounds much as in a CAS scan, except that ordering comparisons keep
 * their bound only for string literals. In every branch except equality, the scan is wrapped in a
 * sort on column 0. Projection, DdoCpCs and an optional execution operator follow, and a select
 * re-applies the predicate on top wherever the key range alone does not decide it.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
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
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalContentIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class SequenceAccessContentIdxScanPattern extends AbstractAccessPattern {
  @SuppressWarnings("unused")
  @Override
  protected void translate(Plan currentPlan, TranslationContext context,
                           ArrayList<Plan> results) throws TranslationException {

    try {
      // Only attribute sequence accesses implemented as ContentIndexScan are handled; every other
      // plan is left for other patterns.
      if (currentPlan instanceof Access 
            && currentPlan.getImplementation().getOperatorType() == PhysicalOperator.ContentIndexScan 
            && ((Access)currentPlan).isAttributeSequenceAccess()) { 
        Access accessOp = (Access) currentPlan;
        // get all neccessary components from all globally visible data
        // structures
        QgmExpression predicate = accessOp.getPredicate();
        QgmProjectionSpecification projSpec = null;
        if (accessOp.getProjectionSpecification() != null) {
          projSpec = accessOp.getProjectionSpecification();
        }
        // Repeats the guard's test and is passed to every scan as its returnsAttributes argument.
        boolean returnsAttributes = accessOp.isAttributeSequenceAccess();
        boolean surroundWithProjection = false;
        Collection<?> collection = accessOp.getCollection();
        NodeTest nodeTest = accessOp.getNodeTest();
        // The definition is looked up from a new ImplementationManagerFactory instance for the
        // access's collection, not taken from the plan's implementation.
        SingleIdxDefinition idxDef = ImplementationManagerFactory.newInstance()
            .isContentIndexAvailable(context.getXQueryContext(),
                accessOp.getCollection(), true);
        // When the definition carries AI statistics, its PAL usage counter is incremented once per
        // translation.
        if (idxDef != null && idxDef.hasAIStats()) {
          idxDef.getAIStats().incrementPalUsage();
        }
        // prepare the concrete scan
        PalTupleGenerator tupleGenerator = null;
        QgmOperator expression = null;
        if (predicate != null) {
          expression = predicate.getExpression();
        }
        if (expression instanceof XTCxqueryBetweenExpr) { // use between
          XTCxqueryBetweenExpr betExpr = (XTCxqueryBetweenExpr) expression;
          tupleGenerator = new PalContentIndexScan(context
              .getXQueryContext(), collection, idxDef, nodeTest,
              inferType(betExpr.getLowerKey(), idxDef), inferType(betExpr
                  .getUpperKey(), idxDef), betExpr.isMinInclusive(),
              betExpr.isMaxInclusive(), returnsAttributes);
          // The content-index scan is resorted on column 0, since the default int array is {0}.
          tupleGenerator = new PalTupleSortOperator(context
              .getXQueryContext(), tupleGenerator, new int[1]);
        } else if (expression instanceof XTCxqueryComparisonExpr) { // use op
          // $X op const
          XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr) expression;
          OperatorStatus opStatus = IndexMatchingUtil.checkCmpExpr(cmpExpr);
          Literal cmpLiteral = opStatus.getLiteral();
          boolean isLeft = opStatus.isLeft();
          PalItem key = null;
          // A literal key is converted to the index key type; without a literal, the second
          // operand is cast to a function call and the key comes from it.
          if (cmpLiteral != null) {
            key = inferType(cmpLiteral.evaluate(context.getXQueryContext(),
                null), idxDef);
          } else {
            XTCxqueryFunctionCall call = (XTCxqueryFunctionCall) cmpExpr
                .getOperands().get(1);
            key = inferDataType(call);
          }
          if (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON
              || cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON) {
            // Equality scans a point range without a sort, and the select added later re-checks
            // the predicate on each tuple.
            tupleGenerator = new PalContentIndexScan(context
                .getXQueryContext(), collection, idxDef, nodeTest, key, key,
                true, true, returnsAttributes);
            surroundWithProjection = true;
          } else if (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON
              || cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.NE_VALUE_COMPARISON) {
            // Inequality scans the whole index with open bounds and relies on the select for
            // filtering.
            tupleGenerator = new PalContentIndexScan(context
                .getXQueryContext(), collection, idxDef, nodeTest, null, null,
                true, true, returnsAttributes);
            // The whole index comes in key order: sorted on the first column.
            tupleGenerator = new PalTupleSortOperator(context
                .getXQueryContext(), tupleGenerator, new int[1]);
            surroundWithProjection = true;
          } else {
            PalItem upperKey = null;
            PalItem lowerKey = null;
            boolean minInclusive = false;
            boolean maxInclusive = false;
            // Example: $x <= "m" gives upper "m" inclusive, while "m" < $x (path on the right)
            // means $x > "m" and gives lower "m" exclusive.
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
            // A number gives no range of the string keys: scan them all and apply the predicate
            if (!(cmpLiteral instanceof StringLiteral)) {
              lowerKey = null;
              upperKey = null;
            }
            if (lowerKey == null) {
              minInclusive = true;
            }
            if (upperKey == null) {
              maxInclusive = true;
            }
            // A select is needed when both bounds are the same string, for strict < or >
            // comparisons, or when there is no string literal. For example, $x < "m" keeps upper
            // "m" exclusive but is still re-checked, $x >= "m" relies on the scan alone, and a key
            // taken from a function call falls back to a full scan with a select.
            if ((lowerKey != null && upperKey != null
                && lowerKey.toString().equals(upperKey.toString()))
                || (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON)
                || (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON)
                || (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON)
                || (cmpExpr.getComparisonMethod() == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON)
                || !(cmpLiteral instanceof StringLiteral)) {
              surroundWithProjection = true;
            }
            tupleGenerator = new PalContentIndexScan(context
                .getXQueryContext(), collection, idxDef, nodeTest, lowerKey,
                upperKey, minInclusive, maxInclusive, returnsAttributes);
            // The range scan's output is also sorted on column 0 before the operators above it are
            // added.
            tupleGenerator = new PalTupleSortOperator(context
                .getXQueryContext(), tupleGenerator, new int[1]);
          }
        } else { // arbitrary expression
          // Any other predicate, or none, scans the whole content index and sorts on column 0; no
          // select is added for it.
          tupleGenerator = new PalContentIndexScan(context
              .getXQueryContext(), collection, idxDef, nodeTest, null, null,
              true, true, returnsAttributes);
          tupleGenerator = new PalTupleSortOperator(context
              .getXQueryContext(), tupleGenerator, new int[1]);
        }
        PalOperator plan = tupleGenerator;
        if (projSpec != null) {
          // Projection is added only when there are output expressions; context size, position or
          // distinct document order then add a DdoCpCs operator that knows whether the axis is
          // reversed.
          if (projSpec.getOutputExpressions().size() > 0)
            plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan,
                tupleGenerator, true);
          if (projSpec.getContextSize() || projSpec.getContextPosition()
              || projSpec.getDistinctDocOrder()) {
            plan = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec, plan, accessOp.isReverseAxis());
          }
        }
        if (plan != null) {
          // Here the execution operator wraps the plan before the select, so when a select is
          // needed it is the outermost operator and the one pushed.
          if (PIPELINED_SCAN) {
            plan = new PalExecutionOperator(context.getXQueryContext(), plan);
          }
          if (surroundWithProjection) {
            // The select takes tupleGenerator, which is the sort or the bare scan, as its tuple
            // source.
            context.push(new PalSelectOperator(context.getXQueryContext(), predicate,
                plan, tupleGenerator, true));
          } else {
            context.push(plan);
          }
          currentPlan.setTranslated(true);
        }
      }
    } catch (XQueryException e) {
      // Any XQueryException from key inference or operator construction becomes a
      // TranslationException with the cause attached.
      throw new TranslationException(
          "Error while translating a content index access", e);
    }
  }
}
