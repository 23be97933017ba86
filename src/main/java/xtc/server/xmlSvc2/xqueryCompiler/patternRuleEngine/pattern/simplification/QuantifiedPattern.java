package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryQuantifiedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxquerySatisfiesExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;

/**
 * The QuantifiedPattern removes unreferenced "in" bindings
 */
public class QuantifiedPattern extends AbstractPattern implements Pattern {

    /**
     * Matches quantified expressions so that in-bindings not named in the satisfies expression can
     * be dropped.
     */
    public QuantifiedPattern() {
        // create a pattern that matches quantified expressions with unused in-bindings...
        patternRoot = new PatternNode("XTCxqueryQuantifiedExpr", null, 1, 1, null); // pattern root node, occurs exactly once whithin a parent node..
        PatternNode inBindedExpr = new PatternNode("XTCxqueryInBindingExpr", patternRoot, 0, 2, null);
        PatternNode satisfies = new PatternNode("XTCxquerySatisfiesExpr", patternRoot, 0, 1, null);
        PatternNode satisfiesVarRef = new PatternNode("XTCxqueryVarRef", satisfies, 1, 3, null);
        patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XQueryException {

        //=== get the top level match node:
        MatchNode quantifiedExprMatchNode = match.getMatchNode();
        XTCxqueryQuantifiedExpr quantifiedExpr = (XTCxqueryQuantifiedExpr) quantifiedExprMatchNode.getHit().getHitMatchable();

        //=== retrieve the InBindingExprs:
        ArrayList<MatchNode> inBindingExprMatchNodes = quantifiedExprMatchNode.getMatchNodes("XTCxqueryInBindingExpr");

        //=== find variable references within the satisfies-expression:
        MatchNode satisfiesExprMatchNode = quantifiedExprMatchNode.getMatchNode(0, "XTCxquerySatisfiesExpr");
        // Only names are collected: a binding is kept if its name appears anywhere in the
        // satisfies expression.
        ArrayList<MatchNode> varRefMatchNodes = satisfiesExprMatchNode.getMatchNodes("XTCxqueryVarRef");
        // A set, so repeated references to one variable count once.
        HashSet<String> varRefNames = new HashSet<String>(varRefMatchNodes.size());
        for (MatchNode varRefMatchNode : varRefMatchNodes) {
            varRefNames.add(((XTCxqueryVarRef) varRefMatchNode.getHit().getHitMatchable()).getQName());
        }

        //=== remove unused (not contained within varRefNames) binding expressions that are not followed by a kept binding,
        //=== since a later binding may refer to an earlier one:
        boolean laterBindingKept = false;
        for (int i = inBindingExprMatchNodes.size() - 1; i >= 0; i--) {
            XTCxqueryInBindingExpr inBindingExpr = (XTCxqueryInBindingExpr) inBindingExprMatchNodes.get(i).getHit().getHitMatchable();
            if (laterBindingKept || varRefNames.contains(inBindingExpr.getQName())) {
                laterBindingKept = true;
            } else {
                // remove in-binding from phrase
                quantifiedExpr.removeInBindingExpr(inBindingExpr);
            }
        }

        //=== If there are now 0 bindings the quantified expression must be removed and replaced by it's (only) satisfies-expression:
        if (quantifiedExpr.isEmpty()) {
            Matchable parent = quantifiedExpr.getParent();
            if (parent != null) {
            	// The parent receives the expression inside the satisfies clause, not the
            	// satisfies wrapper.
            	XTCxqueryExpression expr = ((XTCxquerySatisfiesExpr) satisfiesExprMatchNode.getHit().getHitMatchable()).getExpression();
            	parent.replaceChild(quantifiedExpr, expr);
            }
        }


    }


}
