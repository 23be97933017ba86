/*
 * Collects RuleLoader entries from a compiler rules XML document as a SAX handler, keeping only
 * the rules that the active configuration references. An activeConfig element names the
 * configuration through its idref. Inside the config element of that name, enableSimplification,
 * enableRestructuring, enableOptimization and enableTransformation sections list ref elements,
 * whose rule id and priority go into one map per section. Later, simplification, restructuring,
 * optimization and transformation sections define rule elements. When a rule element closes, it is
 * added with its referenced priority to the matching repository list, or else dropped. Because the
 * lookup sees only the refs read so far, activeConfig must precede its config, and the config must
 * precede the rule definitions.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CompilerRulesContentHandler extends DefaultHandler implements ContentHandler {

	
	private ArrayList<RuleLoader> simplificationRepository = new ArrayList<RuleLoader>();
	private ArrayList<RuleLoader> restructuringRepository = new ArrayList<RuleLoader>();
	private ArrayList<RuleLoader> optimizationRepository = new ArrayList<RuleLoader>();
	private ArrayList<RuleLoader> transformationRepository = new ArrayList<RuleLoader>();
	
	
	/**
	 * Null until an activeConfig element is read; while it is null, no config element matches.
	 */
	private String activeConfigRef;
	private boolean recordConfiguration = false;
	
	private boolean recordSimplification = false;
	private boolean recordRestructuring = false;
	private boolean recordOptimization = false;
	private boolean recordTransformation = false;
	private boolean recordRule = false;
	private boolean recordDescription;
	
	/**
	 * Each map holds rule id to priority for one section, filled from ref elements. A repeated ref
	 * to one id keeps the last priority, and a ref without a rule attribute is stored under a null
	 * key.
	 */
	HashMap<String,Integer> referencedSimplificationRules = new HashMap<String,Integer>();
	HashMap<String,Integer> referencedRestructuringRules = new HashMap<String,Integer>();
	HashMap<String,Integer> referencedOptimizationRules = new HashMap<String,Integer>();
	HashMap<String,Integer> referencedTransformationRules = new HashMap<String,Integer>();
	
	private RuleLoader currentRuleLoader;

	
	
	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
		
		String elementName = localName;
		// Falls back to the qualified name when the parser reports an empty local name, as parsers
		// without namespace support do.
		if (elementName.equals("")) elementName = qualifiedName;

		if (elementName.equals("activeConfig")) {
			this.activeConfigRef = atts.getValue("idref");

		} else if (elementName.equals("config")) {
			String configName = atts.getValue("name");
			// A config element without a name attribute makes this call fail, since getValue then
			// returns null.
			if (configName.equals(activeConfigRef)) recordConfiguration = true;
			
		} else if (elementName.equals("enableSimplification") && recordConfiguration) {
			recordSimplification = true;
			
		} else if (elementName.equals("enableRestructuring") && recordConfiguration) {
			recordRestructuring = true;
			
		} else if (elementName.equals("enableTransformation") && recordConfiguration) {
			recordTransformation = true;
			
		} else if (elementName.equals("enableOptimization") && recordConfiguration) {
			recordOptimization = true;
			
		} else if (elementName.equals("ref")) {
			String rule = null;
			Integer priority = -1;
			
			rule = atts.getValue("rule");
			try {
				// Example: priority="5" stores 5, while an absent or non-numeric priority keeps
				// -1.
				priority = Integer.parseInt(atts.getValue("priority"));
			} catch (NumberFormatException nfe) { 
				// missing or invalid priority keeps the default of -1
			} catch (NullPointerException npe) {
				// do nothing
			}
			
			// The ref element is not gated by recordConfiguration itself. Section flags are only
			// raised by enable elements inside the active config, so refs in other configs are
			// ignored. If several flags are raised, the first in the order simplification,
			// restructuring, transformation, optimization decides.
			if (recordSimplification) { referencedSimplificationRules.put(rule, priority); }
			else if (recordRestructuring) { referencedRestructuringRules.put(rule, priority); }
			else if (recordTransformation) { referencedTransformationRules.put(rule, priority); }
			else if (recordOptimization) { referencedOptimizationRules.put(rule, priority); }
			
			
		} else if (elementName.equals("simplification")) {
			// The rule sections reuse the flags of the enable sections, so the closing tag of
			// either kind clears them.
			recordSimplification = true;
			
		} else if (elementName.equals("restructuring")) {
			recordRestructuring = true;
			
		} else if (elementName.equals("transformation")) {
			recordTransformation = true;
			
		} else if (elementName.equals("optimization")) {
			recordOptimization = true;
			
		} else if (elementName.equals("rule")) {
			recordRule = true;
			
			String id = atts.getValue("id");
			String name = atts.getValue("name");
			String clazz = atts.getValue("class");
			String target = atts.getValue("target");
			String altGroup = atts.getValue("altGroup");
			String groupDefault = atts.getValue("groupDefault");
			
			// The loader is kept only if endElement finds its id among the refs of the enclosing
			// section.
			currentRuleLoader = new RuleLoader(id, name, clazz, target, altGroup, groupDefault);
			
		} else if (elementName.equals("description")) {
			recordDescription = true;
			
		}
	
	}
	

	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		String elementName = localName;
		if (elementName.equals("")) elementName = qualifiedName;

		if (elementName.equals("config") && recordConfiguration){
			recordConfiguration = false;
			
		} else if (elementName.equals("enableSimplification") && recordSimplification) {
			recordSimplification = false;
			
		} else if (elementName.equals("enableRestructuring") && recordRestructuring) {
			recordRestructuring = false;
			
		} else if (elementName.equals("enableOptimization") && recordOptimization) {
			recordOptimization = false;
			
		} else if (elementName.equals("enableTransformation") && recordTransformation) {
			recordTransformation = false;
			
		} else if (elementName.equals("simplification") && recordSimplification) {
			recordSimplification = false;
			
		} else if (elementName.equals("restructuring") && recordRestructuring) {
			recordRestructuring = false;
			
		} else if (elementName.equals("optimization") && recordOptimization) {
			recordOptimization = false;
			
		} else if (elementName.equals("transformation") && recordTransformation) {
			recordTransformation = false;
			
		} else if (elementName.equals("rule") && recordRule) {
			recordRule = false;
			
			// Load only those rules that are references in the configuration
			if (recordSimplification) {
				// Example: a ref rule="R1" priority="5" under enableSimplification, followed by a
				// rule id="R1" inside simplification, adds that loader with priority 5; a rule R2
				// without a ref is discarded.
				if (referencedSimplificationRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedSimplificationRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					simplificationRepository.add(currentRuleLoader);
				}
			} else if (recordRestructuring) {
				if (referencedRestructuringRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedRestructuringRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					restructuringRepository.add(currentRuleLoader);
				}
			} else if (recordOptimization) {
				if (referencedOptimizationRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedOptimizationRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					optimizationRepository.add(currentRuleLoader);
				}
			} else if (recordTransformation) {
				if (referencedTransformationRules.keySet().contains(currentRuleLoader.getId())) {
					Integer priority = referencedTransformationRules.get(currentRuleLoader.getId());
					currentRuleLoader.setPriority(priority);
					transformationRepository.add(currentRuleLoader);
				}
			}
			
		}
	}
	

	@Override
	public void characters( char[] ch, int start, int length ) throws SAXException {
		// Only the first characters chunk after a description start tag is stored, since the flag
		// is cleared at once; if the parser splits the text, just the first part is kept.
		if (recordDescription && recordRule) { 
			String description = new String( ch, start, length );
			currentRuleLoader.setDescription(description);
			recordDescription = false;
		}
	}
	

	/**
	 * Returns the loaders of the referenced simplification rules.
	 */
	public ArrayList<RuleLoader> getSimplificationRepository() {
		// The handler's own list is returned and grows during parsing, so it should be read once
		// parsing has finished.
		return simplificationRepository;
	}
	
	
	/**
	 * Returns the loaders of the referenced restructuring rules.
	 */
	public ArrayList<RuleLoader> getRestructuringRepository() {
		return restructuringRepository;
	}

	
	/**
	 * Returns the loaders of the referenced optimization rules.
	 */
	public ArrayList<RuleLoader> getOptimizationRepository() {
		return optimizationRepository;
	}


	/**
	 * Returns the loaders of the referenced transformation rules.
	 */
	public ArrayList<RuleLoader> getTransformationRepository() {
		return transformationRepository;
	}
	
}
