/*
 * Checked exception for a missing or unparsable optimizer configuration file; its constructors are
 * package-private.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

@SuppressWarnings("serial")
public final class ConfigInitializationException extends Exception {

	ConfigInitializationException() {
	}

	ConfigInitializationException(String msg){
		super(msg);
	}

}
