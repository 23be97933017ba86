package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPathManager;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;

/**
 * This pattern represents the HTJ select operator.<br/>
 * If a running path exists for a tuple variable,
 * then a comprising path with that running path as first child is added as candidate index.
 */

public class HtjIdxPattern extends SelectIdxPattern implements Pattern {

  /**
   * Hands the operator name "QgmHtjOp" and the context to SelectIdxPattern. Only transform is
   * overridden here.
   */
  public HtjIdxPattern(AutoIndexQGMEnumerationContext context) {
    super("QgmHtjOp", context);
  }

  @Override
  public void transform(Match match) throws XQueryException {

    MatchNode qgmSelectOpMatchNode = match.getMatchNode();
    // The hit is cast to QgmSelectOp, so the matched HTJ operator must be one.
    QgmSelectOp selectOp = (QgmSelectOp) qgmSelectOpMatchNode.getHit().getHitMatchable();
    ArrayList<QgmTupleVariable> tupleVars = selectOp.getTupleVariables();

    AutoIndexRunningPathManager runningPathExisting = context.getRunningPath();

    // add a candidate index for each running path consumed by the tuple variables
    for (int ctxIndex = 0; ctxIndex < tupleVars.size(); ctxIndex++) {
      // The consumer ID is the tuple variable's ID. Tuple variables without a running path add no
      // candidate.
      AutoIndexRunningPath ctxRunningPath = runningPathExisting.pollByConsumerID(tupleVars.get(ctxIndex).getId());

      if(ctxRunningPath != null) {
        IndexBuilder.TYPE indexType = ctxRunningPath.getPath().getType();
        // The wrapper copies the child's index type and collection, e.g. a PATH child gives a PATH
        // candidate.
        AutoIndexPath autoPath = new AutoIndexPath(indexType, ctxRunningPath.getPath().getCollection());
        autoPath.addFirstChild(ctxRunningPath.getPath());
        context.addCandidateIndex(autoPath);
      }
    }
  }

}
