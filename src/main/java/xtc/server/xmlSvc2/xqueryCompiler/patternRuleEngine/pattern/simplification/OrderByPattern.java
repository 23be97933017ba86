/*
 * Drops order-by specs whose sort key contains no variable reference. The pattern matches an
 * order-by clause, its spec list, the specs and the variable references under each spec. Transform
 * visits the collected spec match nodes and removes from the list each spec that has no reference
 * match node. Once the list is empty, it removes the whole order-by clause from its parent for/let
 * clause.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpecList;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;

/**
 * The OrderByPattern removes order by specs if they do not contain variable references
 */
public class OrderByPattern extends AbstractPattern implements Pattern {
    public OrderByPattern() {
        // create pattern
        patternRoot = new PatternNode("XTCxqueryOrderByClause", null, 1, 1, null);
        PatternNode orderSpecList = new PatternNode("XTCxqueryOrderSpecList", patternRoot, 0, 1, null);
        // Specs are collected with their nested variable references so transform can tell them
        // apart by reference count alone.
        PatternNode orderSpecNode = new PatternNode("XTCxqueryOrderSpec", orderSpecList, 0, 2, null);
        PatternNode orderByVarRef = new PatternNode("XTCxqueryVarRef", orderSpecNode, 1, 3, null);
        patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XQueryException {

        MatchNode orderByClauseMatchNode = match.getMatchNode();
        
        MatchNode orderSpecListMatchNode = orderByClauseMatchNode.getMatchNode(0, "XTCxqueryOrderSpecList");

        XTCxqueryOrderSpecList orderSpecList = (XTCxqueryOrderSpecList) orderSpecListMatchNode.getHit().getHitMatchable();
        
        // Iterates the match nodes, not the spec list itself, so removing specs from the list does
        // not disturb this loop.
        ArrayList<MatchNode> orderSpecMatchNodes = orderSpecListMatchNode.getMatchNodes("XTCxqueryOrderSpec");
        
    	for (MatchNode orderSpecMatchNode : orderSpecMatchNodes) {
    		// For example, order by 1, $x removes the spec 1 and keeps $x; order by 1 alone
    		// empties the list.
    		if (orderSpecMatchNode.getMatchNodes("XTCxqueryVarRef").size() == 0) {
    			orderSpecList.removeSpec((XTCxqueryOrderSpec) orderSpecMatchNode.getHit().getHitMatchable());
    			// Checked after each removal, so the clause is dropped as soon as the last spec
    			// goes.
    			if (orderSpecList.isEmpty()) {
    				// The order-by clause's parent is cast to a for/let clause, which owns the
    				// order-by clause.
    				XTCxqueryForLetClause forLetClause = (XTCxqueryForLetClause) orderByClauseMatchNode.getHit().getHitMatchable().getParent();
    				forLetClause.removeOrderByClause();
    			}
    		}
    	}
        
    }

}
