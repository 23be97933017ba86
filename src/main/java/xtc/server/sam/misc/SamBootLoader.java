/*
 * Registers the monitoring beans when the class is first initialized: a system-metrics bean, a
 * super bean wrapping it, and, on Linux, a device bean for the store root. Buffer and IO beans
 * that arrive later are registered at once and kept in a map keyed by unique name until the
 * partner with the same key arrives. A ContainerInformationImpl pairing the two is then added to
 * the super bean, and both entries are removed.
 */
package xtc.server.sam.misc;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.sam.AgentSvc;
import xtc.server.sam.ContainerInformationImpl;
import xtc.server.sam.SuperMXBeanImpl;
import xtc.server.sam.UniqueObject;
import xtc.server.sam.fileSvc.IOMXBean;
import xtc.server.sam.propCtrl.BufferMXBean;
import xtc.server.store.StoreProperties;
import xtc.server.util.Config;

public class SamBootLoader {

  private static boolean loaded = false;
  private static SuperMXBeanImpl superMXBean;
  private static Map<String, BufferMXBean> bufferMXBeans = new HashMap<String, BufferMXBean>();
  private static Map<String, IOMXBean> ioMXBeans = new HashMap<String, IOMXBean>();

  static {
    if (loaded) {
      Logger.getLogger(SamBootLoader.class).warn("already loaded, request ignored.");
    } else {
      loadSystemMXBean();
      loadDeviceMXBean(Config.getString(StoreProperties.STORE_ROOT));
      loaded = true;
    }
  }

  private static void loadSystemMXBean() {
    SystemMXImpl systemMXBean = new SystemMXImpl();
    AgentSvc.getInstance().register(systemMXBean);
    // superMXBean is set here in the static initializer, which runs before any static register
    // method can call add on it.
    superMXBean = new SuperMXBeanImpl(systemMXBean);
    AgentSvc.getInstance().register(superMXBean);
  }

  public static void loadDeviceMXBean(String storeRoot) {
    UniqueObject uniqueObject = null;
    // On any other operating system name, no device bean is registered.
    if (System.getProperty("os.name").equalsIgnoreCase("linux")) {
      uniqueObject = new LinuxDeviceMXImpl(storeRoot);
      AgentSvc.getInstance().register(uniqueObject);
    }
  }

  public static void registerBufferManager(BufferMXBean bufferMXBean) {
    String uniqueName = bufferMXBean.getUniqueName();
    // A second buffer bean with the same name replaces the waiting one in the map.
    bufferMXBeans.put(uniqueName, bufferMXBean);
    AgentSvc.getInstance().register(bufferMXBean);
    // Example: a buffer named "3" is registered first and waits; an IO bean named "3" then finds
    // it, a container is added, and both maps lose key "3".
    if (ioMXBeans.containsKey(uniqueName)) {
      IOMXBean ioMXBean = ioMXBeans.get(uniqueName);
      superMXBean.add(new ContainerInformationImpl(bufferMXBean, ioMXBean));
      ioMXBeans.remove(uniqueName);
      bufferMXBeans.remove(uniqueName);
    }
  }

  public static void registerIOManager(IOMXBean ioMXBean) {
    String uniqueName = ioMXBean.getUniqueName();
    ioMXBeans.put(uniqueName, ioMXBean);
    AgentSvc.getInstance().register(ioMXBean);
    if (bufferMXBeans.containsKey(uniqueName)) {
      BufferMXBean bufferMXBean = bufferMXBeans.get(uniqueName);
      superMXBean.add(new ContainerInformationImpl(bufferMXBean, ioMXBean));
      bufferMXBeans.remove(uniqueName);
      ioMXBeans.remove(uniqueName);
    }
  }

  public static void registerIOManager(IOMXBean ioMXBean, int id) {
    // Keys by the given id instead of the bean's own name; id 3 becomes "3", so it pairs with a
    // buffer bean whose unique name is "3".
    String uniqueName = Integer.toString(id);
    ioMXBeans.put(uniqueName, ioMXBean);
    AgentSvc.getInstance().register(ioMXBean);
    if (bufferMXBeans.containsKey(uniqueName)) {
      BufferMXBean bufferMXBean = bufferMXBeans.get(uniqueName);
      superMXBean.add(new ContainerInformationImpl(bufferMXBean, ioMXBean));
      bufferMXBeans.remove(uniqueName);
      ioMXBeans.remove(uniqueName);
    }
  }
}
