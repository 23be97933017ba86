/*
 * Removes the positional variable from a for clause's in-binding when no clause of that for clause
 * refers to it. The pattern roots at a for clause and accepts an in-binding only when it declares
 * a positional variable. It also collects variable references under optional where, order-by and
 * return clauses. Transform stores the positional name in a field, then scans the variable
 * references in each of those three clauses against it. The name must be stored before the helper
 * runs, because the helper reads the field.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;

/**
 * The ForAtPattern removes an unused positional variable in the parent for clause
 */
public class ForAtPattern extends AbstractPattern implements Pattern {

    /**
     * Positional variable name of the current match; it is set in transform before any
     * containsPosVar call and is overwritten by every later match.
     */
    private String posVarName = null;

    public ForAtPattern() {
        // create pattern
        // for-clauses are the pattern roots but only if they declare a positional variable...
        patternRoot = new PatternNode("XTCxqueryForClause", null, 1, 1, null); // pattern root node, occurs exactly once whithin a parent node..
        // Attached only to the in-binding node, so the cast below always sees an in-binding;
        // clauses without a positional variable fail here and are never transformed.
        ProgrammedMatcher atDeclPM = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit hit) {
                // select a For clause if it contains an At declaration..
                XTCxqueryInBindingExpr inBinding = (XTCxqueryInBindingExpr) hit.getHitMatchable();
                return inBinding.hasPosVar();
            }
        };
        PatternNode inBinding = new PatternNode("XTCxqueryInBindingExpr", patternRoot, 0, 1, atDeclPM);

        PatternNode whereClause = new PatternNode("XTCxqueryWhereClause", patternRoot, 0, 3, null);
        // Variable references under the where clause are collected so transform can compare their
        // names without walking the tree again.
        PatternNode whereVarRef = new PatternNode("XTCxqueryVarRef", whereClause, 1, 3, null);

        PatternNode orderByClause = new PatternNode("XTCxqueryOrderByClause", patternRoot, 0, 3, null);
        PatternNode orderByVarRef = new PatternNode("XTCxqueryVarRef", orderByClause, 1, 3, null);

        PatternNode defaultReturn = new PatternNode("XTCxqueryReturnClause", patternRoot, 0, 1, null);
        PatternNode returnVarRef = new PatternNode("XTCxqueryVarRef", defaultReturn, 1, 3, null);
        patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XQueryException {

        //=== get the top level match node:
        MatchNode forClauseMatchNode = match.getMatchNode();

        //=== find in-binding expression:
        MatchNode inBindingExprMatchNode = forClauseMatchNode.getMatchNode(0, "XTCxqueryInBindingExpr");
        // The in-binding node is always present, because the matcher above only accepts
        // in-bindings that have a positional variable.
        XTCxqueryInBindingExpr inBindingExpr = (XTCxqueryInBindingExpr) inBindingExprMatchNode.getHit().getHitMatchable();
        // Must happen before the containsPosVar calls, which read this field.
        posVarName = inBindingExpr.getPosVar();

        boolean retainPosVar = false;

        //=== try to find where-, order-by- and return-clause:
        MatchNode whereClauseMatchNode = forClauseMatchNode.getMatchNode(0, "XTCxqueryWhereClause");
        MatchNode orderByClauseMatchNode = forClauseMatchNode.getMatchNode(0, "XTCxqueryOrderByClause");
        // Any of these three may be absent; containsPosVar treats null as "no reference".
        MatchNode returnClauseMatchNode = forClauseMatchNode.getMatchNode(0, "XTCxqueryReturnClause");

        //=== posVar is not used => remove it:
        if (!containsPosVar(whereClauseMatchNode) && !containsPosVar(orderByClauseMatchNode)
                && !containsPosVar(returnClauseMatchNode)) {
            inBindingExpr.removePosVar();
        }

    }

    /**
     * Returns true as soon as one collected variable reference under the node has the stored
     * positional name; a null node or an empty reference list gives false.
     */
    private boolean containsPosVar(MatchNode matchNode) throws XQueryException {

        if (matchNode != null) {
            ArrayList<MatchNode> varRefMatchNodes = matchNode.getMatchNodes("XTCxqueryVarRef");
            for (MatchNode varRefMatchNode : varRefMatchNodes) {
                XTCxqueryVarRef varRef = (XTCxqueryVarRef) varRefMatchNode.getHit().getHitMatchable();
                // Exact string equality of qualified names; only references captured as match
                // nodes under the given clause are checked.
                if (varRef.getQName().equals(posVarName)) {
                    return true;
                }
            }
        }

        return false;

    }

}
