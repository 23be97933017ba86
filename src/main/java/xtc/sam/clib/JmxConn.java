package xtc.sam.clib;

import java.io.IOException;
import java.util.Set;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Connection to the JMX agent of a server (a JVM started with
 * -Dcom.sun.management.jmxremote.port=PORT). It connects on first use.
 */
public class JmxConn {

  private final String host;

  private final int port;

  private JMXConnector connector;

  private MBeanServerConnection connection;

  public JmxConn(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public synchronized MBeanServerConnection getConnection() throws IOException {
    // Connects only on first use. The method is synchronized so two threads cannot both open a
    // connector.
    if (connection == null) {
      JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port
          + "/jmxrmi");
      connector = JMXConnectorFactory.connect(url);
      connection = connector.getMBeanServerConnection();
    }
    return connection;
  }

  /**
   * @param pattern an object name or pattern, e.g. "xtc.server.propCtrl.buffer.impl:type=BufferMXImpl,*"
   * @return the names of the registered beans that match
   */
  public Set<ObjectName> queryNames(String pattern) throws IOException, JMException {
    // A null query applies no further filter, so every name matching the pattern is returned.
    return getConnection().queryNames(new ObjectName(pattern), null);
  }

  /**
   * Calls the operation (without parameters) on every bean that matches the pattern.
   * 
   * @return the number of beans called
   */
  public int callMethod(String pattern, String operation) throws IOException, JMException {
    Set<ObjectName> names = queryNames(pattern);
    // The operations take no parameters, hence the empty argument and signature arrays. If nothing
    // matches, nothing is called and 0 is returned.
    for (ObjectName name : names)
      getConnection().invoke(name, operation, new Object[0], new String[0]);
    return names.size();
  }

  public Object getAttribute(ObjectName name, String attribute) throws IOException, JMException {
    return getConnection().getAttribute(name, attribute);
  }

  public synchronized void close() throws IOException {
    // After close, the next getConnection connects again.
    if (connector != null) {
      connector.close();
      connector = null;
      connection = null;
    }
  }
}
