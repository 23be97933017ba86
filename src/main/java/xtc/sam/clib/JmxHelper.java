package xtc.sam.clib;

import java.io.IOException;
import java.util.TreeSet;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;

/**
 * Prints what the JMX agent of a server holds.
 */
public class JmxHelper {

  private final JmxConn conn;

  public JmxHelper(JmxConn conn) {
    this.conn = conn;
  }

  /**
   * Prints the names of the beans that match the pattern, sorted, and with attributes set also
   * each readable attribute with its value.
   */
  public void listMBeans(String pattern, boolean attributes) throws IOException, JMException {
    // The TreeSet sorts the names by the natural order of ObjectName.
    for (ObjectName name : new TreeSet<ObjectName>(conn.queryNames(pattern))) {
      System.out.println(name);
      if (attributes) {
        for (MBeanAttributeInfo info : conn.getConnection().getMBeanInfo(name).getAttributes()) {
          // A write-only attribute has no value to print.
          if (!info.isReadable())
            continue;
          Object value;
          try {
            value = conn.getAttribute(name, info.getName());
          } catch (JMException e) {
            value = "(not available: " + e.getMessage() + ")";
          }
          System.out.println("  " + info.getName() + " = " + value);
        }
      }
    }
  }
}
