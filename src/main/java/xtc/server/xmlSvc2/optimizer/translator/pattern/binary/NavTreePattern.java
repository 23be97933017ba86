/*
 * Maps a logical structural join whose implementation is NavTree onto a PalNavTreeOperator that
 * reads two inputs translated earlier. translate derives the axis from the join predicate, which
 * of the two tuple variables the projection returns, their tuple sizes, and whether the output
 * ordering lets the operator emit rows in an order that makes a separate tuple sort unnecessary.
 * The navigation operator is then wrapped by input-order restoring, projection, and optional
 * context and sort operators. Finally the two inputs are popped from the translation context's
 * stack, the second one first, and the wrapped result is pushed back as the translation of the
 * whole join subtree.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.StructJoinMappingHelper;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalNavTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * This pattern map structural join to a trivial NavTree physical operator
 */
public class NavTreePattern extends AbstractStructJoinPattern {

  @Override
  protected void translate(Plan currentPlan, TranslationContext context,
      ArrayList<Plan> results) throws TranslationException {

    // currentPlan has been already translated, there is nothing more to do
    if (currentPlan.isTranslated())
      return;

    StructuralJoin structJoinOp = (StructuralJoin) currentPlan;
    ArrayList<Plan> children = structJoinOp.getChildren();

    // Each guard here, including the content and CAS index checks, returns with the plan still
    // untranslated.
    if (structJoinOp.getImplementation().getOperatorType() != PhysicalOperator.NavTree)
      return;

    // Currently we do not support the NavTree for Content index scans!
    if (TranslatorHelp.isIndexAccess(children.get(0),
        PhysicalOperator.ContentIndexScan)
        || TranslatorHelp.isIndexAccess(children.get(1),
            PhysicalOperator.ContentIndexScan))
      return;

    // CAS index scans are not supported either
    if (TranslatorHelp.isIndexAccess(children.get(0),
        PhysicalOperator.CasIndexScan)
        || TranslatorHelp.isIndexAccess(children.get(1),
            PhysicalOperator.CasIndexScan))
      return;

    // Both inputs must already be on the context stack; with fewer than two operators there, the
    // plan is left untranslated.
    if (context.getSize() < 2) {
      return;
    }

    try {
      QgmProjectionSpecification projSpec = structJoinOp
          .getProjectionSpecification();
      QgmExpression predicate = structJoinOp.getPredicate();
      // The predicate must wrap an axis predicate, and its axis number is passed on to the
      // operator.
      int axis = ((QgmAxisPredicate) predicate.getExpression()).getAxis();

      ArrayList<QgmTupleVariable> tupVars = structJoinOp.getTupleVariables();
      // Index 0 is B and index 1 is A, both for the tuple variables and for the predicate's
      // references; B is the first input and A the second, which matches the pop order below.
      QgmTupleVariable tupVarA = tupVars.get(1);
      QgmTupleVariable tupVarB = tupVars.get(0);

      ArrayList<QgmTupleVariableRef> tupVarRefs = predicate
          .getTupleVariableRefs();
      QgmTupleVariableRef predTupVarRefA = tupVarRefs.get(1);
      QgmTupleVariableRef predTupVarRefB = tupVarRefs.get(0);

      // A side counts as returned only when the join's projection contains its tuple variable.
      boolean returnA = projSpec.containsTupleVariable(tupVarA.getId());
      boolean returnB = projSpec.containsTupleVariable(tupVarB.getId());

      // An input without its own projection specification counts as a tuple of one field.
      int aTupleSize = 1;
      int bTupleSize = 1;
      QgmProjectionSpecification projSpecA = tupVarA.getInput()
          .getProjectionSpecification();
      if (projSpecA != null)
        aTupleSize = projSpecA.getTupleSize(true);

      QgmProjectionSpecification projSpecB = tupVarB.getInput()
          .getProjectionSpecification();
      if (projSpecB != null)
        bTupleSize = projSpecB.getTupleSize(true);

      // rtlOrder selects the order the operator emits in; addTupleSortOperator stays true unless
      // that order already satisfies the requested output ordering.
      boolean rtlOrder = false;
      boolean addTupleSortOperator = true;

      // If only A is returned, rows are emitted in A's order, and the sort is dropped when the
      // ordering completely references A's fields.
      if (returnA && !returnB) {
        rtlOrder = true;
        if (projSpec.hasOutputOrdering()
            && StructJoinMappingHelper.orderingReferencesCompletely(projSpec
                .getOutputOrdering(), projSpec.getOutputExpressions(), tupVarA,
                aTupleSize))
          addTupleSortOperator = false;
      }
      else if (!returnA && returnB) {
        rtlOrder = false;
        if (projSpec.hasOutputOrdering()
            && StructJoinMappingHelper.orderingReferencesCompletely(projSpec
                .getOutputOrdering(), projSpec.getOutputExpressions(), tupVarB,
                bTupleSize))
          addTupleSortOperator = false;
      }
      else {
        // If both or neither side is returned, the operator keeps left-to-right order. When the
        // ordering's references do not overlap and exactly one side is covered completely, that
        // side's order is chosen and the sort is dropped; if both or neither are complete, the
        // sort stays.
        rtlOrder = false;
        if (projSpec.hasOutputOrdering()
            && !StructJoinMappingHelper.orderingReferencesOverlap(projSpec
                .getOutputOrdering(), projSpec.getOutputExpressions())) {
          boolean tupVarAcomplete = StructJoinMappingHelper
              .orderingReferencesCompletely(projSpec.getOutputOrdering(),
                  projSpec.getOutputExpressions(), tupVarA, aTupleSize);
          boolean tupVarBcomplete = StructJoinMappingHelper
              .orderingReferencesCompletely(projSpec.getOutputOrdering(),
                  projSpec.getOutputExpressions(), tupVarB, bTupleSize);
          if (tupVarAcomplete && !tupVarBcomplete) {
            rtlOrder = true;
            addTupleSortOperator = false;
          }
          else if (tupVarBcomplete && !tupVarAcomplete) {
            rtlOrder = false;
            addTupleSortOperator = false;
          }
        }
      }

      // Outer-ness is taken from A alone, and only A's projection mask from the predicate is
      // passed to the operator.
      boolean outer = tupVarA.isOuter();
      boolean useElementIndex = structJoinOp.isElementIndexAvailable();
      
      PalNavTreeOperator navTreeOp = new PalNavTreeOperator(context
          .getXQueryContext(), tupVars, axis, outer, returnA, returnB,
          predTupVarRefA.getProjectionMask(), rtlOrder, useElementIndex);
      navTreeOp.setEstimatedOutput(structJoinOp.getOutputCardinality());

      // With B of 2 fields and A of 1, when A's tuple variable is not placed after B's,
      // restoreInputOrder projects positions 2, 0, 1 and gives A0, B0, B1; otherwise the operator
      // is returned unwrapped.
      PalOperator plan = restoreInputOrder(context, structJoinOp, navTreeOp,
          bTupleSize, aTupleSize);

      // The project operator receives navTreeOp directly as well as the possibly reordered input.
      plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan,
          navTreeOp, true);

      // Unlike the access patterns, distinct document order alone does not add DdoCpCs here.
      if (projSpec.getContextSize() || projSpec.getContextPosition())
        plan = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec,
            plan);

      // A sort is added only when an output ordering exists and the chosen emit order does not
      // already satisfy it.
      if (addTupleSortOperator && projSpec.hasOutputOrdering())
        plan = new PalTupleSortOperator(context.getXQueryContext(), plan,
            projSpec.getOutputOrdering());

      // The stack is last-in first-out, so the second input comes off first. Attaching the inputs
      // after wrapping works because each wrapper refers to navTreeOp itself.
      PalOperator secondInput = context.pop();
      PalOperator firstInput = context.pop();

      PalOperator[] inputs = new PalOperator[2];
      inputs[0] = firstInput;
      inputs[1] = secondInput;

      navTreeOp.setInputOperators(inputs);

      // push the created operator (which represents the mapping of all the
      // currentPlan subtree) onto the stack. The stack references will be
      // discarded meanwhile.
      context.push(plan);

      // no more translation has to be performed
      currentPlan.setTranslated(true);
    }
    catch (XQueryException e) {
      // Any XQueryException raised while building operators is rethrown with its cause, and the
      // plan stays untranslated.
      throw new TranslationException(
          "Error while mapping a Structural Join operator to a"
              + " physical NavTree operator", e);
    }

  }
}
