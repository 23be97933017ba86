/*
 * Registers a stub buffer bean and a stub IO bean through SamBootLoader and checks on the platform
 * MBean server that both are visible and that the summary bean pairs them into one container
 * entry. It then starts an RMI registry and a JMX connector on a free local port, so the
 * monitoring client reaches the same beans remotely, invokes an operation and takes CPU and GC
 * snapshots. The stubs return fixed, distinct numbers so each field of the composite entry can be
 * traced to the bean it came from.
 */
package xtc.server.sam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import xtc.sam.clib.JmxConn;
import xtc.sam.clib.util.MetricsHelper;
import xtc.sam.clib.util.SysState;
import xtc.server.sam.fileSvc.IOMXBean;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.sam.propCtrl.BufferMXBean;

/**
 * The management beans reach the platform MBean server, and the monitoring client reaches them
 * through a JMX connector as AddOnDealer does.
 */
public class SamTest {

  /**
   * Buffer stub with fixed counters; its container number 42 matches the number the IO stub is
   * registered under, and resets counts calls so a remote invocation can be seen on the local
   * object.
   */
  public static class TestBuffer implements BufferMXBean {
    int resets;
    public void reset() { resets++; }
    public long getHitCnt() { return 7; }
    public long getFaultCnt() { return 3; }
    public long getFixCnt() { return 0; }
    public long getUnfixCnt() { return 0; }
    public long getAccessCount() { return 10; }
    public int getMBufferSize() { return 500; }
    public int getMPageSize() { return 8192; }
    public int getMContainerNo() { return 42; }
    public long getFreePageCount() { return 490; }
    public long getUsedPageCount() { return 10; }
    public long getTotalPageCount() { return 500; }
    public String getUniqueName() { return "42"; }
  }

  /**
   * IO stub; its write count 12 turns up in the container entry only if it was paired with the
   * buffer of container 42.
   */
  public static class TestIO implements IOMXBean {
    public void reset() { }
    public long getReadCount() { return 11; }
    public long getWriteCount() { return 12; }
    public String getUniqueName() { return "io42"; }
  }

  @Test
  public void beansAreRegisteredAndPaired() throws Exception {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    TestBuffer buffer = new TestBuffer();
    SamBootLoader.registerBufferManager(buffer);
    ObjectName superBean = new ObjectName("xtc.server.sam:type=SuperMXBeanImpl");
    // the containers of servers started before in this JVM are counted too
    int count = (Integer) server.getAttribute(superBean, "ContainerCount");
    // The count is read between the two registrations; the later check expects exactly one more
    // entry, so the entry is expected to appear once the IO bean for container 42 joins the buffer
    // bean.
    SamBootLoader.registerIOManager(new TestIO(), 42);

    assertTrue(server.isRegistered(new ObjectName("xtc.server.sam.misc:type=SystemMXImpl")));
    // The expected name carries the stub's class name as type and its unique name "42".
    assertTrue(server.isRegistered(new ObjectName("xtc.server.sam:type=TestBuffer,name=42")));
    assertEquals(count + 1, server.getAttribute(superBean, "ContainerCount"));
    // Entries are indexed from zero, so the entry added last sits at index count, for example
    // index 3 when three containers were counted before.
    CompositeData container = (CompositeData) server.invoke(superBean, "getContainer",
        new Object[] { count }, new String[] { "int" });
    assertEquals(42, container.get("containerNo"));
    assertEquals(7L, container.get("hitCount"));
    assertEquals(12L, container.get("writeCount"));

    // the monitoring client, through a JMX connector on localhost
    int port;
    // Port 0 lets the system choose a free port; the socket is closed right away so the registry
    // can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Registry registry = LocateRegistry.createRegistry(port);
    JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"), null,
        server);
    connector.start();
    JmxConn conn = new JmxConn("localhost", port);
    try {
      // The pattern matches only the one TestBuffer bean, so one invocation is expected, and the
      // stub's counter shows the call reached the local object.
      assertEquals(1, conn.callMethod("xtc.server.sam:type=TestBuffer,*", "reset"));
      assertEquals(1, buffer.resets);
      MetricsHelper metrics = new MetricsHelper(conn);
      // Two snapshots around a busy loop give the CPU share spent between them.
      SysState before = new SysState(metrics);
      long sum = 0;
      for (int i = 0; i < 2000000; i++)
        sum += i % 7;
      SysState after = new SysState(metrics);
      double cpu = SysState.getCpuUsage(before, after);
      // The sum goes into the message, so the loop's result is used.
      assertTrue(cpu + " " + sum, cpu >= 0 && cpu <= 1.5);
      assertTrue(after.getGcMsCnt() + after.getGcScCnt() >= 0);
    } finally {
      // Client first, then connector, then the registry is unexported so its port and RMI threads
      // are released before the next test.
      conn.close();
      connector.stop();
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }
}
