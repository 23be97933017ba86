/*
 * Fills the four inherited rule repositories from the rule file when an instance is created, and
 * lists each rule's name when debug logging is on. If anything goes wrong while reading or
 * parsing, it sets the inherited useStandardConfiguration flag rather than throwing, so
 * construction itself does not fail.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class is used to load the rule repository from the configuration
 * file 'compilerRules.xml'.
 */
public class StaticCompilationRuleManager extends AbstractCompilationRuleManager implements CompilationRuleManager {
	
	public StaticCompilationRuleManager() {
		if (!useStandardConfiguration) {
			try {
				// setup SAX-parser:
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser saxParser = factory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				xmlReader.setFeature("http://xml.org/sax/features/validation", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				// parse rules:
				CompilerRulesContentHandler ch = new CompilerRulesContentHandler();
				// The relative name is resolved against the JVM's working directory. The bytes are
				// decoded as ISO-8859-1, so an encoding named in the XML declaration does not
				// affect decoding.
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
				// Repositories assigned before the exception keep their new values; the flag, not
				// their contents, records that the file setup failed.
				log.warn("Could not load the XQuery compiler rules file 'compilerRules.xml'.\n" + 
				         "Switching to default rule setup.");
				useStandardConfiguration = true;
			}
		}
	}
}
