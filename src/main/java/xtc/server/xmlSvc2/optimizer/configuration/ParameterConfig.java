/*
 * Holds one key/value pair of an optimizer's settings; both fields stay null until their setters
 * run.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

/** 
 * A key/value parameter of an optimizer.
 */
public final class ParameterConfig {
	private String key;
	private String value;

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
