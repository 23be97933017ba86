/*
 * Holds a search strategy's id and description; only the id can be read back, the description is
 * only stored.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

/** 
 * Configuration entry of an available search strategy.
 */
public final class SearchStrategyConfig {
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
}
