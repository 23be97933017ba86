package xtc.server.xmlSvc2.optimizer.configuration;

/** 
 * Reference of an optimizer to a rewrite rule, by the rule's id.
 */
public final class RewriteRuleRef {
	private String ref;

	/**
	 * Used as the key into the map of all rewrite rules.
	 */
	public String getRef() {
		return this.ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}
}
