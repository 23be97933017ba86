/*
 * Builds the pattern-rule transformers for the XQuery compiler and reports on the console what it
 * loaded. The constructor parses the rule file named in configuration into the four inherited
 * repositories and prints each rule's name. The two getters then build transformers from those
 * repositories, unless the inherited useStandardConfiguration flag selects a fixed setup. Any
 * failure while reading the file or loading a transformer sets that flag, and after that the
 * getters take the fixed branch.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.DescOrSelfRemovalPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring.TupVarVarRefPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.PrintTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.QgmCollectingRestructuringTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class DebuggingCompilationRuleManager extends AbstractCompilationRuleManager implements CompilationRuleManager {
	//----- BEGIN configuration --------------------------------------------------------------------
	private static final String pathToRuleFile = Config.getString("xtc.server.xmlSvc.XTCxqueryProcessor.compilerRules");
	//----- END configuration ----------------------------------------------------------------------
	
	public DebuggingCompilationRuleManager() {
		if (!useStandardConfiguration) {
			System.out.println("CompilationRuleManager: reading rules");
			try {
				// setup SAX-parser:
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxParser = factory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				// Validation and the loading of external general and parameter entities are
				// switched off on the parser's reader, so parsing the rules needs no DTD check and
				// pulls in no outside entity content.
				xmlReader.setFeature("http://xml.org/sax/features/validation", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				// parse rules:
				CompilerRulesContentHandler ch = new CompilerRulesContentHandler();
				// The file is decoded as ISO-8859-1 through a Reader, so the parser gets
				// characters and an encoding named in the XML declaration does not change how the
				// bytes are read.
				saxParser.parse(new InputSource(new InputStreamReader(new FileInputStream(pathToRuleFile), "ISO-8859-1")), ch);
				simplificationRepository  = ch.getSimplificationRepository();
				restructuringRepository   = ch.getRestructuringRepository();
				optimizationRepository    = ch.getOptimizationRepository();
				transformationRepository  = ch.getTransformationRepository();
				
				// show loaded rules:
				System.out.println("| - Simplification Rules: ");
				for (RuleLoader loader : simplificationRepository) {
					System.out.println("|      " + loader.getName());
				}
				System.out.println("| - Restructuring Rules: ");
				for (RuleLoader loader : restructuringRepository) {
					System.out.println("|      " + loader.getName());
				}
				System.out.println("| - Optimization Rules: ");
				for (RuleLoader loader : optimizationRepository) {
					System.out.println("|      " + loader.getName());
				}
				System.out.println("| - Transformation Rules: ");
				for (RuleLoader loader : transformationRepository) {
					System.out.println("|      " + loader.getName());
				}
			}
			catch (Exception ex) {
				// Any exception ends here, from a missing file or parse error to a null repository
				// in the listing loops. Repositories assigned before the failure stay set, but the
				// flag makes both getters ignore them.
				System.out.println("Could not load the XQuery compiler rules file '" + pathToRuleFile +
				                   "'.\nSwitching to default rule setup.");
				useStandardConfiguration = true;
			}
		}
	}
	
	@Override
	public Transformer getRestructuringTransformer(boolean collectMatchedPatterns,
	                                                                QgmTranslationContext context) throws XQueryException {
		boolean printImmediately = true;
		
		if (useStandardConfiguration) {
			// The fixed setup registers only these two patterns, and it passes
			// collectMatchedPatterns and printImmediately on just as the repository branch does.
			PrintTransformer restructuringTransformer = new PrintTransformer(collectMatchedPatterns, printImmediately);
			restructuringTransformer.registerPattern(new TupVarVarRefPattern());
			restructuringTransformer.registerPattern(new DescOrSelfRemovalPattern());
			return restructuringTransformer;
		}
		else {
			// if there is an error, switch to standard-configuration
			try {
				PrintTransformer transformer = new PrintTransformer(collectMatchedPatterns, printImmediately);
				return (PrintTransformer)loadTransformer(transformer, restructuringRepository, context);
			}
			catch (XQueryException ex) {
				log.warn("Warning: could not load transformer: " + ex.toString());
				log.warn("... using standard configuration");
				useStandardConfiguration = true;
				// The flag was set just above, so this call takes the fixed branch and returns the
				// two-pattern transformer. The recursion is therefore at most one level deep.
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
				// The flag set above sends this call straight to the transformer with no patterns,
				// so the recursion stops after one level.
				return getOptimizationTransformer(collectMatchedPatterns, context);
			}
		}
	}
}
