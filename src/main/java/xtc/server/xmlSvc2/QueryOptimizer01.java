/*
 * Compiles and runs an XQuery string inside a transaction and returns the materialized result. A
 * fresh context is built per call, then processPipeline runs the stages in a fixed order: parse,
 * translation to a QGM operator tree, index loading for the referenced collections, QGM rewriting
 * and cost-based plan generation, translation of the first plan to an executable PAL operator,
 * execution, materialization, and result decoration. Each stage reads what the previous one stored
 * in the shared context (plans, cost estimate, dot plans, matched patterns) and records its own
 * timing there. Configuration flags read in the constructor switch on buffer clearing, debug
 * printing and writing dot graphs to files.
 */
package xtc.server.xmlSvc2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.reporting.STReporterImpl;
import xtc.server.xmlSvc.external.CostEstimate;
import xtc.server.xmlSvc.external.MatchedPatterns;
import xtc.server.xmlSvc.external.QueryPlans;
import xtc.server.xmlSvc.external.QueryProcessingTimings;
import xtc.server.xmlSvc.external.QueryProcessingTimings.TYPE;
import xtc.server.xmlSvc.external.TransformationMatchGroups;
import xtc.server.xmlSvc.procedure.buffer.ClearBuffers;
import xtc.server.xmlSvc2.XQueryResult.ResultType;
import xtc.server.xmlSvc2.optimizer.Optimizer;
import xtc.server.xmlSvc2.optimizer.OptimizerException;
import xtc.server.xmlSvc2.optimizer.OptimizerFactory;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.Translator;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorFactory;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.materializers.Materializer;
import xtc.server.xmlSvc2.xqueryCompiler.pal.materializers.StringMaterializer;
import xtc.server.xmlSvc2.xqueryCompiler.pal.materializers.SubtreeMaterializer;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DynamicCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.StaticCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Query Optimizer.
 *
 */
public class QueryOptimizer01 implements XTCxqueryProcessor {

  // ============================================================
  // Configuration parameters

  /** Path where xquery plan files are stored */
  private final static String QUERY_OPTIMIZER_PLAN_OUTPUT
    = "xtc.server.xmlSvc.queryOptimizer.planOutput";
  /** Flag for enabling debugging */
  private final static String QUERY_OPTIMIZER_TIMES
    = "xtc.server.xmlSvc.queryOptimizer.debugTimes";
  /** Path where xquery plan files are stored */
  private final static String QGM_PATH
    = "xtc.server.xmlSvc.queryOptimizer.qgmoutput";

  /**
   * Config key; when true, each QEP is written as a dot file during plan translation and again
   * after execution.
   */
  private final static String DUMP_QEP
  = "xtc.server.xmlSvc.queryOptimizer.dumpQEP";

  /**
   * Config key; when true, the QGM tree is written as a dot file before and after rewriting.
   */
  private final static String DUMP_QGM
  = "xtc.server.xmlSvc.queryOptimizer.dumpQGM";

  /**
   * Config key; when true, buffers are cleared before execution and the buffer hit and fault
   * deltas are printed.
   */
  private final static String CLEAR_BUFFER_BEFORE_EXEC
  = "xtc.server.xmlSvc.queryOptimizer.clearBufferBeforeExecution";

  // ============================================================


  private String outputDir = null;

  /**
   * Passed into every context built by getContext.
   */
  protected MetaDataMgr metaDataMgr;

  /**
   * Supplies the simplification, restructuring and optimization transformers. optimize replaces it
   * with a dynamic manager whenever plans are collected, and the replacement stays in this field
   * for later calls on the same instance.
   */
  protected CompilationRuleManager compilationRuleManager;

  /**
   * Set from the debug-times key; enables console output of estimates and timings and the
   * "execute" plan dump.
   */
  private boolean DEBUG = false;

  private boolean CLEAR_BUFFER = false;

  /**
   * Both flags, like the two above, are read once at construction, so later config changes do not
   * affect an existing instance.
   */
  private boolean dumpQEP = false, dumpQGM = false;

  /**
   * Starts with the static rule manager; outputDir is read here but writePlan builds its path from
   * the QGM_PATH key instead.
   */
  public QueryOptimizer01(MetaDataMgr metaDataMgr) {
    this.compilationRuleManager = new StaticCompilationRuleManager();
    this.metaDataMgr = metaDataMgr;
    outputDir = Config.getString(QUERY_OPTIMIZER_PLAN_OUTPUT);
    CLEAR_BUFFER = Config.getBoolean(CLEAR_BUFFER_BEFORE_EXEC);
    DEBUG = Config.getBoolean(QUERY_OPTIMIZER_TIMES);
    dumpQEP = Config.getBoolean(DUMP_QEP);
    dumpQGM = Config.getBoolean(DUMP_QGM);

  }

  /**
   * Wall-clock time is measured around the whole pipeline and stored on the result, separately
   * from the per-stage timings kept in the context.
   */
  @Override
  public XQueryResult process(XTCtransaction transaction, String xquery,
      ResultType resultType, boolean collectPlans)
  throws XQueryException {

    XTCxqueryContext context = getContext(metaDataMgr, transaction);
    context.setCollectDotPlans(collectPlans);
    context.setResultType(resultType);
    context.setXquery(xquery);

    long start = System.currentTimeMillis();
    XQueryResult result = processPipeline(context);
    long end = System.currentTimeMillis();

    result.setProcessingTime(end - start);
    return result;
  }


  /**
   * The order matters: translation must run before loadIndexes because only it fills the
   * referenced collections, and decorateResult must run before sentTimingsEvent, which reads the
   * timings back from the result's info objects.
   */
  protected XQueryResult processPipeline(XTCxqueryContext context) throws XQueryException {
    XQueryResult result = null;

    //Parse
    XTCxqueryExpression expr = parse(context);
    context.getQueryProcessingTimings().recordTime(TYPE.PARSER);

    // first translate xquery to QGM representation -> operator tree
    QgmTranslationContext translationContext = translate(expr, context);

    // load indexes that are mentioned in the query
    context.loadIndexes(translationContext.getReferencedCollections());

    // optimization of qgm operator tree
    optimize(translationContext);

    // translation of optimized qgm operator tree to executable QEP
    PalOperator qep = translatePlanToQEP(context);

    // execution of given plan
    PalTupleSequence executeResult = execute(qep, context);

    // materialization
    result = materialization(executeResult, context);

    // decoration
    decorateResult(result, context);

    // Records the TOTAL timing before the report event is built, so the event can include it.
    setTotalQueryTiming(context);

    sentTimingsEvent(result, context);

    return result;
  }

  /**
   * Sends the query timings as a report event to the metadata manager.
   * @param result
   * @param context
   */
  protected void sentTimingsEvent(XQueryResult result, XTCxqueryContext context) {
    // Slots are total time, optimization time and auto-index overhead; they stay zero when the
    // result carries no timings object.
    long[] queryTimings = new long[3];
    QueryProcessingTimings qt = (QueryProcessingTimings) result.getInfoObject(QueryProcessingTimings.class);
    if(qt!=null){
      queryTimings[0] = qt.getTotalTimings();
      queryTimings[1] = qt.getOptimizationTimings();
      queryTimings[2] = qt.getAutoIndexOverhead();
    }

    // The event is sent even when the timings object was missing, carrying the three zeros.
    STReporterImpl.getInstance().addEvent(
        new ReportEvent<long[]>(Reportable.ReportComponent.INFO,
            "MetaDataMgr.queryTiming", queryTimings));
  }

  /**
   * Sets the total query processing time.
   *
   * @param context
   */
  protected void setTotalQueryTiming(XTCxqueryContext context) {
    context.getQueryProcessingTimings().recordTime(TYPE.TOTAL);
  }

  /**
   * Returns the context in which this {@link XTCxqueryProcessor} is running.
   *
   * @param metaDataMgr
   * @param transaction
   * @return
   */
  protected XTCxqueryContext getContext(MetaDataMgr metaDataMgr, XTCtransaction transaction) {
    // Every context gets a new timings object, so later stages can call getQueryProcessingTimings
    // without a null check.
    XTCxqueryContext ctx = new XTCxqueryContext(metaDataMgr,transaction);
    ctx.setQueryProcessingTimings(new QueryProcessingTimings());
    return ctx;

  }

  /**
   * Requires optimize to have stored at least one plan; an empty list makes get(0) throw.
   */
  protected PalOperator translatePlanToQEP(XTCxqueryContext context) throws XQueryException {
    Translator translator = TranslatorFactory.getTranslator();

    PalOperator qep = null;

    // TODO: choose PlanSelector
    Plan finalPlan = context.getPlans().get(0);
    // The cost estimate always comes from the first plan, which is also the one executed.
    context.setCostEstimate(new CostEstimate(finalPlan.getCpuCost(), finalPlan.getIOCost(), finalPlan.getOutputCardinality()));

    // When collecting, every plan is translated so each gets a dot graph, but only the first is
    // returned. Labels read "[QEP]" for a single plan, and "[QEP 0 ]" and "[QEP 1 ]" for two
    // plans.
    if (context.collectDotPlans()) {
      int j = 0;
      for (Plan op : context.getPlans()) {
        PalOperator palPlan = translator.translate(op, context);
        context.addDotPlan((generateDotPreambleForQep(palPlan)));
        if (qep == null) qep = palPlan; // First plan will be supplied
        if (context.getMatchedPatterns() != null) {
          context.getMatchedPatterns().add("[QEP" + (context.getPlans().size() == 1 ? "" : " " + j + " " ) + "]");
        }
        j++;
      }
      context.getQueryProcessingTimings().recordTime(TYPE.PLANGENERATION);
    } else {
      // Without collection only the first plan is translated, and no PLANGENERATION timing is
      // recorded.
      qep = translator.translate(finalPlan, context);
    }

    if (dumpQEP) {
      writePlan(generateDotPreambleForQep(qep), "qep");
    }

    return qep;
  }


  /**
   * Parses the {@link XTCxqueryContext#getXquery()} string and transforms it into
   * a XTCxqueryExpression.
   *
   * @param context
   * @return XTCxqueryExpression
   * @throws XQueryException
   */
  protected XTCxqueryExpression parse(XTCxqueryContext context) throws XQueryException {

    // Any failure of the lexer or parser, of whatever exception type, is reported as an XQuery
    // syntax error carrying the original message.
    try {
      final XTCxqueryLexer lexer = new XTCxqueryLexer(new StringReader(context.getXquery()));
      final XTCxqueryParser parser = new XTCxqueryParser(lexer, true);
      return parser.expr();
    } catch (Exception ex) {
      throw new XQueryException(ex, "XQuery syntax error: %s", ex.getMessage());
    } // end of try-catch

  }




  /**
   * Runs normalization, static typing and bottom-up simplification on the expression tree, then
   * builds the QGM tree and returns the translation context that holds it for optimize.
   */
  protected QgmTranslationContext translate(XTCxqueryExpression expr, XTCxqueryContext context)
  throws XQueryException {

    // Null checks on timings below let this method run with a context that has no timings object.
    QueryProcessingTimings timings = context.getQueryProcessingTimings();

    /*
     * Execute normalization.
     */
    expr = expr.normalize(context);
    if (timings != null) timings.recordTime(TYPE.NORMALIZATION);

    /*
     * Execute static type analysis.
     */
    // TODO: add type results to translationContext
    expr.getStaticType(context);
    // The static type result is not kept; only the call's effect on the expression is relied on.
    if (timings != null) timings.recordTime(TYPE.STATICTYPING);

    /*
     * Execute expression simplification.
     */
    expr = new XTCxqueryDummyExpr(expr); // XXX: needed???
    TreeWalker simplificationWalker = new TreeWalker();
    Transformer simplificationTransformer = this.compilationRuleManager.getSimplificationTransformer(false, context);
    simplificationWalker.register(simplificationTransformer);
    simplificationWalker.traverseBottomUp(expr);
    if (timings != null) timings.recordTime(TYPE.SIMPLIFICATION);

    QgmTranslationContext translationContext = new QgmTranslationContext(context.getTransaction(), context);
    // The null argument is passed as the second argument to translateToQgm for the top-level call.
    QgmOperator pred = expr.translateToQgm(translationContext, null);

    // resolve correlation in translation context
    translationContext.resolveCorrelatedInput();
    // assign referenced collections to translation context
    translationContext.inferReferencedDocuments(pred);

    // The QGM tree is likewise wrapped in a dummy root, so rewrites can also replace the topmost
    // real operator.
    pred = new QgmDummyExpression(pred, translationContext);
    if (timings != null) timings.recordTime(TYPE.TRANSLATION);

    // This first dot plan shows the QGM tree before any restructuring.
    if (context.collectDotPlans())
      context.addDotPlan(pred.toDotString(" ", new DotTranslationContext()));

    //Store the plan in the translation context for further optimization steps.
    translationContext.setQgmPlan(pred);

    if (dumpQGM) {
      writePlan(pred.toDotString(" ", new DotTranslationContext()), "initial_qgm");
    }


    return translationContext;
  }


  /**
   * Rewrites the stored QGM tree in place, first with restructuring rules and then with
   * optimization rules, then asks the cost-based optimizer for a list of plans and stores it in
   * the context for translatePlanToQEP.
   */
  protected void optimize(QgmTranslationContext translationContext) throws XQueryException {

    Plan plan = null;
    boolean restructuringSuccessful = true;

    // switch on which plans/matched patterns shall be collected.
    ArrayList<String> matchedPatterns = null;
    boolean collectPlans = translationContext.getContext().collectDotPlans();

    if (collectPlans) {
      // Collecting needs a dynamic rule manager because the casts below expect its transformers to
      // gather dot plans.
      this.compilationRuleManager = new DynamicCompilationRuleManager();
      matchedPatterns = new ArrayList<String>();
      translationContext.getContext().setMatchedPatterns(matchedPatterns);
    }

    /*
     * Execute restructuring transformation.
     */
    TreeWalker restructuringWalker = new TreeWalker();
    Transformer restructuringTransformer = this.compilationRuleManager.getRestructuringTransformer(collectPlans, translationContext);
    restructuringWalker.register(restructuringTransformer);

    QgmOperator qgmPlan = translationContext.getQgmPlan();

    try {
      long time = System.currentTimeMillis();
      // A failure here is caught so the dot plans and patterns gathered so far are still added
      // before the error is rethrown below.
      restructuringWalker.traverseBottomUp(qgmPlan);
      // TODO: Subclass QueryProcessingTimings
      translationContext.getContext().getQueryProcessingTimings().recordTime(TYPE.RESTRUCTURING);
      // Tuple-variable analysis is skipped when restructuring throws, since it comes after the
      // walk in the same try block.
      translationContext.inferNonCorrelatedTupleVariables(qgmPlan);
    } catch (XQueryException ex) {
      ex.printStackTrace();
      restructuringSuccessful = false;
    }

    if (collectPlans) {
      // Appends the intermediate graphs the restructuring transformer gathered.
      translationContext.getContext().addDotPlans(((QgmCollectingRestructuringTransformer)restructuringTransformer).getDotPlans());
      if (translationContext.getContext().getDotPlans().size() > 0) {
        matchedPatterns.add("[InitialQgmInstance]");
      }
      matchedPatterns.addAll(restructuringTransformer.getMatchedPatternsAsStringArray());
      // This label pairs with the dot plan of the restructured tree added after the init walk
      // below.
      matchedPatterns.add("[TupleVariableAnalysis]");

      TreeWalker initWalker = new TreeWalker();
      PrintInitializerObserver initObserver = new PrintInitializerObserver();
      initWalker.register(initObserver);
      // The print initializer visits top-down before the tree is rendered as a dot graph.
      initWalker.traverseTopDown(qgmPlan);

      translationContext.getContext().addDotPlan(qgmPlan.toDotString(" ", new DotTranslationContext()));
    } // end of collectPlan

    if (!restructuringSuccessful) {
      // Thrown only after any collected plans have been stored in the context.
      throw new XQueryException("Restructuring not successful");
    }

    /*
     * Execute optimization transformation.
     */
    TreeWalker optimizationWalker = new TreeWalker();
    Transformer optimizationTransformer = this.compilationRuleManager.getOptimizationTransformer(collectPlans, translationContext);
    // An empty transformer skips the optimization walk, but the PREOPTIMIZATION timing is still
    // recorded.
    if (!optimizationTransformer.isEmpty()) {
      optimizationWalker.register(optimizationTransformer);
      optimizationWalker.traverseBottomUp(qgmPlan);
      if (collectPlans) {
        translationContext.getContext().addDotPlans(((QgmCollectingRestructuringTransformer) optimizationTransformer).getDotPlans());
        matchedPatterns.addAll(optimizationTransformer.getMatchedPatternsAsStringArray());
      }
    }
    translationContext.getContext().getQueryProcessingTimings().recordTime(TYPE.PREOPTIMIZATION);

    if (collectPlans) {
      // Appends the latest dot plan a second time under the "[FinalQgmInstance]" label; the list
      // always has an entry here because translate added the initial QGM plan when collecting.
      translationContext.getContext().addDotPlan(translationContext.getContext().getDotPlans().get(translationContext.getContext().getDotPlans().size()-1));
      matchedPatterns.add("[FinalQgmInstance]");
    }

    if (dumpQGM) {
      writePlan(qgmPlan.toDotString(" ", new DotTranslationContext()), "final_qgm");

    }

    List<Plan> qep = null;
    try {
      Optimizer optimizer = OptimizerFactory.newOptimizer(translationContext.getContext());
      // Returns candidate plans; only the first is used for the cost estimate and for execution.
      qep = optimizer.optimize(qgmPlan, translationContext.getContext());
    }catch (OptimizerException e) {
      throw new XQueryException(e, "Optimizer failed: %s", e.getMessage());
    }

    translationContext.getContext().getQueryProcessingTimings().recordTime(TYPE.OPTIMIZATION);

    if (DEBUG) {
      // Reads the first plan, so an empty list from the optimizer would throw here when DEBUG is
      // on.
      System.out.println("Estimates: IO=" + qep.get(0).getIOCost() + "; CPU=" + qep.get(0).getCpuCost()
          + "; OutputCardinality=" + qep.get(0).getOutputCardinality());
    }

    translationContext.getContext().setPlans(qep);
  }

  /**
   * Pulls tuples from the opened plan into a new sequence and always closes the plan, on success
   * and on either caught exception type.
   */
  public PalTupleSequence execute(PalOperator plan, XTCxqueryContext context)
  throws XQueryException {

    PalTupleSequence resultSequence = new PalTupleSequence();

    try {
      if (CLEAR_BUFFER) {
        ClearBuffers buf = new ClearBuffers();
        // Clearing runs before the counters are read, so the deltas count only this query's buffer
        // activity.
        buf.prepare(context, "");
        buf.execute();
      }
      // This should be done in BufferManager
      Collection<Buffer> buffers = context.getTransaction().getBufferManager().getBuffers();

      // Hits and faults are summed over all non-null buffers before and after execution; for
      // example, 100 hits before and 140 after prints 40 hits.
      int bufferFaultsBefore = 0;
      int bufferHitsBefore = 0;
      if (CLEAR_BUFFER) {
        for (Buffer b : buffers) {
          if (b == null) continue;
          bufferFaultsBefore += b.getBufferFaultCount();
          bufferHitsBefore += b.getBufferHitCount();
        }
      }

      if (DEBUG) {
        writePlan(plan.toDotString(), "execute");
      }
      plan.open();

      // The first tuple is fetched before the branch, so an empty plan yields an empty sequence in
      // both branches.
      PalTuple tuple = plan.next();
      XQueryResult queryResult = null;
      // For NODE results only the first tuple is pulled, and a PalTupleSequence is unwrapped to
      // its first element. Only a node of type 0 is appended to resultSequence in this branch;
      // otherwise the returned sequence is empty.
      if (tuple != null && context.getResultType() == ResultType.NODE) {
        if (tuple instanceof PalTupleSequence) {
          Iterator<PalTuple> it = ((PalTupleSequence)tuple).iterator();
          if (it.hasNext())
            tuple = it.next();
        }

        // queryResult is assigned in this branch but not returned; the caller receives only
        // resultSequence.
        if (tuple instanceof PalNode && ((PalNode)tuple).getType() == 0) {
          queryResult = new XQueryResult((PalNode<?>) tuple);
          resultSequence.appendToSequence(tuple);
        } else {
          queryResult = new XQueryResult("Empty"); //FIXME: try to improve
        }
      } else {
        // Non-NODE results drain the plan until next returns null.
        while (tuple != null) {
          resultSequence.appendToSequence(tuple);
          tuple = plan.next();
        } // end of while
      }

      plan.close();
      int bufferFaultsAfter = 0;
      int bufferHitsAfter = 0;

      if (CLEAR_BUFFER) {
        for (Buffer b : buffers) {
          if (b == null) continue;
          bufferFaultsAfter += b.getBufferFaultCount();
          bufferHitsAfter += b.getBufferHitCount();
        }
      }

      if (CLEAR_BUFFER)
        System.out.println("Buffer hits: " + (bufferHitsAfter-bufferHitsBefore) + " Bufffer faults: " + (bufferFaultsAfter - bufferFaultsBefore));
      if (context.collectDotPlans()) {
        // The plan is rendered again after execution, giving the annotated version that follows
        // the earlier QEP dot plans.
        context.addDotPlan(generateDotPreambleForQep(plan));
        if (context.getMatchedPatterns() != null)
          context.getMatchedPatterns().add("[QEP Annotated]");
      }
      if (this.dumpQEP) {
        writePlan(generateDotPreambleForQep(plan), "qep_annotated");
      }

    } catch (XQueryException ex) {
      // Closing on failure releases the operator tree before the error propagates; the EXECUTION
      // timing is then not recorded.
      if (plan != null) {
        plan.close();
      }
      throw ex;
    } catch (ServerException ex) {
      if (plan != null) {
        plan.close();
      }
      throw new XQueryException(ex);
    }
    context.getQueryProcessingTimings().recordTime(TYPE.EXECUTION);

    return resultSequence;
  }


  /**
   * Turns the executed sequence into an XQueryResult according to the context's result type; a
   * type not listed in the switch leaves the result null.
   */
  protected XQueryResult materialization(PalTupleSequence resultSequence, XTCxqueryContext context)
  throws XQueryException {

    XQueryResult queryResult = null;
    PalTuple tuple = null;

    switch(context.getResultType()) {
    case STRING: {
      Materializer materializer = new StringMaterializer(context);
      queryResult = materializer.materialize(resultSequence);
      queryResult.setResultType(context.getResultType());
      break;
    }
    case NODE: {
      if(queryResult==null)
        queryResult = new XQueryResult("");
      // Only a sequence of exactly one item sets the node result, which matches execute's NODE
      // branch appending at most one node.
      if(resultSequence!=null && resultSequence.sequenceSize()==1)
        queryResult.setNodeResult((PalNode<?>)resultSequence.getFromSequence(0));
      break;
    }
    case ELEMENT_NODES: {
      List<PalNode<?>> nodeList = new ArrayList<PalNode<?>>();
      Iterator<PalTuple> it = resultSequence.iterator();

      while (it.hasNext()) {
        tuple = it.next();
        // Every item must be a node; the first non-node aborts the whole list.
        if (!(tuple instanceof PalNode))
          throw new PalException(
              "Cannot build element node list from type: %s.",
              tuple.getClass().getName());

        nodeList.add((PalNode<?>)tuple);
      } // end of while

      queryResult = new XQueryResult(nodeList);
      queryResult.setResultType(ResultType.ELEMENT_NODES);
      break;
    }
    case SEQUENCE: {
      Materializer materializer = new StringMaterializer(context);
      queryResult = materializer.materialize(resultSequence);
      queryResult.setResultType(context.getResultType());
      // Same string materialization as STRING, with the raw tuple sequence also attached.
      queryResult.setSequence(resultSequence);
      break; }
    case STRING_SEQUENCE: {
      // Uses the subtree materializer instead of the string one.
      Materializer materializer = new SubtreeMaterializer(context);
      queryResult = materializer.materialize(resultSequence);
      queryResult.setResultType(context.getResultType());
      break;
    }
    case STATISTICS_ONLY: {
      // Results are discarded and only an empty result typed STATISTICS_ONLY is returned.
      queryResult = new XQueryResult("");
      queryResult.setResultType(ResultType.STATISTICS_ONLY);
      break;
    }
    } // end of switch

    context.getQueryProcessingTimings().recordTime(TYPE.MATERIALIZATION);

    return queryResult;
  }


  /**
   * Attaches timings and the cost estimate as info objects, plus dot plans, matched patterns and
   * match groups when collecting; sentTimingsEvent later reads the timings back from here.
   */
  protected void decorateResult(XQueryResult queryResult, XTCxqueryContext context) {
    queryResult.addInfoObject(context.getQueryProcessingTimings());
    queryResult.addInfoObject(context.getCostEstimate());
    if (DEBUG) {
      System.out.println("Query timings:\n" + context.getQueryProcessingTimings().getStatistics());
    }
    if (context.collectDotPlans()) {
      queryResult.addInfoObject(new  QueryPlans(context.getDotPlans()));
      queryResult.addInfoObject(new MatchedPatterns(context.getMatchedPatterns()));
      queryResult.addInfoObject(new TransformationMatchGroups(context.getMatchedGroups()));

      if (DEBUG) {
        System.out.println("Generated " + context.getDotPlans().size() + " dot plans.");
        System.out.println("Matched following patterns: ");
        // Patterns are numbered from 1 in the printout.
        for (int i=0; i < context.getMatchedPatterns().size(); i++) {
          System.out.println((i+1) + ". " + context.getMatchedPatterns().get(i));
        } // end of for
        System.out.println("Transformation Match Groups");
        for (Integer key : context.getMatchedGroups().keySet()) {
          System.out.println("Operator " + key + ":");
          for (String pattern : context.getMatchedGroups().get(key)) {
            System.out.println("  " + pattern);
          } // end of for
        } // end of for
      } // end of if (DEBUG)
    }
  } // end of decorateResult






  /**
   * Wraps the operator's dot body in a digraph header with layout, canvas color and font settings,
   * then closes the brace, so the output is a complete dot graph.
   */
  private String generateDotPreambleForQep(PalOperator plan) throws XQueryException {
    String dotResult = plan.toDotString();
    String preamble = "digraph G {\n";
    preamble += "  size=\"8,10\";\n";
    preamble += "  center=true;\n";
    preamble += "  bgcolor=" + DotColorManager.getColor("PalCanvas") + ";\n";
    preamble += "  remincross=true;\n";
    preamble += "  ordering=out;\n";
    preamble += "  nodesep=\"0.05 equally\";\n";
    preamble += "  ranksep=\"0.05\";\n";
    preamble += "  outputorder=edgesfirst;\n";
    // Edges point backwards, and the edge font comes from the same DotHelper settings as nodes.
    preamble += "  edge [dir=back, fontsize=" + DotHelper.getDotFontSize() + ", fontname=\"" + DotHelper.getDotFontName() + "\"];\n";
    preamble += "  node[fontsize=" + DotHelper.getDotFontSize() + "];\n";
    dotResult = preamble + dotResult +  "}\n" ;
    return dotResult;
  }



  /**
   * Writes the given string into a file. Used to write dot plans.
   *
   * @param dotPlan
   * @param fileNamePrefix
   */

  protected void writePlan(String dotPlan, String fileNamePrefix) {
    try {
      // The path is the QGM_PATH directory plus prefix and ".dot"; for example, prefix "qep" gives
      // "<dir>/qep.dot", and each call with the same prefix overwrites the earlier file.
      BufferedWriter writer = new BufferedWriter(new FileWriter(new File(Config.getString(QGM_PATH) + "/" + fileNamePrefix + ".dot")));
      writer.write(dotPlan);
      writer.flush();
      writer.close();
    } catch (IOException e) {
      // Write errors are only printed, so a failed dump never stops query processing.
      e.printStackTrace();
    }
  }



}
