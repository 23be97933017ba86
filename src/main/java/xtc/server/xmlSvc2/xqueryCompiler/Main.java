/*
 * Drives an XQuery string through the compiler for debugging: parse, normalize, infer a static
 * type, simplify, translate to a QGM operator tree, rewrite it in two bottom-up passes, then infer
 * tuple variables and print initializers. After the main stages it prints the tree and checks its
 * structure or QGM consistency with TreeWalker observers. It writes DOT files and the matched
 * rewrite patterns under outputPath. main reads the query from queryPath and prints what transform
 * returns, and stage timings are printed in milliseconds and as percentages of the total.
 */
package xtc.server.xmlSvc2.xqueryCompiler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

import xtc.driver.XTCxqueryResult;
import xtc.server.util.Config;
import xtc.server.xmlSvc.external.QueryProcessorTimings;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryDummyExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryParser;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintInitializerObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.PrintObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.QgmConsistencyObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeStructureConsistencyObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.CompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository.DebuggingCompilationRuleManager;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class Main {
	/**
	 * Built by plain string concatenation, so the configured query directory must end with a path
	 * separator for xmark1.xq to resolve. outputPath is joined to the output file names the same
	 * way.
	 */
	public static final String queryPath = Config.getString("xtc.server.xmlSvc.queryOptimizer.queries")+"xmark1.xq";
    public static final String outputPath = 
        Config.getString("xtc.server.xmlSvc.queryOptimizer.qgmoutput");
    
    /**
     * Arguments are ignored. The file is read line by line with each line re-terminated by a
     * newline, and any read failure prints the file name and exits with status -1.
     */
    public static void main(String args[]) {
        Main m = new Main();
        File f = new File(queryPath);
        String query = "";
        try {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            String line = null;
            while((line = reader.readLine()) != null) {
                query += line + "\n";
            }
        } catch(Exception ex) {
            System.out.println("could not read file " + f.toString());
            System.exit(-1);
        }
        
        System.out.println(m.transform(query));
    }
    
    /**
     * Any exception after parsing is caught once at the end. That skips every remaining stage and
     * the timing report but still reaches the return below.
     */
    public String transform(String xquery){
        XTCxqueryContext context = new XTCxqueryContext();
        CompilationRuleManager compilationRuleManager = new DebuggingCompilationRuleManager();
        
        XTCxqueryResult result = null;
        XTCxqueryExpression expr = null;
                
        // Each stage end is stamped with the current time, and each reported stage time is the gap
        // to the previous stamp. A stage that never ran leaves its stamp at 0.
        long totalStart = System.currentTimeMillis();
        long parserEnd = 0;
        long normalizationEnd = 0;
        long staticTypingEnd = 0;
        long simplificationEnd = 0;
        long restructuringEnd = 0;
        long translationEnd = 0;
        long executionEnd = 0;
        long materializationEnd = 0;
        
        //parsing
        try {
            XTCxqueryLexer lexer;
            XTCxqueryParser parser;
            
            lexer = new XTCxqueryLexer(new StringReader(xquery));
            parser = new XTCxqueryParser(lexer, true);
            expr = parser.expr();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        parserEnd = System.currentTimeMillis();
        
        try {
            String beforeNorm = expr.toString();
            System.out.println("\n\nbefore normalization:\n " + beforeNorm);
            
            // normalize returns the rewritten expression, so it must replace expr before printing
            // and typing.
            expr = expr.normalize(context);
            
            normalizationEnd = System.currentTimeMillis();
            
            String afterNorm = expr.toString();
            System.out.println("\n\nafter normalization:\n " + afterNorm);
            
            //type check subtree
            XTCxqueryType type = expr.getStaticType(context);
            staticTypingEnd = System.currentTimeMillis();
            System.out.println("\nInfered type: " + type.toString() + "\n");
            
            //after type checking, we need to encapsulate the expression with an XTCxqueryDummyExpression node
            expr = new XTCxqueryDummyExpr(expr);
            
            // --------------------------------------------------------------------------
            
            TreeWalker printWalker = new TreeWalker();
            PrintObserver printObserver = new PrintObserver();
            printObserver.setPrintDeweyId(true);
            printWalker.register(printObserver);
            
            //first check the resulting tree structure for sanity
            System.out.println("\n\nChecking tree structure of normalized query ...");
            // One consistency walker checks the tree after normalization, simplification,
            // translation and rewriting. reset is called after each of these traversals before the
            // observer is used again.
            TreeWalker treeCheckerWalker = new TreeWalker();
            TreeStructureConsistencyObserver consistencyObserver = new TreeStructureConsistencyObserver();
            treeCheckerWalker.register(consistencyObserver);
            
            treeCheckerWalker.traverseTopDown(expr);
            consistencyObserver.reset();
            System.out.println("Checking tree structure done.");
            
            // --------------------------------------------------------------------------
            //simplification
            
            TreeWalker simplificationWalker;                
            Transformer simplificationTransformer;

            simplificationWalker = new TreeWalker();
            simplificationTransformer = compilationRuleManager.getSimplificationTransformer(false, context);
            simplificationWalker.register(simplificationTransformer);
            // expr is not reassigned here, so the printout below shows whatever the transformer
            // changed inside the existing tree during this bottom-up traversal.
            simplificationWalker.traverseBottomUp(expr);
            
            simplificationEnd = System.currentTimeMillis();
            
            System.out.println("\n\nSimplified expression:\n");
            System.out.println(expr.toString());
            
            //check the resulting tree structure for sanity
            System.out.println("\n\nChecking tree structure of simplified query ...");
            treeCheckerWalker.traverseTopDown(expr);
            consistencyObserver.reset();
            System.out.println("Checking tree structure of simplified query done.");
            // --------------------------------------------------------------------------
            //qgm translation
            QgmTranslationContext translationContext = new QgmTranslationContext();
            // The QGM tree is built from the simplified expression into translationContext. The
            // two context calls that follow and the QgmDummyExpression wrapper all use that same
            // context, so they must come after this call.
            QgmOperator pred = expr.translateToQgm(translationContext, null);
            
            //resolve correlated tuple variables
            translationContext.resolveCorrelatedInput();
            
            //try to infer document names of tuple variables
            translationContext.inferReferencedDocuments(pred);
            
            pred = new QgmDummyExpression(pred, translationContext);
            
            translationEnd = System.currentTimeMillis();
            
            //write dot file for debugging
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(outputPath + "query_000.dot")));
            writer.write(pred.toDotString("", new DotTranslationContext()));
            writer.flush();
            
            //check the resulting tree structure for sanity
            System.out.println("\n\nChecking tree structure of qgm ...");
            treeCheckerWalker.traverseTopDown(pred);
            consistencyObserver.reset();
            System.out.println("Checking tree structure of qgm done.");
            
            System.out.println("\n\nChecking consistency of qgm ...");
            TreeWalker qgmConsWalker = new TreeWalker();
            // QGM consistency is checked with a new observer each time instead of resetting one.
            qgmConsWalker.register(new QgmConsistencyObserver());
            qgmConsWalker.traverseTopDown(pred);
            System.out.println("Checking consistency of qgm done.");
            
            // --------------------------------------------------------------------------
            //rewriting qgm
            TreeWalker restructuringWalker = new TreeWalker();
            Transformer restructuringTransformer = compilationRuleManager.getRestructuringTransformer(true, translationContext);
            restructuringWalker.register(restructuringTransformer);
            // Only the first rewriting pass is timed. restructuringEnd is stamped before the
            // second pass, so neither this print nor the report below includes that pass.
            long time = System.currentTimeMillis();
            restructuringWalker.traverseBottomUp(pred);
            restructuringEnd = System.currentTimeMillis();
            System.out.println("restructuring took " + (restructuringEnd - time));
            // clear() runs between the passes, and the second pass reuses the same walker and
            // transformer on the already rewritten pred. Non-correlated tuple variables are
            // inferred only after both passes.
            restructuringTransformer.clear();
            
            //second rewriting pass
            
            restructuringWalker.traverseBottomUp(pred);
            
            // --------------------------------------------------------------------------
            //infer non-correlated tuple variables
            translationContext.inferNonCorrelatedTupleVariables(pred);
            
            //tuple initializers
            TreeWalker initWalker = new TreeWalker();
            PrintInitializerObserver initObserver = new PrintInitializerObserver();
            initWalker.register(initObserver);
            initWalker.traverseTopDown(pred);
            // --------------------------------------------------------------------------
            //write dot file for debugging
            writer = new BufferedWriter(new FileWriter(new File(outputPath + "query_final.dot")));
            // query_final.dot holds the rewritten QGM, for comparison with query_000.dot.
            writer.write(pred.toDotString("", new DotTranslationContext()));
            writer.flush();
            
            //check the resulting tree structure for sanity
            System.out.println("\n\nChecking tree structure of rewritten query ...");
            treeCheckerWalker.traverseTopDown(pred);
            consistencyObserver.reset();
            System.out.println("Checking tree structure of simplified query done.");
            
            System.out.println("\n\nChecking consistency of qgm ...");
            qgmConsWalker = new TreeWalker();
            qgmConsWalker.register(new QgmConsistencyObserver());
            qgmConsWalker.traverseTopDown(pred);
            System.out.println("Checking consistency of qgm done.");
            
            // --------------------------------------------------------------------------
            System.out.println("\n\nRewritten QgmPlan");
            
            // print matched patterns to std out and write them to file
            System.out.println("\n\nMatched Patterns ========================");
            // Patterns are read after the second pass and after clear(). They go both to standard
            // output and to matched_patterns.txt.
            System.out.println(restructuringTransformer.getMatchedPatternsAsString());
            writer = new BufferedWriter(new FileWriter(new File(outputPath + "matched_patterns.txt")));
            writer.write(restructuringTransformer.getMatchedPatternsAsString());
            writer.flush();
            writer.close();
            
            // This last stamp, taken once the patterns are written, closes the total. Only the
            // total time is stored in the timings object.
            materializationEnd = System.currentTimeMillis();
            QueryProcessorTimings timings = new QueryProcessorTimings();
            long totalTime = materializationEnd - totalStart;
            System.out.println("total time:\t\t" + totalTime);
            timings.setTotalTimings(totalTime);
            
            long parserTime = parserEnd - totalStart;
            System.out.print("parser time:\t\t" + parserTime);
            // The long is widened to double before dividing, so fractions survive: 50 ms of 200 ms
            // prints 25.0 %. A total of 0 gives NaN or Infinity, not an exception.
            System.out.println(" (" + (double)(parserTime * 100) / totalTime + " %)");
            
            long normalizationTime = normalizationEnd - parserEnd;
            System.out.print("normalization time:\t" + normalizationTime);
            System.out.println(" (" + (double)(normalizationTime * 100) / totalTime + " %)");
            
            long staticTypingTime = staticTypingEnd - normalizationEnd;
            System.out.print("typing time:\t\t" + staticTypingTime);
            System.out.println(" (" + (double)(staticTypingTime * 100) / totalTime + " %)");
            
            long simplificationTime = simplificationEnd - staticTypingEnd;
            System.out.print("simplification time:\t" + simplificationTime);
            System.out.println(" (" + (double)(simplificationTime * 100) / totalTime + " %)");
            
            // This gap runs from the end of simplification to the end of the first rewriting pass.
            // It therefore also covers QGM translation, the first DOT file and the checks in
            // between.
            long restructuringTime = restructuringEnd - simplificationEnd;
            System.out.print("restructuring time:\t" + restructuringTime);
            System.out.println(" (" + (double)(restructuringTime * 100) / totalTime + " %)");
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // result is never assigned in this method, so every path returns "\nno result". The stages
        // report only through standard output and the files.
        if (result == null) {
            return "\nno result";
        } else {
            return result.toString();
        }
    }
}
