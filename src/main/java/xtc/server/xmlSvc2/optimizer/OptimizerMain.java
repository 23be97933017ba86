/*
 * Reads one XQuery text file and runs it through the compiler stages in a fixed order: parse,
 * normalize, static typing, simplification, QGM translation, restructuring and rule-based
 * optimization. It then hands the resulting operator graph to the optimizer. main loads the text
 * and calls process, and process feeds each stage the expression or operator that the previous
 * stage produced. Timestamps are taken after the stages, but only the optimization time is
 * printed. Dot graph strings and matched pattern names are collected into lists local to process.
 */
package xtc.server.xmlSvc2.optimizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;

import xtc.driver.XTCexception;
import xtc.server.util.Config;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DebuggingCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;

public class OptimizerMain
{

	/**
	 * Read from Config when the class loads; QUERY plainly appends the file name, so this value
	 * needs a trailing separator for the file to resolve inside that directory.
	 */
	public static final String QUERY_PATH = Config.getString("queryOptimizer/queries");
	private static final String QUERY = QUERY_PATH + "q1.xq";

	public static void main(String args[]){
		OptimizerMain m = new OptimizerMain();

		// QUERY is QUERY_PATH followed by q1.xq.
		File f = new File(QUERY);
		// readLine strips line terminators, so each line is appended with "\n" to restore them.
		String query = "";
		try	{
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line = null;
			while((line = reader.readLine()) != null){
				query += line + "\n";
			}
			// process runs inside the same try, so a failure in any compile or optimization stage
			// is also caught below: its stack trace is printed, the read-file message follows, and
			// the JVM exits with -1.
			m.process(new XTCxqueryContext(), query);
		} catch (Exception ex){
			ex.printStackTrace();
			System.out.println("could not read file " + f.toString());
			System.exit(-1);
		}


	}

	/**
	 * The order of stages matters: each stage reassigns expr or pred, and the QGM steps use the
	 * translation context built from the translated expression.
	 */
	private void process(XTCxqueryContext context, String xquery) throws XTCexception, OptimizerException, XQueryException
	{
		// Supplies all three rule transformers used below: simplification, restructuring and
		// optimization.
		CompilationRuleManager compilationRuleManager = new DebuggingCompilationRuleManager();
		XTCxqueryExpression expr = null;
		long parseEnd = 0;
		long normalizationEnd = 0;
		long staticTypeCheckEnd = 0;
		long qgmCreationEnd = 0;
		long firstSimplificationEnd = 0;
		long restructuringStart = 0, restructuringEnd = 0;
		long restructurationStart = 0, restructurationEnd = 0;

		ArrayList<String> dotPlans = null;
		ArrayList<String> matchedPatterns = null;

		{
			dotPlans = new ArrayList<String>();
			matchedPatterns = new ArrayList<String>();
		}

		long queryCompilationStart = System.currentTimeMillis();
		long queryOptimizationStart = 0;
		try {
			XTCxqueryLexer lexer = new XTCxqueryLexer(new StringReader(xquery));
			// Any exception from lexing or parsing is wrapped below as an XQueryException with a
			// syntax error message.
			XTCxqueryParser parser = new XTCxqueryParser(lexer, true);

			expr = parser.expr();
		}
		catch(Exception ex){
			throw new XQueryException(ex, "XQuery syntax error: %s", ex.getMessage());
		}
		parseEnd = System.currentTimeMillis();
		expr = expr.normalize(context);
		normalizationEnd = System.currentTimeMillis();
		// The static type is computed only for its effect on the expression and context; the
		// returned type is discarded.
		expr.getStaticType(context);
		staticTypeCheckEnd = System.currentTimeMillis();
		// The simplification walk and translateToQgm both run on this wrapper rather than on the
		// bare normalized expression.
		expr = new XTCxqueryDummyExpr(expr);
		TreeWalker simplificationWalker = new TreeWalker();
		Transformer simplificationTransformer = compilationRuleManager.getSimplificationTransformer(false, context);
		simplificationWalker.register(simplificationTransformer);
		simplificationWalker.traverseBottomUp(expr);
		firstSimplificationEnd = System.currentTimeMillis();
		// This one context is shared by translation, the restructuring and optimization
		// transformers and the later inference calls.
		QgmTranslationContext translationContext = new QgmTranslationContext(context.getTransaction(), null);
		QgmOperator pred = expr.translateToQgm(translationContext, null);
		// Correlated input and referenced documents are resolved on the raw translated graph
		// before it is wrapped in QgmDummyExpression.
		translationContext.resolveCorrelatedInput();
		translationContext.inferReferencedDocuments(pred);
		pred = new QgmDummyExpression(pred, translationContext);
		qgmCreationEnd = System.currentTimeMillis();
		// First dot snapshot, taken before restructuring; a second one is added after the
		// restructuring walk.
		dotPlans.add(pred.toDotString(" ", new DotTranslationContext()));
		TreeWalker restructuringWalker = new TreeWalker();
		Transformer restructuringTransformer = compilationRuleManager.getRestructuringTransformer(true, translationContext);
		restructuringWalker.register(restructuringTransformer);
		// The flag defers a restructuring failure: the stack trace is printed, matched patterns
		// and the post-walk dot graph are still collected, and the XQueryException is thrown only
		// at the end of this block. If the traversal throws, inferNonCorrelatedTupleVariables is
		// skipped.
		boolean restructuringSuccessful = true;

		{
			try {
				restructuringStart = System.currentTimeMillis();
				restructuringWalker.traverseBottomUp(pred);
				restructuringEnd = System.currentTimeMillis();
				translationContext.inferNonCorrelatedTupleVariables(pred);
			}
			catch(XQueryException ex) {
				ex.printStackTrace();
				restructuringSuccessful = false;
			}
			matchedPatterns.addAll(restructuringTransformer.getMatchedPatternsAsStringArray());
			matchedPatterns.add("[TupleVariableAnalysis]");
			TreeWalker initWalker = new TreeWalker();
			PrintInitializerObserver initObserver = new PrintInitializerObserver();
			initWalker.register(initObserver);
			// Top-down pass over the restructured graph with PrintInitializerObserver, run before
			// the second dot snapshot.
			initWalker.traverseTopDown(pred);
			dotPlans.add(pred.toDotString(" ", new DotTranslationContext()));
			if(!restructuringSuccessful)
				throw new XQueryException("Restructuring not successful");
		}

		restructurationStart = System.currentTimeMillis();
		TreeWalker optimizationWalker = new TreeWalker();
		Transformer optimizationTransformer = compilationRuleManager.getOptimizationTransformer(true, translationContext);
		// The optimization walk runs only when the transformer has rules. The cast below requires
		// the transformer to be a QgmCollectingRestructuringTransformer; otherwise it fails with
		// ClassCastException.
		if(!optimizationTransformer.isEmpty()){
			optimizationWalker.register(optimizationTransformer);
			optimizationWalker.traverseBottomUp(pred);
			dotPlans.addAll(((QgmCollectingRestructuringTransformer)optimizationTransformer).getDotPlans());
			matchedPatterns.addAll(optimizationTransformer.getMatchedPatternsAsStringArray());

		}
		restructurationEnd = System.currentTimeMillis();


		{
			queryOptimizationStart = System.currentTimeMillis();
			// A new optimizer is built from the context on each call; the returned plan list is
			// not kept, and only the elapsed time is printed.
			Optimizer opt = OptimizerFactory.newOptimizer(context);
			opt.optimize(pred, context);

			System.out.println("Optimization took " + (System.currentTimeMillis() - queryOptimizationStart) + " ms");
		}
	}
}
