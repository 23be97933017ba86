/*
 * Links running paths to the tuple variables that consume them. Every tuple variable node matches,
 * and transform stamps the variable's ID as consumer ID on the first running path found below the
 * variable's dewey ID. The select and set patterns look paths up by that consumer ID, so they
 * depend on this stamping having happened for their tuple variables.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPath;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;

public class TupleVarIdxPattern extends AbstractPattern implements Pattern {

    private AutoIndexQGMEnumerationContext context;

    public TupleVarIdxPattern(AutoIndexQGMEnumerationContext context) {
        
        this.context = context;

        ProgrammedMatcher isNodeAccess = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit hit) {
                QgmTupleVariable tupleVar = (QgmTupleVariable) hit
                        .getHitMatchable();
                return true;
            }
        };

        // Matches every QgmTupleVariable node, since the matcher accepts each hit.
        patternRoot = new PatternNode("QgmTupleVariable", null, 1, 1,
                isNodeAccess);
        patternNodes = exposePatternNodes();
    }

    @Override
    public void transform(Match match) throws XQueryException {
        MatchNode qgmTupleVarMatchNode = match.getMatchNode();
        QgmTupleVariable tupleVar = (QgmTupleVariable) qgmTupleVarMatchNode.getHit().getHitMatchable();
        // Takes the first running path among the descendants of this tuple variable's dewey ID;
        // when there is none, the variable consumes nothing and nothing changes.
        AutoIndexRunningPath runningPath = context.getRunningPath()
            .getFirstDescendentByDeweyID(match.getMatchNode().getHit().getHitDeweyId());
        if (runningPath != null)
            runningPath.setConsumerId(tupleVar.getId());
    }
}
