/*
 * Turns a Split plan node into a PalSplitOperator whose input is the operator popped from the
 * translation stack. When PIPELINED_SPLIT is set, that input is first wrapped in a
 * PalExecutionOperator. The parent receives a PalSplitAdapter over the split rather than the split
 * itself. The split is also recorded in the context under the node's QGM id, where SplitRef nodes
 * with the same id look it up.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;

public final class SplitPattern extends AbstractPattern {

    public SplitPattern() {
        PatternNode node;
        node = new PatternNode(Split.class);
        super.setParentNode(node);
    }

    @Override
    protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results)
            throws TranslationException {
        PalSplitOperator split = null;

        if (currentPlan instanceof Split) {
            Split splitPlan = (Split) currentPlan;
            try {
                // The split is created before popping, so a failing constructor leaves the stack
                // unchanged.
                split = new PalSplitOperator(context.getXQueryContext());
                PalOperator popped = context.pop();
                PalOperator op = PIPELINED_SPLIT ? new PalExecutionOperator(context.getXQueryContext(), popped)
                        : popped;
                split.setInput(op);

                // Only the adapter goes on the stack; the split operator itself is reachable
                // through the context's split-subtree record.
                PalSplitAdapter adapter = new PalSplitAdapter(split);
                context.push(adapter);
                context.addSplitSubtree(splitPlan.getQgmID(), split);
            } catch (XQueryException e) {
                throw new TranslationException("Could not translate Split operator", e);
            }
        }
    }
}
