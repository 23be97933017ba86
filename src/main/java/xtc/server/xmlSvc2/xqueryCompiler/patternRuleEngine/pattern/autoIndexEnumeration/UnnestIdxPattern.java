/*
 * Turns the paths read by a select operator's tuple variables into candidate indexes. For each
 * tuple variable of the matched QgmSelectOp, transform asks the context's running path manager for
 * the path stored under that variable's id. When such a path exists, transform places it under a
 * new root AutoIndexPath with the same index type and collection, and adds that root to the
 * context as a candidate index.
 */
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
 * This index enumeration pattern creates unnest candidate indexes for all
 * path que being in use by select-operators, i.e. "for" clauses.
 *
 */
public class UnnestIdxPattern extends SelectIdxPattern implements Pattern {

	public UnnestIdxPattern(AutoIndexQGMEnumerationContext context) {
		super("QgmSelectOp",context);
	}

	@Override
	public void transform(Match match) throws XQueryException {
		MatchNode qgmSelectOpMatchNode = match.getMatchNode();
		// The cast relies on the superclass being built for the type name QgmSelectOp.
		QgmSelectOp selectOp = (QgmSelectOp) qgmSelectOpMatchNode.getHit().getHitMatchable();
		ArrayList<QgmTupleVariable> tupleVars = selectOp.getTupleVariables();
		AutoIndexRunningPathManager runningPathExisting = context.getRunningPath();

		for (int ctxIndex = 0; ctxIndex < tupleVars.size(); ctxIndex++) {
			// Tuple variable ids act as consumer ids, so each variable finds the path that it
			// consumes.
			AutoIndexRunningPath ctxRunningPath = runningPathExisting.pollByConsumerID(tupleVars.get(ctxIndex).getId());

			// A variable with no running path yields no candidate.
			if (ctxRunningPath != null) {
				IndexBuilder.TYPE indexType = ctxRunningPath.getPath().getType();
				AutoIndexPath autoPath = new AutoIndexPath(indexType, ctxRunningPath.getPath().getCollection());
				// The running path becomes the first child of the new root.
				autoPath.addFirstChild(ctxRunningPath.getPath());
				context.addCandidateIndex(autoPath);
			}
		}
	}
}
