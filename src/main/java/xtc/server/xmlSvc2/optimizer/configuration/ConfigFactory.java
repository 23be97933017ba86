/*
 * Builds an OptimizerConfigurations object from an XML file using Commons Digester rules. The root
 * element creates the configurations object. Each rule, strategy, optimizer, transformer, rule
 * reference and parameter element creates a config bean, and the listed attributes are copied into
 * that bean's properties. When an element closes, its SetNext rule hands the bean to an add method
 * on the object beneath it on the Digester stack. Rule references and parameters therefore land in
 * their enclosing OptimizerConfig, and all other beans land in the root. A fresh Digester is built
 * on each call, so no state is kept between calls.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

import java.io.File;

import org.apache.commons.digester.Digester;

public final class ConfigFactory {

	/**
	 * Digester patterns are exact slash-separated element paths from the root, so each constant
	 * matches only elements at that nesting.
	 */
	private static final String CONFIGURATIONS = "optimizerConfigurations";
	private static final String REWRITE_RULES = CONFIGURATIONS + "/rewriterules";
	private static final String REWRITE_RULE = REWRITE_RULES + "/rule";
	private static final String SEARCH_STRATEGIES = CONFIGURATIONS + "/searchstrategies";
	private static final String SEARCH_STRATEGY = SEARCH_STRATEGIES + "/strategy";
	
	private static final String TRANSFORMERS = CONFIGURATIONS + "/transformers";
	private static final String TRANSFORMER = TRANSFORMERS + "/transformer";

	private static final String OPTIMIZERS = CONFIGURATIONS + "/optimizers";
	private static final String OPTIMIZER = OPTIMIZERS + "/optimizer";
	/**
	 * Unlike REWRITE_RULE, optimizerConfigurations/optimizers/optimizer/rewriterules/rule matches
	 * only rules nested inside an optimizer, and these become RewriteRuleRef objects, while
	 * optimizerConfigurations/rewriterules/rule defines the rules themselves.
	 */
	private static final String OPTIMIZER_REWRITE_RULES = OPTIMIZER + "/rewriterules";
	private static final String OPTIMIZER_REWRITE_RULE = OPTIMIZER_REWRITE_RULES + "/rule";
	private static final String OPTIMIZER_PARAMETERS = OPTIMIZER + "/parameters";
	private static final String OPTIMIZER_PARAMETER = OPTIMIZER_PARAMETERS + "/parameter";
	
	public static OptimizerConfigurations newInstance(String configFile) throws ConfigInitializationException{
		Digester digester = new Digester();
		digester.setValidating(false);
		
		// A null or empty path is rejected before any file access or parsing.
		if(configFile == null || configFile.equals(""))
			throw new ConfigInitializationException("Please provide a valid reference to a config file");

		
		/* Configuration Section */
		digester.addObjectCreate(CONFIGURATIONS, OptimizerConfigurations.class);	
		// The root's optimizer attribute selects which optimizer getCurrentOptimizerConfiguration
		// returns later.
		digester.addSetProperties(CONFIGURATIONS,"optimizer","optimizer");
			
		/* Rewrite rules Section */
		digester.addObjectCreate(REWRITE_RULE, RewriteRuleConfig.class);	
		digester.addSetProperties(REWRITE_RULE,"id","id");
		digester.addSetProperties(REWRITE_RULE,"description","description");
				
		digester.addSetNext(REWRITE_RULE, "addRewriteRule");

		/* Search strategies Section */
		digester.addObjectCreate(SEARCH_STRATEGY, SearchStrategyConfig.class);
		digester.addSetProperties(SEARCH_STRATEGY,"id","id");
		digester.addSetProperties(SEARCH_STRATEGY,"description","description");
		
		digester.addSetNext(SEARCH_STRATEGY,"addSearchStrategy");
		
		/* Available Optimizers section */
		digester.addObjectCreate(OPTIMIZER, OptimizerConfig.class);
		digester.addSetProperties(OPTIMIZER,"id","id");
		digester.addSetProperties(OPTIMIZER,"strategy","strategy");
		digester.addSetProperties(OPTIMIZER,"transformer","transformer");
		digester.addSetProperties(OPTIMIZER,"description","description");
		
		/* Available transformers section */
		digester.addObjectCreate(TRANSFORMER, TransformerConfig.class);
		digester.addSetProperties(TRANSFORMER,"id","id");
		digester.addSetProperties(TRANSFORMER,"description","description");

		/* Available optimizer rewrite rules for each optimizer */
		digester.addObjectCreate(OPTIMIZER_REWRITE_RULE, RewriteRuleRef.class);
		digester.addSetProperties(OPTIMIZER_REWRITE_RULE,"ref","ref");

		// The reference bean sits on the stack above its OptimizerConfig, so addRewriteRuleRef is
		// called on that enclosing optimizer.
		digester.addSetNext(OPTIMIZER_REWRITE_RULE, "addRewriteRuleRef");
		
		/* Available parameters for each optimizer */
		digester.addObjectCreate(OPTIMIZER_PARAMETER,ParameterConfig.class);
		digester.addSetProperties(OPTIMIZER_PARAMETER,"key","key");
		digester.addSetProperties(OPTIMIZER_PARAMETER,"value","value");
		
		digester.addSetNext(OPTIMIZER_PARAMETER,"addParameter");

		// These SetNext rules fire when the transformer or optimizer element ends, after its
		// nested references and parameters were added, so each bean is complete when it is stored
		// under its id.
		digester.addSetNext(TRANSFORMER, "addTransformer");		
		digester.addSetNext(OPTIMIZER,"addOptimizer");
		
		File file = new File(configFile);
		OptimizerConfigurations config;
		try {
			// parse returns the object at the bottom of the stack, which is the
			// OptimizerConfigurations made for the root element.
			config = (OptimizerConfigurations)digester.parse(file);
		} catch (Exception e) {
			// Any I/O, XML or bean-setter failure is reported with this fixed message, and the
			// original exception is not attached as the cause.
			throw new ConfigInitializationException("Could not initialize the optimizer configuration");
		}
		return config;
	}
	

}
