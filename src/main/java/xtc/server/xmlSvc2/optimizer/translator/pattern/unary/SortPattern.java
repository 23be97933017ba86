/*
 * Turns a Sort plan node into a PalTupleSortOperator over the operator on top of the translation
 * stack, using the Sort node's order spec. When that operator is already a tuple sort, it is
 * pushed back unchanged instead of being wrapped in a second sort.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;

public final class SortPattern extends AbstractPattern {
    @SuppressWarnings("unchecked")
    public SortPattern() {
        PatternNode node;
        node = new PatternNode(Sort.class);
        super.setParentNode(node);
    }

    @Override
    protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results)
            throws TranslationException {

        // Exactly one operator is popped for every Sort node, and exactly one is pushed back on
        // both branches.
        if (currentPlan instanceof Sort) {
            PalOperator input = context.pop();
            try {
                // only create a new Sort Operator, if there isn't already a sort operator right
                // under this one.
                if (!(input instanceof PalTupleSortOperator)) {
                    PalTupleSortOperator sort = new PalTupleSortOperator(context.getXQueryContext(),
                            input, ((Sort) currentPlan).getOrderSpec());
                    context.push(sort);
                    currentPlan.setTranslated(true);
                } else {
                    context.push(input);
                }
            } catch (XQueryException e) {
                // Failure to build the operator ends translation with a fixed message.
                throw new TranslationException("Could not translate sort plan");
            }
        }
    }
}
