/*
 * Turns the running paths that a group-by operator's tuple variables consume into candidate
 * indexes. The matcher accepts only group-by operators with at least one tuple variable. transform
 * looks up, for each tuple variable, the running path whose consumer ID equals that variable's ID,
 * using pollByConsumerID. Each path found is wrapped as the first child of a new path with the
 * same index type and collection, and that wrapper is added as a candidate.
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

/**
 * This pattern represents the index enumeration for the GroupBy operator.<br/>
 * <br/>
 * If a running path exists for a tuple variable,
 * then a comprising path with that running path as first child is added as candidate index.
 */
public class GroupByIdxPattern extends AbstractPattern implements Pattern {

  /**
   * Shared enumeration state that holds the running paths recorded by access patterns and collects
   * the candidates added here.
   */
  protected AutoIndexQGMEnumerationContext context;

  public GroupByIdxPattern(AutoIndexQGMEnumerationContext context) {
    this.context = context;

    ProgrammedMatcher isNodeAccess=new ProgrammedMatcher() {

      @Override
      public boolean match(PatternNodeHit hit) {

        QgmGroupByOp groupByOp = (QgmGroupByOp) hit.getHitMatchable();

        // A group-by with no tuple variables is rejected, since transform would have no IDs to
        // look up.
        if(groupByOp.getNoOfTupleVariables() == 0)
          return false;

        return true;
      }
    };

    patternRoot=new PatternNode("QgmGroupByOp",
                                null,
                                1,
                                1,
                                isNodeAccess);

    patternNodes=this.exposePatternNodes();
  }

  @Override
  public void transform(Match match) throws XQueryException {

    MatchNode qgmgroupByOpMatchNode = match.getMatchNode();
    QgmGroupByOp groupByOp = (QgmGroupByOp) qgmgroupByOpMatchNode.getHit().getHitMatchable();
    ArrayList<QgmTupleVariable> tupleVars = groupByOp.getTupleVariables();

    AutoIndexRunningPathManager runningPathExisting = context.getRunningPath();

    // add a candidate index for each running path consumed by the tuple variables
    for (int ctxIndex = 0; ctxIndex < tupleVars.size(); ctxIndex++) {
      // Variables with no running path stored under their ID get null and add no candidate.
      AutoIndexRunningPath ctxRunningPath = runningPathExisting.pollByConsumerID(tupleVars.get(ctxIndex).getId());

      if(ctxRunningPath != null) {
        // The wrapper takes the running path's type, so a CAS running path for tuple variable 3
        // yields a CAS candidate with that path as its first child.
        IndexBuilder.TYPE indexType = ctxRunningPath.getPath().getType();
        AutoIndexPath autoPath = new AutoIndexPath(indexType, ctxRunningPath.getPath().getCollection());
        autoPath.addFirstChild(ctxRunningPath.getPath());
        context.addCandidateIndex(autoPath);
      }
    }
  }
}
