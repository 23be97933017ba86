/*
 * Enumerates candidate indexes for a select-like operator from the running paths its tuple
 * variables consume, and builds new running paths for enclosing operators. transform first walks
 * the predicate through traversePredicate to record axis relations between pairs of tuple
 * variables and which tuple variables the predicate references. It then pairs each tuple
 * variable's running path with those of later tuple variables, and createAutoPath combines each
 * context and user path into a candidate registered on the shared context. A path that pairs with
 * nothing is registered on its own. Afterwards the running paths below this operator are removed,
 * and new paths are pushed back into the context's running path manager only for projected or
 * exists-referenced tuple variables.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.autoIndexEnumeration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.autoIndex.AIStats;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPathManager;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class SelectIdxPattern extends AbstractPattern implements Pattern  {

    /**
     * Enumeration context holding the running paths and the candidate indexes
     */
    protected AutoIndexQGMEnumerationContext context;
    /**
     * Maps the dewey ID of each axis predicate to a three-element list [first tuple variable ID,
     * second tuple variable ID, axis]. addTupleVarForAxis fills it and getTupleVarsRelatedAxis
     * reads it; nothing in this class removes entries, so they persist across transform calls.
     */
    private Map<LightID, List<Integer>> tupleVarIdsForAxisPredicate;
    /**
     * IDs of non-exists tuple variables referenced in a predicate. A PATH running path tied to one
     * of them is upgraded to the CAS index type. A point or range predicate on a context variable
     * adds an extra CONTENT candidate.
     */
    private Set<Integer> tupleVarInPredicate;
    /**
     * Exists tuple variables referenced in a predicate; their new running paths are propagated
     * outward even when the projection does not reference them.
     */
    private Set<QgmTupleVariable> tupleVarInExistExtension;
    
    /**
     * Constructor
     * @param context the {@link AutoIndexQGMEnumerationContext}
     */
    public SelectIdxPattern(AutoIndexQGMEnumerationContext context) {
        // Matches nodes named QgmSelectOp; StructJoinIdxPattern reuses the same logic with a
        // different node name through the protected constructor.
        this("QgmSelectOp", context);
    }
    
    /**
     * Constructor
     * @param patternClazzName the name of pattern class
     * @param context the {@link AutoIndexQGMEnumerationContext}
     */
    protected SelectIdxPattern (String patternClazzName, AutoIndexQGMEnumerationContext context) {
        this.context = context;
        ProgrammedMatcher isNodeAccess = new ProgrammedMatcher() {

            @Override
            public boolean match(PatternNodeHit hit) {
                //is select operator with at least one tuple variable
                QgmSelectOp selectOp = (QgmSelectOp) hit.getHitMatchable();
                // An operator without tuple variables has no running paths to combine, so it is
                // rejected before transform runs.
                if (selectOp.getNoOfTupleVariables() == 0)
                    return false;
                return true;
            }
        };

        patternRoot = new PatternNode(patternClazzName, null, 1, 1,
                isNodeAccess);
        patternNodes = exposePatternNodes();
        tupleVarIdsForAxisPredicate = new HashMap<LightID, List<Integer>>();
        tupleVarInPredicate = new HashSet<Integer>();
        tupleVarInExistExtension = new HashSet<QgmTupleVariable>();
    }
    
    /* (non-Javadoc)
     * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern#transform(xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match)
     */
    @Override
    public void transform(Match match) throws XQueryException {

        // get the selectOp
        MatchNode  qgmSelectOpMatchNode = match.getMatchNode();
        QgmSelectOp selectOp = (QgmSelectOp)qgmSelectOpMatchNode.getHit().getHitMatchable();
        
        QgmExpression predicate = null;
        QgmProjectionSpecification projSpec = null;
        // collect the tuple variables referenced in the predicate and
        // the axis relations between tuple variables
        if (selectOp.hasPredicate())  {
            predicate = selectOp.getPredicate();
            // The predicate is walked before the pairing loop so that getTupleVarsRelatedAxis and
            // the tupleVarInPredicate checks see this operator's relations.
            traversePredicate(predicate);
        }
        
        context.getXqueryContext();
        // Every running path created here is tagged with this operator's dewey ID, which is also
        // the scope later passed to removeDescendentsByDeweyId.
        LightID   thisDeweyID = match.getMatchNode().getHit().getHitDeweyId();

        // go through each context tuple variable and its users
        ArrayList<QgmTupleVariable> tupleVars = selectOp.getTupleVariables();
        // Collects the new running paths per tuple variable; they stay local unless copied into
        // runningPathExisting at the end.
        Map<QgmTupleVariable, AutoIndexRunningPathManager> newRunningPath = 
            new HashMap<QgmTupleVariable, AutoIndexRunningPathManager>();
        AutoIndexRunningPathManager runningPathExisting = 
            context.getRunningPath();
        QgmSortingSpecification sortingSpec = selectOp.getSortingSpecification();
        
        // Each tuple variable is taken in turn as a possible context and compared only with the
        // variables after it, so each unordered pair is examined once; for three variables the
        // pairs are (0,1), (0,2) and (1,2).
        for (int ctxIndex = 0; ctxIndex < tupleVars.size(); ctxIndex ++) {
            boolean created = false;
            // Only this variable's own path is polled; the later variables' paths are fetched with
            // getByConsumerID rather than polled.
            AutoIndexRunningPath ctxRunningPath = 
                runningPathExisting.pollByConsumerID(tupleVars.get(ctxIndex).getId());
            
            // no running path is consumed by this tuple variable
            if (ctxRunningPath == null) {
                continue;
            }
            for (int ctxUser = ctxIndex + 1; ctxUser < tupleVars.size(); ctxUser++) {
                AutoIndexRunningPath usrRunningPath = runningPathExisting
                        .getByConsumerID(tupleVars.get(ctxUser).getId());
                if (usrRunningPath == null) 
                    continue;

                AutoIndexRunningPath runningPathContext = null, runningPathContextUser = null;
                boolean sequence = false;
                // axis relating the two tuple variables, -1 if there is none
                int infix = getTupleVarsRelatedAxis(tupleVars.get(ctxIndex).getId(),
                        tupleVars.get(ctxUser).getId());
                int tupleVarUsrIndex = ctxUser;
                // This initial value is overwritten by every branch below that does not skip the
                // pair.
                boolean earlierTupleContext = infix != -1 ? tupleVars.get(ctxIndex).getId() < tupleVars
                        .get(ctxUser).getId()
                        : false;
                // Decides which path is the context of the other. A direct context/consumer link
                // in either direction decides it; otherwise an axis predicate makes the tuple
                // variable with the smaller ID the context; pairs with no relation are skipped.
                if (usrRunningPath.getContextId() == ctxRunningPath.getConsumerId()) {
                    //the current tuple variable is the context of the user tuple variable;
                    //skip it if it is used in the order by clause
                    if (sortingSpec != null && sortingSpec.containsTupVar(tupleVars.get(ctxIndex).getId())) {
                        continue;
                    }
                    earlierTupleContext = true;
                } else if (ctxRunningPath.getContextId() == usrRunningPath.getConsumerId()) {
                    earlierTupleContext = false;
                } else if (infix != -1) {
                    //tuple variables related only through an axis predicate
                    earlierTupleContext = tupleVars.get(
                            ctxIndex).getId() < tupleVars
                            .get(ctxUser).getId();
                } else {
                    continue; 
                }

                // The context side decides whether the combined path gets sequence statistics (the
                // context tuple variable is a for or for-all binding), and tupleVarUsrIndex names
                // the user tuple variable that will own the new running path.
                if (earlierTupleContext) {
                    runningPathContextUser = usrRunningPath;
                    runningPathContext = ctxRunningPath;
                    sequence = tupleVars.get(ctxIndex).isFor() || tupleVars.get(ctxIndex).isForAll();
                } else {
                    runningPathContextUser = ctxRunningPath;
                    runningPathContext = usrRunningPath;
                    sequence = tupleVars.get(ctxUser).isFor() || tupleVars.get(ctxUser).isForAll();
                    tupleVarUsrIndex = ctxIndex;
                }

                if (runningPathContext != null && runningPathContextUser != null) {
                    if (runningPathContext.getPath().getType() == IndexBuilder.TYPE.CAS) {
                        // no combined index is derived from a CAS context path
                        continue;
                    } else {
                        IndexBuilder.TYPE indexType = runningPathContextUser.getPath().getType();
                        // The upgrade tests the variable at ctxUser even when the pair was
                        // swapped; for example, a PATH user path with that variable's ID in
                        // tupleVarInPredicate yields a CAS index type.
                        if (indexType == IndexBuilder.TYPE.PATH 
                                && tupleVarInPredicate.contains(tupleVars.get(ctxUser).getId()))
                            indexType = IndexBuilder.TYPE.CAS;
                        if (!runningPathContextUser.getPath().getPathExpr().getSteps().isEmpty()) {
                            infix = getTupleVarsRelatedAxis(tupleVars.get(ctxIndex).getId(),
                                    tupleVars.get(ctxUser).getId());                            
                        }
                        
                        // createAutoPath also registers a clone of the combined path as a
                        // candidate index.
                        AutoIndexPath autoPath = createAutoPath(indexType, infix,
                                runningPathContext, runningPathContextUser, sequence);
                        // The new running path keeps the context path's context ID and gets
                        // consumer ID -1 instead of a tuple variable's ID, unlike the standalone
                        // path built below.
                        AutoIndexRunningPath newPath = new AutoIndexRunningPath(
                                thisDeweyID, runningPathContext.getContextId(), -1,
                                autoPath);
                        addToNewRunningPath(newRunningPath, 
                                tupleVars.get(tupleVarUsrIndex), newPath);
                        // When the context variable takes part in a point or range predicate, an
                        // extra CONTENT candidate is built from the last step of the context path,
                        // using its element name and VocID together with the pair's axis.
                        if (tupleVarInPredicate.contains(tupleVars.get(ctxIndex).getId())
                                && IndexMatchingUtil.checkPointOrRangePredicate(predicate.getExpression())) {
                            SimplePathExpr.Step lastStep = runningPathContext.getPath()
                                    .getPathExpr().getSteps().get(runningPathContext.getPath().getPathExpr().getSteps().size() - 1);
                            autoPath = new AutoIndexPath(IndexBuilder.TYPE.CONTENT, 
                                    runningPathContext.getPath().getCollection(), infix, 
                                    lastStep.getElementName(), lastStep.getVocID());
                            autoPath.setPathStat(new AIStats(1, sequence));
                            context.addCandidateIndex(autoPath);
                        }
                        // Marks that this context path took part in at least one combined path,
                        // which suppresses the standalone handling below.
                        created = true;
                    }
                }
            }
            if (!created) {
                // no combined path was created, so the context path is kept on its own
                IndexBuilder.TYPE indexType = ctxRunningPath.getPath().getType();
                // Same PATH-to-CAS upgrade as in the pairing loop, here for the context variable
                // itself.
                if (indexType == IndexBuilder.TYPE.PATH
                        && tupleVarInPredicate.contains(tupleVars.get(ctxIndex).getId()))
                    indexType = IndexBuilder.TYPE.CAS;
                AutoIndexPath autoPath = new AutoIndexPath(indexType, 
                        ctxRunningPath.getPath().getCollection());                    
                // Wraps the context path alone in a new path of the possibly upgraded type; the
                // running path receives a clone, while the candidate index receives the original
                // object.
                autoPath.addFirstChild(ctxRunningPath.getPath());
                AutoIndexRunningPath newpath = new AutoIndexRunningPath(
                        thisDeweyID, ctxRunningPath.getContextId(), ctxRunningPath.getConsumerId(), 
                        autoPath.cloneStripCloneException());
                addToNewRunningPath(newRunningPath,tupleVars.get(ctxIndex),
                        newpath);
                // A document-only path is still kept as a running path but is not offered as a
                // candidate index.
                if (!ctxRunningPath.getPath().getPathExpr().isDocumentOnly())
                    context.addCandidateIndex(autoPath);
            }
        }

        // remove all the child and descendant running paths in this scope
        runningPathExisting.removeDescendentsByDeweyId(thisDeweyID);
        // move new running paths if it is in the projection set
        if (!selectOp.hasProjectionSpecification())
            return;
        // Reached only with a projection specification; with none, or with the complex one
        // rejected next, the new running paths are dropped after the descendants were removed.
        projSpec = selectOp.getProjectionSpecification();
        if (projSpec.isComplexProjSpec()) {
            return;
        }
        // get referenced tuple variable
        SortedSet<QgmTupleVariable> tupleVarsInProj = projSpec.getReferencedTupleVariables();
        // A new running path reaches the enclosing operator only if its tuple variable appears in
        // the projection; for example, with new paths for variables a and b and a projection
        // referencing only a, just a's paths are added back.
        for (QgmTupleVariable tupleVarInRunningPath : newRunningPath.keySet()) {
            if (tupleVarsInProj.contains(tupleVarInRunningPath)) {
                runningPathExisting.getPaths().addAll(newRunningPath.get(tupleVarInRunningPath).getPaths());
            }
        }
        // Exists tuple variables found in the predicate also keep their new paths, whether or not
        // they are projected.
        for (QgmTupleVariable tupleVarinExist : tupleVarInExistExtension) {
            if (newRunningPath.containsKey(tupleVarinExist)) {
                runningPathExisting.getPaths()
                    .addAll(newRunningPath.get(tupleVarinExist).getPaths());
            }
        }
    }
    
    /**
     * Builds a combined path of the given type on the context path's collection. The user path is
     * added first and its first step takes the pair's axis when that axis is simple; then the
     * context path is added through addFirstChild as well. The statistics are set before cloning,
     * so the registered candidate carries them, and the caller gets the original object for its
     * running path.
     */
    private AutoIndexPath createAutoPath(IndexBuilder.TYPE indexType, int infix,
            AutoIndexRunningPath runningPathContext, AutoIndexRunningPath runningPathContextUser,
            boolean sequence) throws XQueryException {
        AutoIndexPath autoPath = null;
        autoPath = new AutoIndexPath(indexType, 
                 runningPathContext.getPath().getCollection());
        if (runningPathContextUser != null) {
            autoPath.addFirstChild(runningPathContextUser.getPath());
            // infix is -1 when no axis predicate relates the pair, and then the user path's own
            // first axis is left unchanged.
            if (infix != -1 && SimplePathExpr.isPathSimple(infix)
                    && !autoPath.getPathExpr().getSteps().isEmpty())
                // the first step takes the axis relating the tuple variables
                autoPath.getPathExpr().getFirstStep().setAxis(SimplePathExpr.axisStep2SpeAxes(infix));
        }
        autoPath.addFirstChild(runningPathContext.getPath());
        autoPath.setPathStat(new AIStats(1, sequence));
        context.addCandidateIndex(autoPath.cloneStripCloneException());
        return autoPath;
    }
    
    /**
     * Stores the pair and its axis under the axis predicate's dewey ID as [tupleVarId1,
     * tupleVarId2, infix]; a second call with the same dewey ID replaces the earlier list.
     */
    private void addTupleVarForAxis(LightID deweyID, int tupleVarId1,
            int tupleVarId2, int infix) {
        if (!tupleVarIdsForAxisPredicate.containsKey(deweyID))
            ;
        tupleVarIdsForAxisPredicate.put(deweyID, new ArrayList<Integer>());
        List<Integer> infixList = tupleVarIdsForAxisPredicate.get(deweyID);
        infixList.add(tupleVarId1);
        infixList.add(tupleVarId2);
        infixList.add(infix);
    }

    private void addTupleVarIdForPredicate(int tupleVarId) {
        tupleVarInPredicate.add(tupleVarId);
    }
    
    /**
     * Creates the per-variable manager on first use, so one tuple variable can collect several new
     * running paths.
     */
    private void addToNewRunningPath(
            Map<QgmTupleVariable, AutoIndexRunningPathManager> newRunningPath,
            QgmTupleVariable tupleVar, 
            AutoIndexRunningPath newpath) {
        if (newRunningPath.get(tupleVar) == null)
            newRunningPath.put(tupleVar, new AutoIndexRunningPathManager());
        newRunningPath.get(tupleVar).add(newpath);
    }

    /**
     * Returns the axis of the first recorded list that holds both IDs, or -1. The order of the IDs
     * does not matter: with [3, 5, axis] stored, (5, 3) returns the same axis. Because keys come
     * from a HashMap, which list is found first is not fixed when several predicates relate the
     * same pair.
     */
    private int getTupleVarsRelatedAxis(int tupleVarId1, int tupleVarId2) {
        for (LightID axisPredKey : tupleVarIdsForAxisPredicate.keySet()) {
            List<Integer> infix = tupleVarIdsForAxisPredicate.get(axisPredKey);
            if (infix.contains(tupleVarId1) && infix.contains(tupleVarId2))
                return infix.get(2);
        }
        return -1;
    }
    
    /**
     * Walks the predicate top-down and records tuple-variable axis relations and referenced tuple
     * variables into the instance fields; the observer always returns false.
     */
    private void traversePredicate(QgmExpression predicate) throws XQueryException {
        
        MatchableObserver infixObserver = new MatchableObserver() {

            @Override
            public boolean notifyNodeFound(Matchable matchable, LightID deweyId)
                    throws XQueryException {
                if (matchable instanceof QgmAxisPredicate) {
                    QgmAxisPredicate gqmAxisPredicate =  (QgmAxisPredicate)matchable;
                    ArrayList<QgmOperator> operands = gqmAxisPredicate.getOperands();
                    // Only axis predicates with exactly two operands, both tuple variable
                    // references, are recorded; other operand shapes are ignored.
                    if (operands.size() != 2)
                        return false;
                    if (operands.get(0) instanceof QgmTupleVariableRef
                           && operands.get(1) instanceof QgmTupleVariableRef) {
                        QgmTupleVariableRef tupleVarRef1 = (QgmTupleVariableRef)operands.get(0);
                        QgmTupleVariableRef tupleVarRef2 = (QgmTupleVariableRef)operands.get(1);  
                        addTupleVarForAxis(deweyId, 
                                tupleVarRef1.getTupleVariable().getId(),
                                tupleVarRef2.getTupleVariable().getId(), 
                                gqmAxisPredicate.getAxis());
                    }
                } else  if (matchable instanceof QgmTupleVariableRef) {
                    QgmTupleVariableRef tupleVarRef = (QgmTupleVariableRef)matchable;
                    // Exists variables are kept as objects for the projection step at the end of
                    // transform, other variables by ID for the index type checks.
                    if (tupleVarRef.getTupleVariable().isExists())
                        tupleVarInExistExtension.add(tupleVarRef.getTupleVariable());
                    else
                        addTupleVarIdForPredicate(tupleVarRef.getTupleVariable().getId());
                    
                }
                return false;
            }
            
        };
        TreeWalker exprTreeWalker = new TreeWalker();
        exprTreeWalker.register(infixObserver);
        exprTreeWalker.setBoundaryMatchableInc("QgmAxisPredicate");
        exprTreeWalker.traverseTopDown(predicate);
    }
}
