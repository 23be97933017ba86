package xtc.sam.clib.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.ObjectName;

import xtc.sam.clib.JmxConn;

/**
 * Reads numeric attributes of the beans of a server.
 */
public class MetricsHelper {

  private final JmxConn conn;

  public MetricsHelper(JmxConn conn) {
    this.conn = conn;
  }

  /**
   * @return the attribute (a number) of the bean with the given name
   */
  public long getLong(String name, String attribute) throws IOException, JMException {
    // Throws ClassCastException if the attribute is not a Number. longValue truncates fractional
    // values.
    return ((Number) conn.getAttribute(new ObjectName(name), attribute)).longValue();
  }

  /**
   * @return the attribute (a number) of each bean that matches the pattern, by the bean's "name"
   *         key (its whole name if it has none)
   */
  public Map<String, Long> getLongs(String pattern, String attribute) throws IOException,
      JMException {
    Map<String, Long> values = new HashMap<String, Long>();
    for (ObjectName name : conn.queryNames(pattern)) {
      // Beans that share a name key share one map entry, so only one of their values is kept.
      String key = (name.getKeyProperty("name") != null) ? name.getKeyProperty("name") : name
          .toString();
      values.put(key, ((Number) conn.getAttribute(name, attribute)).longValue());
    }
    return values;
  }

  /**
   * @return the sum of the attribute over all beans that match the pattern (0 if none does)
   */
  public long sum(String pattern, String attribute) throws IOException, JMException {
    long sum = 0;
    // Adds one value per map key, so beans that share a name key count once. An empty map gives 0.
    for (long value : getLongs(pattern, attribute).values())
      sum += value;
    return sum;
  }
}
