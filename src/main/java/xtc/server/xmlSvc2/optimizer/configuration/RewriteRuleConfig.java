package xtc.server.xmlSvc2.optimizer.configuration;

import xtc.server.xmlSvc2.optimizer.transformer.transformations.TransformationType;

/** 
 * Configuration of a single rewrite rule; its id names the transformation type.
 */
public final class RewriteRuleConfig {
	private String id;
	private String description;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Resolves the id through TransformationType.valueOf.
	 */
	public TransformationType getType() throws UnsupportedTransformationTypeException {
		try {
			// The id must match a TransformationType constant exactly. An unknown id is wrapped
			// with the id in the message; a null id throws NullPointerException, which is not
			// wrapped.
			return TransformationType.valueOf(id);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedTransformationTypeException("Unsupported rewrite rule " + id, e);
		}
	}
}
