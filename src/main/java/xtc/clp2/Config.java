package xtc.clp2;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Config class which reads and handles configuration
 * parameters from one properties file.
 * 
 */

public class Config 
{
	
	static final public String FILENAME = "filename";
	
	static final public String HOSTNAME = "hostname";
	
	static final public String PORT = "port";
	
	static final public String USERNAME = "username";
	
	static final public String PASSWORD = "password";
	
	static final public String USE_COMMAND_DELIMITER = "useCommandDelimiter";
	
	static final public String COMMAND_DELIMITER = "commandDelimiter";
	
	static final public String USE_PIPE = "usePipe";
	
	static final public String PIPE_TOKEN = "pipeToken";
	
	static final public String USE_PIPE_TIMESTAMP = "usePipeTimestamp";
	
	private final Properties config = new Properties();

	/**
	 * Constructs the config object. The config file is specified by fileName
	 * @param fileName
	 * @throws CLPexception if file is not readable ...
	 */
	public Config(String fileName) throws CLPexception 
	{
		// Missing keys get defaults here so get() on them never throws: delimiter ";", pipe token
		// ">", all switches false.
		try {
			this.config.load(new FileInputStream(fileName));
			if(! this.exists(USE_COMMAND_DELIMITER)) {
				this.set(USE_COMMAND_DELIMITER, Boolean.FALSE.toString());
			}
			if(! this.exists(COMMAND_DELIMITER)) {
				this.set(COMMAND_DELIMITER, ";");
			}
			if(! this.exists(USE_PIPE)) {
				this.set(USE_PIPE, Boolean.FALSE.toString());
			}
			if(! this.exists(PIPE_TOKEN)) {
				this.set(PIPE_TOKEN, ">");
			}
			if(! this.exists(USE_PIPE_TIMESTAMP)) {
				this.set(USE_PIPE_TIMESTAMP, Boolean.FALSE.toString());
			}
		} catch(IOException e) {
			// The IOException is reduced to its message; the original cause is not attached.
			throw new CLPexception(String.format("Error reading config file %s: %s", fileName, e.getMessage()));
		}
	}
	
	/**
	 * Sets an arbitrary configuration parameter.
	 * @param name
	 * @param value
	 */
	public synchronized void set(final String name, final String value) {
		config.setProperty(name, value);
	}
	
	/**
	 * Returns the string representation of the parameter specified by name
	 * @param name
	 * @return configuration parameter value
	 * @throw RuntimeException if parameter is not found
	 */
	public synchronized String get(final String name) {
		String value = config.getProperty(name);
		if(value == null) {
			throw new RuntimeException(this.getClass().getName()+" get" + String.format("Configuration parameter %s not found", name));
		}
		return value;
	}
	
	/**
	 * Returns the parameter as boolean (shortcut convenience method)
	 * @param name
	 * @return boolean configuration parameter
	 */
	public boolean getBoolean(final String name) {
		// After trimming, anything other than "true" in any letter case reads as false.
		return Boolean.parseBoolean(this.get(name).trim());
	}

	/**
	 * Returns the parameter as int (shortcut convenience method)
	 * @param name
	 * @return int configuration parameter
	 */	
	public int getInt(final String name) {
		// A non-numeric value throws NumberFormatException.
		return Integer.parseInt(this.get(name).trim());
	}
	
	/**
	 * Returns true if configuration parameter specified by name exists.
	 * @param name
	 * @return true if paramter exists
	 */
	public boolean exists(final String name) {
		String value = config.getProperty(name);
		if(value == null) {
			return false;
		}
		return true;
	}

}
