/*
 * Holds one optimizer's settings as read from the configuration file: its id, its strategy and
 * transformer names, an ordered list of rewrite rule references and a map of parameters keyed by
 * name. The strategy and transformer names are converted to OptimizerType and TransformerType only
 * when requested. Rule references are resolved against the shared map of all rewrite rules, which
 * OptimizerConfigurations injects through setRewriteRules before handing the object out.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.xmlSvc2.optimizer.OptimizerType;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerType;

/** 
 * Configuration of a single optimizer.
 */
public final class OptimizerConfig {
	private String id;
	private String strategy;
	private String transformer;
	private String description;
	private ArrayList<RewriteRuleRef> rulesRefs = new ArrayList<RewriteRuleRef>();
	private HashMap<String, ParameterConfig> parameters = new HashMap<String, ParameterConfig>();
	/* All available rewrite rules */
	private HashMap<String, RewriteRuleConfig> rewriteRules;

	/**
	 * Looks up the type named by the strategy attribute; a null result is reported as
	 * UnsupportedOptimizerTypeException.
	 */
	public OptimizerType getType() throws UnsupportedOptimizerTypeException {
		final OptimizerType type = OptimizerType.valueOf(strategy); 
		if(type == null)
			throw new UnsupportedOptimizerTypeException();
		return type;
	}
	
	/**
	 * Same lookup for the transformer attribute, with its own exception.
	 */
	public TransformerType getTransformerType() throws UnsupportedTransformerTypeException{
		final TransformerType type = TransformerType.valueOf(transformer);
		if(type == null)
			throw new UnsupportedTransformerTypeException();
		return type;
	}
	public void setId(String id) {
		this.id = id;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public void addRewriteRuleRef(RewriteRuleRef ref) {
		this.rulesRefs.add(ref);
	}

	/**
	 * Keyed by parameter key, so when a key repeats, only the last parameter read is kept.
	 */
	public void addParameter(ParameterConfig config) {
		this.parameters.put(config.getKey(),config);
	}

	public String getId() {
		return this.id;
	}

	/**
	 * Resolves references in file order against the shared rule map, which must be set first. A
	 * reference to an unknown id adds null to the list, and a repeated reference adds the same
	 * rule twice.
	 */
	public ArrayList<RewriteRuleConfig> getRewriteRules() {
		ArrayList<RewriteRuleConfig> rules = new ArrayList<RewriteRuleConfig>();
		
		for(RewriteRuleRef ref : this.rulesRefs){
			rules.add(this.rewriteRules.get(ref.getRef()));
		}
		return rules;
	}

	/**
	 * Stores the given map itself, so rules added to it later are visible here.
	 */
	void setRewriteRules(HashMap<String, RewriteRuleConfig> rewriteRules) {
		this.rewriteRules = rewriteRules;
		
	}
	
	public String getTransformer() {
		return transformer;
	}
	
	public void setTransformer(String transformer) {
		this.transformer = transformer;
	}

	/**
	 * Callers check parameterExists first: for an unknown key, get returns null and calling
	 * getValue on it throws NullPointerException.
	 */
	public String getParameterValue(String parameter)  {
		return this.parameters.get(parameter).getValue();
	}

	/**
	 * @param key
	 *            key of the parameter
	 * @return boolean parameter exists
	 */
	public boolean parameterExists(String key) {
		return this.parameters.containsKey(key);
	}


}
