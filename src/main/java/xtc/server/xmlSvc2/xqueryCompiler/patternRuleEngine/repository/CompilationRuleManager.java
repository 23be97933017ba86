package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.repository;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.AutoIdxTransformer;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer.Transformer;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AIqgmWalkerContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexQGMEnumerationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * Methods to load rules from a specific reposiotry and to create transformers from the loaded rules.
 */
public interface CompilationRuleManager {

	/**
	 * Return transformer instance with all simplification rules
	 * 
	 * @param collectMatchedPatterns Flag to switch whether all matched patterns are collect
	 * @param context Task context for which the transformer is created
	 * @return Transformer with all simplification rules
	 * @throws XQueryException
	 */
	Transformer getSimplificationTransformer(boolean collectMatchedPatterns, XTCxqueryContext context) throws XQueryException;
	
	/**
	 * Return transformer instance with all restructuring rules
	 * 
	 * @param collectMatchedPatterns Flag to switch whether all matched patterns are collect
	 * @param context Translation context for which the transformer is created
	 * @return Transformer with all restructuring rules
	 * @throws XQueryException
	 */
	Transformer getRestructuringTransformer(boolean collectMatchedPatterns, QgmTranslationContext context) throws XQueryException;
	
	/**
	 * Return transformer instance with all optimization rules
	 * 
	 * @param collectMatchedPatterns Flag to switch whether all matched patterns are collect
	 * @param context Translation context for which the transformer is created
	 * @return Transformer with all optimization rules
	 * @throws XQueryException
	 */
	Transformer getOptimizationTransformer(boolean collectMatchedPatterns, QgmTranslationContext context) throws XQueryException;
	
	/**
	 * Return transformer instance with the auto index enumeration rules
	 * 
	 * @param autoIdxContext Enumeration context the index patterns work on
	 * @param context Task context for which the transformer is created
	 * @return Transformer with the auto index enumeration rules
	 * @throws XQueryException
	 */
	AutoIdxTransformer getAutoIdxTransformer(AutoIndexQGMEnumerationContext autoIdxContext, XTCxqueryContext context) throws XQueryException;
	
	/**
	 * Return transformer instance with the second version of the auto index rules
	 * 
	 * @param autoIdxContext Walker context the index patterns work on
	 * @param context Task context for which the transformer is created
	 * @return Transformer with the auto index rules
	 * @throws XQueryException
	 */
	AutoIdxTransformer getAutoIdxTransformerV2(AIqgmWalkerContext autoIdxContext, XTCxqueryContext context) throws XQueryException;
	
}
