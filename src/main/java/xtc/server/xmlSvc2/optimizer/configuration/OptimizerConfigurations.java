/*
 * Root object of a parsed configuration. It collects optimizers, search strategies, transformers
 * and rewrite rules in maps keyed by id as the parser calls the add methods.
 * getCurrentOptimizerConfiguration returns the optimizer named by the optimizer attribute, wired
 * to the full rewrite rule map.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

import java.util.HashMap;

/** 
 * General optimizer configuration wrapper.
 */
public final class OptimizerConfigurations {

	/* Current optimizer this configuration instance uses*/
	private String optimizer;
	/* Available optimizers */
	private HashMap<String, OptimizerConfig> optimizers;
	
	/* Available search strategies */
	private HashMap<String, SearchStrategyConfig> searchstrategies = new HashMap<String, SearchStrategyConfig>();

	/* Available transformers */
	private HashMap<String, TransformerConfig> transformers;
	
	/* All available rewrite rules */
	private HashMap<String, RewriteRuleConfig> rewriteRules;

	public OptimizerConfigurations(){
		this.optimizers = new HashMap<String, OptimizerConfig>();
		this.rewriteRules = new HashMap<String, RewriteRuleConfig>();
		this.transformers = new HashMap<String, TransformerConfig>();
	}
	
	/**
	 * Each add method replaces any earlier entry that has the same id.
	 */
	public void addSearchStrategy(SearchStrategyConfig config) {
		this.searchstrategies.put(config.getId(),config);
	}

	public void addRewriteRule(RewriteRuleConfig config) {
		this.rewriteRules.put(config.getId(),config);
	}
	
	public void addOptimizer(OptimizerConfig config){
		this.optimizers.put(config.getId(),config);		
	}
	public void addTransformer(TransformerConfig config){
		this.transformers.put(config.getId(), config);
	}
	
	public void setOptimizer(String optimizer){
		this.optimizer = optimizer;
	}

	public OptimizerConfig getCurrentOptimizerConfiguration(){
		// The optimizer attribute must match a stored optimizer id; otherwise get returns null and
		// the next line throws NullPointerException.
		OptimizerConfig instance = this.optimizers.get(this.optimizer);
		// The rule map is injected on every call so that getRewriteRules on the returned optimizer
		// can resolve its references.
		instance.setRewriteRules(this.rewriteRules);
		return instance;
	}
}
