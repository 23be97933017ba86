package xtc.server.sam;

import java.rmi.Naming;
import java.rmi.Remote;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.api.XTCapiRmi;

/**
 * Maintains a mapping from threads to the connections they are using. Check {@link xtc.driver.XTCconnection} for details
 */
public class ConnectionMgr {

  /**
   * Returns the connection associated with this thread. A new connection is created on the first call of a thread.
   * @return the connection associated with this thread, or <code>null</code> if it could not be created.
   */
  public static XTCconnection getConnection() {
    return conn.get();
  }

  /**
   * Each thread gets its own connection, created on its first call; a null result is stored for
   * that thread and not retried.
   */
  private static ThreadLocal<XTCconnection> conn = new ThreadLocal<XTCconnection>() {
    @Override
    public XTCconnection initialValue() {
      return createConnection();
    }
  };

  private static XTCconnection createConnection() {
    String host = "localhost";
    int port = 24203;
    String username = "xtc";
    String password = "PASSWORD_PLACEHOLDER";

    // if server is not running, quit
    if (!isServerAlive()) {
      System.err.println("Server is not running at " + host + ":" + port);
      // Ends the whole process with status 1 when the RMI lookup fails.
      System.exit(1);
    }

    XTCconnection connection = null;
    try {
      connection = XTCdriver.getConnection(host, port, username, password);
    } catch (Throwable t) {
      System.err.println("Could not connect to server. Make sure the server is running at " + host + ":" + port);
    }

    return connection;
  }


  /**
   * Checks if the server is running.
   *
   * @return <code>true</code> if server is running, otherwise <code>false</code>.
   */
  public static boolean isServerAlive() {
    String host = "localhost";
    int port = 24203;

    try {
      // Any lookup failure counts as not running; host and port must match those used in
      // createConnection.
      Remote remote = Naming.lookup("rmi://" + host + ":" + port + "/" + XTCapiRmi.class.getName());
      return remote != null;
    } catch (Throwable t) {
      return false;
    }
  }

}
