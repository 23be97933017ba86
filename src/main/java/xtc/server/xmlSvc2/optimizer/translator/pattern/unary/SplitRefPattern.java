/*
 * Resolves a SplitRef plan node by its QGM id without popping anything. If a split with that id
 * was already recorded, a new adapter over it is pushed. Otherwise a PalSplitRef placeholder is
 * pushed and recorded under the id.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitRef;

public final class SplitRefPattern extends AbstractPattern {

    public SplitRefPattern() {
        PatternNode node;
        node = new PatternNode(SplitRef.class);
        super.setParentNode(node);
    }

    @Override
    protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results)
            throws TranslationException {
        if (currentPlan instanceof SplitRef) {
            PalSplitOperator split = null;
            int id = currentPlan.getQgmID();

            // A null result means no Split with this id has been translated yet at this point.
            PalSplitOperator splitOp = context.getSplitSubtree(id);
            if (splitOp != null) {
                context.push(new PalSplitAdapter(splitOp));
            } else {
                PalSplitRef splitRef = new PalSplitRef(id);
                context.push(splitRef);
                context.addSplitRef(id, splitRef);
            }
            // The node is marked translated on both branches.
            currentPlan.setTranslated(true);
        }
    }
}
