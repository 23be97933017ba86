/*
 * Turns each running path consumed by a tuple variable of a matched set operator into a standalone
 * candidate index, without pairing paths or creating new running paths. The matcher rejects
 * operators with no tuple variables. transform then polls each tuple variable's running path by
 * consumer ID from the shared context, wraps it in a new path of the same type and collection, and
 * registers that on the context.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPathManager;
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;

public class SetIdxPattern extends AbstractPattern implements Pattern  {

    /**
     * Enumeration context holding the running paths and the candidate indexes
     */
    protected AutoIndexQGMEnumerationContext context;
    
    /**
     * Constructor
     * @param context the {@link AutoIndexQGMEnumerationContext}
     */
    public SetIdxPattern(AutoIndexQGMEnumerationContext context) {
        this.context = context;
        // Rejects matched operators without tuple variables, since transform would find no running
        // paths for them.
        ProgrammedMatcher isNodeAccess = new ProgrammedMatcher() {

            @Override
            public boolean match(PatternNodeHit hit) {
                //is operator with at least one tuple variable
                QgmGroupByOp groupByOp = (QgmGroupByOp) hit.getHitMatchable();
                if (groupByOp.getNoOfTupleVariables() == 0)
                    return false;
                return true;
            }
        };

        // Matches operator nodes named QgmSetOp.
        patternRoot = new PatternNode("QgmSetOp", null, 1, 1,
                isNodeAccess);
        patternNodes = exposePatternNodes();
    }
    
    /* (non-Javadoc)
     * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern#transform(xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match)
     */
    @Override
    public void transform(Match match) throws XQueryException {

        // get the selectOp
        MatchNode  qgmSelectOpMatchNode = match.getMatchNode();
        QgmSelectOp selectOp = (QgmSelectOp)qgmSelectOpMatchNode.getHit().getHitMatchable();

        // go through each tuple variable
        ArrayList<QgmTupleVariable> tupleVars = selectOp.getTupleVariables();
        AutoIndexRunningPathManager runningPathExisting = 
            context.getRunningPath();
        
        // Unlike the select pattern, this applies no PATH-to-CAS upgrade, no document-only check
        // and no context/user pairing; each polled path gives exactly one candidate.
        for (int ctxIndex = 0; ctxIndex < tupleVars.size(); ctxIndex ++) {
            // Looks the path up by the tuple variable's ID as consumer ID; a variable with no such
            // path is skipped.
            AutoIndexRunningPath ctxRunningPath = 
                runningPathExisting.pollByConsumerID(tupleVars.get(ctxIndex).getId());
            
            // no running path is consumed by this tuple variable
            if (ctxRunningPath == null) {
                continue;
            }
            IndexBuilder.TYPE indexType = ctxRunningPath.getPath().getType();
            AutoIndexPath autoPath = 
                new AutoIndexPath(indexType, 
                        ctxRunningPath.getPath().getCollection());
            // The candidate keeps the polled path's index type and collection, and no statistics
            // are set on it here.
            autoPath.addFirstChild(ctxRunningPath.getPath());
            context.addCandidateIndex(autoPath);
        }
    }
}
