/*
 * Runs each query in two passes so that index candidates can be found and rated. When the auto
 * index manager is enabled, a new context starts at level FIRST. After that run, sentTimingsEvent
 * stores its timings and plan costs in the candidate handler, switches to SECOND, resets the
 * context and runs the pipeline again. In the second pass, optimize enumerates index candidates
 * and translatePlanToQEP counts which indexes the chosen plan uses and updates their statistics.
 * Execution, materialization and decoration are skipped in that pass. Configuration flags read in
 * the constructor choose the analysis.
 */
package xtc.server.xmlSvc2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AIStats;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexPath;
import xtc.server.autoIndex.ai3.CandidateHandler3;
import xtc.server.autoIndex.ai3.IndexCount;
import xtc.server.metaData.Collection;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.xmlSvc.external.QueryProcessingTimings;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.AutoIdxTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AIFullCandidate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AIqgmWalkerContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class QueryOptimizer01AI extends QueryOptimizer01 {

	/**
	 * Configuration keys read once by the constructor through Config.getBoolean; each key switches
	 * on one analysis variant or behaviour.
	 */
	private static final String AI_STRING_ANALYSIS = "xtc.server.xmlSvc.queryOptimizer.aiStringAnalysis";
	private static final String AI_AST_ANALYSIS = "xtc.server.xmlSvc.queryOptimizer.aiASTAnalysis";
	private static final String AI_QGM_ANALYSIS = "xtc.server.xmlSvc.queryOptimizer.aiQGMAnalysis";
	private static final String AI_QGM_ANALYSIS_V2 = "xtc.server.xmlSvc.queryOptimizer.aiQGMAnalysisV2";
	private static final String AI_CAS_TO_PATH = "xtc.server.xmlSvc.queryOptimizer.aiCasToPath";
	private static final String AI_PATH_TO_CAS = "xtc.server.xmlSvc.queryOptimizer.aiPathToCas";
	private static final String AI_REMOVE_UNUSED = "xtc.server..xmlSvc.queryOptimizer.removeNotUsed";
	private static final String AI_IDX_SEARCH_ANALYSIS = "xtc.server.xmlSvc.queryOptimizer.aiIdxSearchAnalysis";
	
	
	private static final boolean DEBUG_TO_FILE = false;
	/**
	 * Relative to the working directory: the file autoindex in an ai subfolder, built with the
	 * platform file separator; writeOptimizedIndexes appends to it.
	 */
	private static final String DEBUG_FILE = "." + System.getProperty("file.separator") +
												  "ai" + System.getProperty("file.separator") +
												  "autoindex";
	private boolean aiStringAnalysis 	= false;
    private boolean aiASTAnalysis    	= false;
    private boolean aiQGMAnalysis       = false;	
    private boolean aiQGMAnalysisV2		= false;
    private boolean aiIdxSearchAnalysis = false;

    /**
     * Static, so they are shared by all instances, and every constructor call overwrites them with
     * the current configuration.
     */
    public static boolean aiCasToPath   = false;
    public static boolean aiPathToCas   = false;
    public static boolean aiRemoveUnused = false;
    private CandidateHandler3 candidateHandler = null;
    
	private static final Logger log = Logger.getLogger(QueryOptimizer01AI.class.getName());

	public QueryOptimizer01AI(MetaDataMgr metaDataMgr) {
		super(metaDataMgr);
		aiStringAnalysis = Config.getBoolean(AI_STRING_ANALYSIS);
		aiASTAnalysis    = Config.getBoolean(AI_AST_ANALYSIS);
		aiQGMAnalysis    = Config.getBoolean(AI_QGM_ANALYSIS);
		aiQGMAnalysisV2  = Config.getBoolean(AI_QGM_ANALYSIS_V2);
		aiIdxSearchAnalysis = Config.getBoolean(AI_IDX_SEARCH_ANALYSIS);
		aiCasToPath = Config.getBoolean(AI_CAS_TO_PATH);
		aiPathToCas = Config.getBoolean(AI_PATH_TO_CAS);
		aiRemoveUnused = Config.getBoolean(AI_REMOVE_UNUSED);
	}

	@Override
	protected XTCxqueryExpression parse(XTCxqueryContext context) throws XQueryException {
		if (context.getAutoIndexLevel() == XTCxqueryContext.AUTOINDEXSTEP.SECOND) {
			
		}
		return super.parse(context);
	}
	
	/**
	 * Analyzes the original query as a string and tries to identify paths directly out of
	 * the xquery expression. For analysis the query is modified several times: document
	 * names are collected, bracketed predicates are removed, then the variables of let
	 * clauses are replaced with their path expressions, and the same is done for for clauses.
	 * The resulting paths and elements are printed.
	 * 
	 * @param context
	 * @throws XQueryException
	 */
	private void analyzeQueryString(XTCxqueryContext context) throws XQueryException {
		String query = context.getXquery();
		
		ArrayList<String> documentNames = new ArrayList<String>(2);
		// Collects the text between each doc(" and the next "), so doc("a.xml") yields a.xml; the
		// position skips the five opening characters, the name and one more before searching
		// again. An unclosed literal makes indexOf return -1 and substring throw.
		int pos = query.indexOf("doc(\"");
		while (pos < query.length() && pos != -1) {
			String name = query.substring(pos+5, query.indexOf("\")", pos+5));
			pos += name.length() + 6;
			pos = query.indexOf("doc(\"", pos);
			documentNames.add(name);
		}
		for (String docName : documentNames) {
			System.out.println("document found: " + docName);
		}
		
		// Matches only a bracket pair with no bracket inside it, which is an innermost predicate.
		Pattern bracketsPattern = Pattern.compile("(\\[[^\\]\\[]+\\])");
		Pattern pathPattern = Pattern.compile("[^<]((/{1,2}[@]?[a-zA-Z0-9_]+)+)[^a-zA-Z0-9_\\(]");
		Pattern elementPattern = Pattern.compile("[^<]/([a-zA-Z0-9_]+)[^a-zA-Z0-9_\\(]");
		Pattern attributePattern = Pattern.compile("@[a-zA-Z0-9_]+");
		
		// Each innermost predicate is deleted and the matcher rebuilt on the shorter string, so
		// nesting is peeled from inside out: a[b[c]] becomes a[b], then a.
		Matcher bracketsMatcher = bracketsPattern.matcher(query);
		int index = 0;
		while (bracketsMatcher.find()) {
			System.out.println("Brackets: " + bracketsMatcher.group(1));
			String bracketsQuery = bracketsMatcher.group(1);
			Matcher bracketsPathMatcher = pathPattern.matcher(bracketsQuery);
			while(bracketsPathMatcher.find()) {
				query = query.replace(bracketsMatcher.group(1), "");
			}
			query = query.replace(bracketsMatcher.group(1), "");
			bracketsMatcher = bracketsPattern.matcher(query);
		}
		
		// Group 1 is the variable, and group 2 is an optional path plus one following character.
		// Replacing "$x " also rewrites the clause's own "let $x ", so the clause no longer
		// matches and the loop ends. For example, with let $x := //item, $x/name becomes
		// //item/name.
		Pattern letClause = Pattern.compile("let[\\s]+(\\$[\\w]+)[\\s]+\\:\\=[\\s]+((((/{1,2}[@]?[\\w]+)+)[\\W\\(]))?");
		Matcher letClauseMatcher = letClause.matcher(query); 
		
		while (letClauseMatcher.find()) {
			// Without a path, the variable is simply dropped from the query.
			if (letClauseMatcher.group(2) == null) {
				query = query.replace(letClauseMatcher.group(1)+" ", " ");
				query = query.replace(letClauseMatcher.group(1)+"/", "/");
			} else {
				query = query.replace(letClauseMatcher.group(1)+" ", letClauseMatcher.group(2).trim() + " ");
				query = query.replace(letClauseMatcher.group(1)+"/", letClauseMatcher.group(2).trim() + "/");
			}
			letClauseMatcher = letClause.matcher(query);
		}

		// Works like the let rewriting but needs a path after in; for $i in //a rewrites $i/b to
		// //a/b.
		Pattern forClause = Pattern.compile("for[\\s]+(\\$[\\w]+)[\\s]+in[\\s]+(((/{1,2}[@]?[a-zA-Z0-9_]+)+)[^a-zA-Z0-9_\\(])");
		Matcher forClauseMatcher = forClause.matcher(query); 
		
		while (forClauseMatcher.find()) {
			query = query.replace(forClauseMatcher.group(1)+" ", forClauseMatcher.group(2).trim() + " ");
			query = query.replace(forClauseMatcher.group(1)+"/", forClauseMatcher.group(2).trim() + "/");
			forClauseMatcher = forClause.matcher(query);
		}		
		
		// The leading [^<] keeps closing tags such as </a> out. Paths beginning with // go to the
		// first list and the others to the second, each without duplicates.
		Matcher pathMatcher = pathPattern.matcher(query);
		ArrayList<String> queryPaths = new ArrayList<String>(2);
		ArrayList<String> pathConstruct1 = new ArrayList<String>(2);
		ArrayList<String> pathConstruct2 = new ArrayList<String>(2);
		
		index = 0;
		while (pathMatcher.find(index)) {
			if (pathMatcher.group(1).charAt(0) == '/' && pathMatcher.group(1).charAt(1) == '/') {
				if (!pathConstruct1.contains(pathMatcher.group(1)))
					pathConstruct1.add(pathMatcher.group(1));
			} else
				if (!pathConstruct2.contains(pathMatcher.group(1)))
					pathConstruct2.add(pathMatcher.group(1));
			index = pathMatcher.end();
		}
		// Each // path is reported alone and joined with every relative path: //item and /name
		// give //item and //item/name. Every document name is also prefixed to every relative
		// path.
		for (String path1 : pathConstruct1) {
			queryPaths.add(path1);
			for (String path2 : pathConstruct2) {
				queryPaths.add(path1.concat(path2));
			}
		}
		for (String docName : documentNames) {
			for (String path2 : pathConstruct2) {
				queryPaths.add(docName.concat(path2));
			}
		}
			
		for (String path : queryPaths) {
			System.out.println("Path: " +path);
		}
		
		Matcher elementMatcher = elementPattern.matcher(query);
		ArrayList<String> elementArray = new ArrayList<String>(2);
		index = 0;
		while (elementMatcher.find(index)) {
			if (!elementArray.contains(elementMatcher.group(1))) {
				elementArray.add(elementMatcher.group(1));
				System.out.println("Element: " +elementMatcher.group(1));
			}
			// Advancing by one past the match start, rather than to its end, lets matches share
			// their boundary characters, so consecutive steps like /a/b both get reported.
			index = elementMatcher.start() + 1;
		}

	
	}


	

	@Override
	protected void optimize(QgmTranslationContext translationContext) throws XQueryException {
		// Only the second pass analyses. Priority is QGM, then V2, then string analysis. A
		// DocumentException from V2 is printed rather than thrown, so base optimization still
		// runs.
		if (translationContext.getContext().getAutoIndexLevel() == XTCxqueryContext.AUTOINDEXSTEP.SECOND) {
			if (aiQGMAnalysis)
				autoIndexWalker(translationContext);
			else if (aiQGMAnalysisV2)
				try {
					autoIndexWalkerV2(translationContext);
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			else if (aiStringAnalysis) 
				analyzeQueryString(translationContext.getContext());
		}
		super.optimize(translationContext);
	}


	@Override
	protected void sentTimingsEvent(XQueryResult result, XTCxqueryContext context) {
		// The level is switched before the rerun so that the repeated pipeline takes the
		// second-pass branches. The first run's timings and the costs of plan 0 become the
		// baseline later used by analyzePalUsage.
		if (context.getAutoIndexLevel() == XTCxqueryContext.AUTOINDEXSTEP.FIRST) {
			context.setAutoIndexLevel(XTCxqueryContext.AUTOINDEXSTEP.SECOND);
			if (aiQGMAnalysis	|| 
				aiQGMAnalysisV2 ||
				aiASTAnalysis 	||
				aiStringAnalysis) {
				context.getAiHandler().addTimings(
						(QueryProcessingTimings) result.getInfoObject(QueryProcessingTimings.class));
				context.getAiHandler().addPlanCosts(context.getPlans().get(0).getCpuCost(),
						context.getPlans().get(0).getIOCost());
				resetContext(context);
				try {
					super.processPipeline(context);
				} catch (XQueryException e) {
					System.out.println("Auto Indexing failed:");
					e.printStackTrace();
				}
			} else {
				// With no analysis flag set, the first run ends like a normal query, without a
				// second pass.
				super.sentTimingsEvent(result, context);
			}
		} else {
			// After the second pass, the first run's timings are closed with an overhead entry and
			// attached to the result returned to the caller.
			if (context.getAutoIndexLevel() != XTCxqueryContext.AUTOINDEXSTEP.NONE) {
				QueryProcessingTimings oldRun = context.getAiHandler().getTimings();
				oldRun.recordTime(QueryProcessingTimings.TYPE.AUTOINDEXOVERHEAD);
				result.addInfoObject(oldRun);
			}
			super.sentTimingsEvent(result, context);
		}
	}

	@Override
	public PalTupleSequence execute(PalOperator plan, XTCxqueryContext context) throws XQueryException {
		// The second pass only analyses the plan, so no tuples are produced and null goes to
		// materialization.
		if (context.getAutoIndexLevel() == XTCxqueryContext.AUTOINDEXSTEP.SECOND)
			return null;
		return super.execute(plan, context);
	}

	@Override
	protected XQueryResult materialization(PalTupleSequence resultSequence, XTCxqueryContext context)
			throws XQueryException {
		if (context.getAutoIndexLevel() == XTCxqueryContext.AUTOINDEXSTEP.SECOND)
			return new XQueryResult("");
		return super.materialization(resultSequence, context);
	}

	@Override
	protected void decorateResult(XQueryResult queryResult, XTCxqueryContext context) {
		if (context.getAutoIndexLevel() != XTCxqueryContext.AUTOINDEXSTEP.SECOND)
			super.decorateResult(queryResult, context);		
	}




	@Override
	protected XTCxqueryContext getContext(MetaDataMgr metaDataMgr,
			XTCtransaction transaction) {
		// Every context gets a fresh CandidateHandler3. The level becomes FIRST only when auto
		// indexing is enabled; otherwise it stays as the base class set it.
		XTCxqueryContext ctx = super.getContext(metaDataMgr, transaction);
		ctx.setAiHandler(new CandidateHandler3());
		if (metaDataMgr.getAutoIndexMgr().isAutoIndex())
			ctx.setAutoIndexLevel(XTCxqueryContext.AUTOINDEXSTEP.FIRST);
		return ctx;
	}
	
	
	
	/**
	 * This method is the QGM tree Walker which analyzes loads over to the
	 * TreeWalker object the analysis method AIFullCandidate to fill up the
	 * AutoIndexQgmContext and the AutoIndex Index List
	 * 
	 * @param translationContext
	 * @throws XQueryException
	 */
	private void autoIndexWalker(QgmTranslationContext translationContext) throws XQueryException {
		XTCxqueryContext context = translationContext.getContext();
		AutoIndexQGMEnumerationContext autoIdxContext = null;
		// Candidates collected during the traversal are kept in this context and then filtered and
		// published by generateCandidatesAndOptimize.
		autoIdxContext = new AIFullCandidate(context);

		// Walker
		TreeWalker indexingWalker = new TreeWalker();
		AutoIdxTransformer autoIdxTransformer =
			compilationRuleManager.getAutoIdxTransformer(autoIdxContext, context);
		indexingWalker.register(autoIdxTransformer);
		// The bottom-up traversal must finish before candidates are generated, because the
		// transformer fills the candidate context while walking.
		indexingWalker.traverseBottomUp(translationContext.getQgmPlan());
		generateCandidatesAndOptimize(autoIdxContext);
		context.getQueryProcessingTimings().recordTime(QueryProcessingTimings.TYPE.AUTOINDEXENUMERATION);
	}

	
	private void autoIndexWalkerV2(QgmTranslationContext translationContext) throws XQueryException, DocumentException {
		XTCxqueryContext context = translationContext.getContext();
		AIqgmWalkerContext walker = new AIqgmWalkerContext(context);

		// Walker
		TreeWalker indexingWalker = new TreeWalker();
		AutoIdxTransformer autoIdxTransformer =
			compilationRuleManager.getAutoIdxTransformerV2(walker, context);
		indexingWalker.register(autoIdxTransformer);
		indexingWalker.traverseBottomUp(translationContext.getQgmPlan());
		
		// finish must come before addToContext so the walker's collected results are complete
		// before they are handed to the query context.
		walker.finish();
		walker.addToContext();
		if (log.isDebugEnabled()) {
			log.debug("Walker dump: +\n" + walker.toString() + " \n");
		}
		context.getQueryProcessingTimings().recordTime(QueryProcessingTimings.TYPE.AUTOINDEXENUMERATION);
	}


	
	@Override
	protected PalOperator translatePlanToQEP(XTCxqueryContext context) throws XQueryException {
		// Every analysis flag leads to the same plan analysis, which runs before the base
		// translation of the plan.
		if (context.getAutoIndexLevel() == XTCxqueryContext.AUTOINDEXSTEP.SECOND) {
			if (aiQGMAnalysis)
				autoIndexParser(context);
			else if (aiQGMAnalysisV2)
				autoIndexParser(context);
			else if (aiStringAnalysis) 
				autoIndexParser(context);
		}
		return super.translatePlanToQEP(context);
	}

	
	private void autoIndexParser(XTCxqueryContext context) {
		// Takes plan 0 as final, so at least one plan must exist here; otherwise get throws.
		context.setFinalPlan(context.getPlans().get(0));
		analyzePalUsage(context);
		if (aiQGMAnalysisV2  && log.isInfoEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("  Index-Counter:");
			// Logs each counter as type:count, for example PALUSEDNEW:2.
			for (IndexCount count : context.getAiHandler().getIdxCnt()) {			
					msg.append(" ").append(count.type).append(":").append(count.count).append(",");
			}
			log.info(msg);
		}
		context.getQueryProcessingTimings().recordTime(QueryProcessingTimings.TYPE.AUTOINDEXANALYZE);
		
	}

	
	private void generateCandidatesAndOptimize(AutoIndexQGMEnumerationContext autoIdxContext) throws XQueryException {
		// Filtering first means only the surviving candidates reach the query context.
		autoIdxContext.filterCandidateIndex();
		
		// Add Idx candidates to queryContext
		autoIdxContext.addCandidateIndexToQueryContext();
	}	
	
	

	private String list(AutoIndexQGMEnumerationContext aiContext, String title) {
		StringBuilder ret = new StringBuilder();
		// The cast requires an AIFullCandidate; any other context type throws ClassCastException.
		Map<Collection<?>, List<AutoIndexPath>> autoIndexes =
			((AIFullCandidate) aiContext).getCandidateIndexes();
			
		ret.append("-------------------------------------------------------------\n");
		ret.append("---------------" + title + "--------------------------------------\n");
		for (Collection<?> collection : autoIndexes.keySet()) {
			for (AutoIndexPath idx : autoIndexes.get(collection)) {
				ret.append(idx.toString() + "\n");
			}
		}
		return ret.toString();
	}

	public void analyzePalUsage(XTCxqueryContext context) {
		Plan finalPlan = context.getFinalPlan();
		// Marks the indexes used by the plan first, so the new and old usage counts below include
		// this plan.
		recursivelyCheckPlanForIndexUsage(context, finalPlan);
		context.getAiHandler().addIdxCnt(CandidateHandler3.IDXCNT.PALUSEDNEW, context.getAiHandler().getNumberOfNewUsedIdx());
		context.getAiHandler().addIdxCnt(CandidateHandler3.IDXCNT.PALUSEDOLD, context.getAiHandler().getNumberOfOldUsedIdx());
		
		// Costs...
		double cpu0 = context.getAiHandler().getCPUCosts();
		double io0  = context.getAiHandler().getIOCosts();
		double cpu1 = finalPlan.getCpuCost();
		double io1  = finalPlan.getIOCost();
		// Compares with the first run: baseline cost 200 and new cost 150 give savePercent 0.25
		// and saveCost 50.
		double savePercent = 1 - ((io1+cpu1)/(io0+cpu0));
		double saveCost = (io0+cpu0) - (io1+cpu1);

		// Runtime (estimated)...
		double runtime0 = context.getAiHandler().getTimings().getTotalTimings();
		// The first run's runtime per cost unit scales the new cost: runtime 400 at cost 200 gives
		// factor 2, estimated runtime 300 and saving 100.
		double costFactor = runtime0/(io0+cpu0);
		double estimatedRuntime1 = (io1+cpu1)*costFactor;
		double estimatedSaveTime = runtime0 - estimatedRuntime1; 
		if (log.isInfoEnabled()) {
			log.info(" analyzePalUsage: save% " + (int)(savePercent*100) + " | saveCost " + (int)saveCost +
					" saveTime=>" + estimatedSaveTime +
					" (cost factor:" + costFactor + ")");
		}

		// Unused virtual indexes are dropped through the iterator only when removal is configured
		// and the handler also reports them as unused. The stats are read and updated while the
		// definition's monitor is held.
		for (Collection<?> collection : context.getCollections()) {
			List<SingleIdxDefinition> idxDefs = context.getIndexes(collection);
			Iterator<SingleIdxDefinition> it = idxDefs.iterator();
			while (it.hasNext()) {
				SingleIdxDefinition idxDef = it.next();
				synchronized (idxDef) {
    				if (idxDef.hasAIStats()) {
    					AIStats stat = idxDef.getAIStats();
    					if (stat.getPalUsage() == 0) {  // was not used..
    						if (idxDef.isVirtual() &&
    								aiRemoveUnused &&
    								context.getAiHandler().unusedVirtualIndex(idxDef.getID())) {
    							it.remove();
    						}
    					} else {
    						
    						// Usage turns into benefit one for one: a usage of 3 adds 3 to the
    						// benefit and leaves a remaining usage of 0.
    						int palBenefit = stat.getPalUsage()/1; // Convert PALS to Benefit  
    						int remainingPalUsage = stat.getPalUsage()%1;  // RemainingPaluses
    						int benefit = stat.getBenefit() + palBenefit;
    						stat.setBenefit(benefit);
    						stat.setPalUsage(remainingPalUsage);
    					}
    				}
			    }
			}
			// Runs after the removal loop, so dropped definitions are not registered; only those
			// still in CANDIDATE state are passed to add.
			if (!idxDefs.isEmpty()) {
				for (SingleIdxDefinition idxDef : idxDefs) {
					if (idxDef.getState() == SingleIdxDefinition.STATE.CANDIDATE) {
    				add(collection, idxDef, context.getTransaction());
					}
				}
			}
		}
  }
	
	private void writeOptimizedIndexes(List<SingleIdxDefinition> idxDefs) {
		BufferedWriter autoIndexWriter;
		try {
			autoIndexWriter = new BufferedWriter(
					new FileWriter(DEBUG_FILE, true));
			autoIndexWriter.write("---------------After Optimization--------------------------------------\n");
			for (SingleIdxDefinition def : idxDefs) {
				autoIndexWriter.write(def.toString() + "\n");
			}
			autoIndexWriter.flush();
			autoIndexWriter.close();
		} catch (IOException e) {
			System.out.println(this.getClass().getName() + " writeOptimizedIndexes: Failed due to "+ e.getMessage());
		}
	}
	
	/**
	 * Post-order walk of the plan tree. Each index scan node counts separately, so an index
	 * scanned twice in one plan gains two usages.
	 */
	private void recursivelyCheckPlanForIndexUsage(XTCxqueryContext context,
												Plan planNode) {
		if (planNode.getChildren() != null) {
			for (Iterator<Plan> iter = planNode.getChildren().iterator();
				iter.hasNext(); ) {
				recursivelyCheckPlanForIndexUsage(context, iter.next());
			}
		}
		
		Implementation impl = planNode.getImplementation();
		if (impl != null && (	// we only need real access
					impl.getType() == Implementation.Type.INDEX_SCAN ||
					impl.getType() == Implementation.Type.ACCESS)
			) {		
			PhysicalOperator op = impl.getOperatorType();
			// Only the four index scan operators count, and only for definitions carrying
			// auto-index statistics.
			if((op == PhysicalOperator.ElementIndexScan ||
				op == PhysicalOperator.PathIndexScan ||
				op == PhysicalOperator.ContentIndexScan ||
				op == PhysicalOperator.CasIndexScan) &&
				impl.getIndexDefinition().hasAIStats())
			{
				impl.getIndexDefinition().getAIStats().incrementPalUsage();
				context.getAiHandler().virtualIdxUsed(
						impl.getIndexDefinition().getID());
			}
		}
	}

	/**
	 * The instance lock and the lock on the collection's Indexes object serialize lookup and
	 * insertion, so the same definition cannot be added twice between the check and the add.
	 */
	private synchronized void add(Collection<?> collection, SingleIdxDefinition idxDef, XTCtransaction transaction) {
		boolean found = false;
		try {
			Indexes idxe = collection.get(transaction, Indexes.class);
			synchronized (idxe) {
			for (SingleIdxDefinition sid: idxe.getIdxDefinitionsIncludingVirtual()) {
				// An equivalent definition with a different ID absorbs the candidate's statistics.
				// With the same ID it is the same definition and nothing is merged. If nothing
				// matches, the candidate is added, including to virtual definitions.
				if (idxDef.equivalentTo(sid)) {
					found = true;
					// Index exists - update statistics
					if (idxDef.getID() != sid.getID())
					sid.getAIStats().add(idxDef.getAIStats());
				}
			}
			if (!found) {
				idxe.add(idxDef);
			}
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	private void resetContext(XTCxqueryContext context) {
		// Prepares the rerun: statistics-only output, no dot plans, and fresh document index map
		// and timings, so second-pass times start at zero and the first run's timings stay in the
		// handler.
		context.setCollectDotPlans(false);
		context.setResultType(XQueryResult.ResultType.STATISTICS_ONLY);
		context.docIndexMap = new HashMap<>(2);
		context.setQueryProcessingTimings(new QueryProcessingTimings());
	}

}
