/*
 * Turns an Unnest plan node into a PalUnnestingOperator fed by the single operator on top of the
 * translation stack. The input tuple size comes from the first tuple variable's input projection,
 * and the unnest position from the first nesting reference's projection mask. The group tuple size
 * starts at 1 and grows by one each for a position and a last function in that projection.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnnestingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public final class UnnestPattern extends AbstractPattern {

    @SuppressWarnings("unchecked")
    public UnnestPattern() {
        PatternNode node;
        node = new PatternNode(Unnest.class);
        super.setParentNode(node);
    }

    @Override
    protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results)
            throws TranslationException {
        try {
            if (currentPlan instanceof Unnest) {
                Unnest unnestOp = (Unnest) currentPlan;
                ArrayList<QgmTupleVariable> tupVars = unnestOp.getTupleVariables();
                // Only the first tuple variable's input operator is consulted for sizes and
                // function flags, so an empty tuple variable list fails here.
                QgmOperator inputOp = tupVars.get(0).getInput();
                int inputTupleSize = inputOp.getProjectionSpecification()
                        .getTupleSize(false);

                QgmNestingSpecification nestSpec = unnestOp.createAndGetNestingSpecification();
                // -1 stands for the case where the nesting spec has no nest refs.
                int unnestPos = -1;
                if (nestSpec.getNestRefs() != null) {
                    unnestPos = nestSpec.getNestRefs().get(0).getProjectionMask();
                }

                // For example, a projection with both a position and a last function gives 3, and
                // one with neither gives 1.
                int groupTupleSize = 1;
                if (inputOp.getProjectionSpecification().hasPositionFunction()) {
                    groupTupleSize++;
                }
                if (inputOp.getProjectionSpecification().hasLastFunction()) {
                    groupTupleSize++;
                }
                PalUnnestingOperator palUnnestingOp = new PalUnnestingOperator(
                        context.getXQueryContext(), 
                        tupVars, unnestPos, inputTupleSize, groupTupleSize);

                PalOperator plan = palUnnestingOp;
                // The walk starts at the new unnesting operator; the cast below requires the
                // operator found at the bottom to be a tuple generator.
                PalAbstractOperator bottom = (PalAbstractOperator) plan;
                while (bottom.getInput() != null) {
                    bottom = (PalAbstractOperator) bottom.getInput();
                }

                // Popping happens only after the operator is built, so a failing constructor
                // leaves the stack unchanged.
                PalOperator input = context.pop();

                ((PalAbstractTupleGenerator) bottom).setInputOperators(new PalOperator[] { input });
                // The popped operator is set both as the generator's one-element input array and
                // as its plain input.
                bottom.setInput(input);

                context.push(plan);
                currentPlan.setTranslated(true);
            }
        } catch (XQueryException e) {
            // Any XQueryException from these steps becomes a TranslationException with a fixed
            // message.
            throw new TranslationException("Error while translating the unnest operator");
        }
    }
}
