/*
 * Chooses the pattern rules that the XQuery compiler's restructuring and optimization phases
 * apply. The constructor parses the rule file into the four inherited repositories. Each getter
 * then has the inherited loadTransformer build a QgmCollectingRestructuringTransformer from the
 * matching repository, unless the inherited useStandardConfiguration flag is set. The flag is set
 * when the file cannot be read or a transformer cannot be loaded. Once it is set, later getter
 * calls use the built-in setup: sixteen restructuring patterns, and an optimization transformer
 * with none.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.AndSplitToSeriesPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.BooleanSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DDoRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DescOrSelfRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ExpressionPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitDecompositionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetSplitPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.LetTupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.MultipleCorrExprPullOutPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.RangeQueryDetectionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SelectFusionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.SplitSTJPushDownPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TextAccessRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.UnnestPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.ValueJoinExtractionPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Loads the compilation rules from 'compilerRules.xml' and falls back to a
 * built-in rule setup if they cannot be loaded.
 */
public class DynamicCompilationRuleManager extends AbstractCompilationRuleManager implements CompilationRuleManager {
	
	public DynamicCompilationRuleManager() {
		// The file is parsed only when the built-in setup is not already selected; otherwise the
		// repositories are left untouched.
		if (!useStandardConfiguration) {
			try {
				// setup SAX-parser:
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxParser = factory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// Validation and external general and parameter entities are turned off on the
				// parser's reader, so the rules parse with no DTD check and no outside entity
				// content.
				xmlReader.setFeature("http://xml.org/sax/features/validation", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				// parse rules:
				CompilerRulesContentHandler ch = new CompilerRulesContentHandler();
				// The name is relative, so FileInputStream resolves it against the JVM's working
				// directory; starting the server elsewhere falls through to the catch below. The
				// bytes are decoded as ISO-8859-1 before the parser sees them, so an encoding in
				// the XML declaration is not used for decoding.
				saxParser.parse(new InputSource(new InputStreamReader(new FileInputStream("compilerRules.xml"), "ISO-8859-1")), ch);
				simplificationRepository  = ch.getSimplificationRepository();
				restructuringRepository   = ch.getRestructuringRepository();
				optimizationRepository    = ch.getOptimizationRepository();
				
				transformationRepository           = ch.getTransformationRepository();
				
				// show loaded rules in log:
				if (log.isDebugEnabled()) {
					log.debug("| - Simplification Rules: ");
					for (RuleLoader loader : simplificationRepository) {
						log.debug("|      " + loader.getName());
					}
					log.debug("| - Restructuring Rules: ");
					for (RuleLoader loader : restructuringRepository) {
						log.debug("|      " + loader.getName());
					}
					log.debug("| - Optimization Rules: ");
					for (RuleLoader loader : optimizationRepository) {
						log.debug("|      " + loader.getName());
					}
					log.debug("| - Transformation Rules: ");
					for (RuleLoader loader : transformationRepository) {
						log.debug("|      " + loader.getName());
					}
				}
			}
			catch (Exception ex) {
				// Any exception lands here, including a parse error or a null repository met in
				// the listing loops. Repositories assigned before the failure stay in place, but
				// the flag makes the getters skip them.
				log.warn("Could not load the XQuery compiler rules file 'compilerRules.xml'.\n" + 
				         "Switching to default rule setup.");
				useStandardConfiguration = true;
			}
		}
	}
	
	@Override
	public Transformer getRestructuringTransformer(boolean collectMatchedPatterns,
	                                              QgmTranslationContext context) throws XQueryException {
		boolean printImmediately = true;
		
		if (useStandardConfiguration) {
			// main Transformer with the built-in rule setup
			QgmCollectingRestructuringTransformer restructuringTransformer = new QgmCollectingRestructuringTransformer(printImmediately);
			restructuringTransformer.registerPattern(new TupVarVarRefPattern());
			restructuringTransformer.registerPattern(new DescOrSelfRemovalPattern());
			restructuringTransformer.registerPattern(new DDoRemovalPattern());
			restructuringTransformer.registerPattern(new TextAccessRemovalPattern());
			restructuringTransformer.registerPattern(new LetTupVarVarRefPattern());
			restructuringTransformer.registerPattern(new ExpressionPushDownPattern(context));
			restructuringTransformer.registerPattern(new SelectFusionPattern());
			restructuringTransformer.registerPattern(new UnnestPattern(context));
			restructuringTransformer.registerPattern(new LetSplitPattern(context));
			restructuringTransformer.registerPattern(new BooleanSplitPattern(context));
			restructuringTransformer.registerPattern(new MultipleCorrExprPullOutPattern(context));
			restructuringTransformer.registerPattern(new SplitSTJPushDownPattern(context));
			restructuringTransformer.registerPattern(new RangeQueryDetectionPattern());
			restructuringTransformer.registerPattern(new ValueJoinExtractionPattern(context));
			restructuringTransformer.registerPattern(new AndSplitToSeriesPattern(context));
			restructuringTransformer.registerPattern(new LetSplitDecompositionPattern(context));
			return restructuringTransformer;
		}
		else {
			// if there is an error, switch to standard-configuration
			try {
				QgmCollectingRestructuringTransformer transformer = new QgmCollectingRestructuringTransformer(printImmediately);
				// The new transformer, the restructuring repository and the context go to the
				// inherited loadTransformer. Its XQueryException, not any other exception,
				// triggers the fallback below.
				return (QgmCollectingRestructuringTransformer)loadTransformer(transformer, restructuringRepository, context);
			}
			catch (XQueryException ex) {
				log.warn("Warning: could not load transformer: " + ex.toString());
				log.warn("... using standard configuration");
				useStandardConfiguration = true;
				// With the flag now true, this call takes the built-in branch and returns the
				// sixteen-pattern transformer, so the recursion goes at most one level deep.
				return getRestructuringTransformer(collectMatchedPatterns, context);
			}
		}
	}
	
	@Override
	public Transformer getOptimizationTransformer(boolean collectMatchedPatterns, QgmTranslationContext context) throws XQueryException {
		boolean printImmediately = true;
		
		if (useStandardConfiguration) {
			// main Transformer without any registered rules
			return new QgmCollectingRestructuringTransformer(printImmediately);
		}
		else {
			// if there is an error, switch to standard-configuration
			try {
				QgmCollectingRestructuringTransformer transformer = new QgmCollectingRestructuringTransformer(printImmediately);
				return (QgmCollectingRestructuringTransformer)loadTransformer(transformer, optimizationRepository, context);
			}
			catch (XQueryException ex) {
				log.warn("Warning: could not load transformer: " + ex.toString());
				log.warn("... using standard configuration");
				useStandardConfiguration = true;
				// The flag set above routes this call to the pattern-free transformer, which ends
				// the recursion after one level.
				return getOptimizationTransformer(collectMatchedPatterns, context);
			}
		}
	}
		
}
