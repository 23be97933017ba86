package xtc.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server settings. The defaults come from <code>defaults.properties</code> on the class path; a
 * <code>config.properties</code> in the working directory, or else on the class path, overrides
 * them key by key. A key that is set at run time with {@link #set(String, Object)} overrides both.
 */
public class Config {

  public static final String DEFAULTS_FILE = "defaults.properties";

  public static final String CONFIG_FILE = "config.properties";

  /**
   * Loaded once, when the class is initialised; a read failure then surfaces as an initialisation
   * error of Config.
   */
  private static final Properties properties = load();

  private static Properties load() {
    Properties props = new Properties();
    // Defaults are read first so that the config file, loaded into the same Properties, overwrites
    // them key by key.
    read(props, Config.class.getClassLoader().getResourceAsStream(DEFAULTS_FILE), DEFAULTS_FILE);
    File configFile = new File(CONFIG_FILE);
    try {
      // A file in the working directory wins over one on the class path; only one of them is read.
      if (configFile.isFile())
        read(props, new FileInputStream(configFile), configFile.getAbsolutePath());
      else
        read(props, Config.class.getClassLoader().getResourceAsStream(CONFIG_FILE), CONFIG_FILE);
    } catch (IOException e) {
      throw new IllegalStateException("Reading " + configFile.getAbsolutePath() + " failed.", e);
    }
    return props;
  }

  private static void read(Properties props, InputStream in, String name) {
    // A resource that is not found is not an error; its keys keep the values already loaded.
    if (in == null)
      return;
    try {
      try {
        props.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Reading " + name + " failed.", e);
    }
  }

  /**
   * @return the value of the key, or <code>null</code> if the key is not set
   */
  public static String check(String key) {
    String value = properties.getProperty(key);
    // Values are trimmed, so trailing spaces in the files do not break the number parsing below.
    return (value == null) ? null : value.trim();
  }

  /**
   * @return the value of the key, or <code>null</code> if the key is not set
   */
  public static String getString(String key) {
    return check(key);
  }

  public static int getInteger(String key) {
    return Integer.parseInt(required(key));
  }

  public static long getLong(String key) {
    return Long.parseLong(required(key));
  }

  public static double getDouble(String key) {
    return Double.parseDouble(required(key));
  }

  public static boolean getBoolean(String key) {
    return Boolean.parseBoolean(required(key));
  }

  private static String required(String key) {
    String value = check(key);
    if (value == null)
      throw new IllegalArgumentException("Parameter " + key + " not specified in " + DEFAULTS_FILE
          + "/" + CONFIG_FILE + ".");
    return value;
  }

  /**
   * Sets a key for the rest of the run (nothing is written back to a file).
   */
  public static void set(String key, Object value) {
    properties.setProperty(key, String.valueOf(value));
  }
}
