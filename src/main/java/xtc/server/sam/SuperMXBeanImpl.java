/*
 * Combines one system-metrics bean with a growing list of per-container information objects into a
 * single management bean. getSystemMXBean reads each metric from the wrapped bean and returns them
 * together as a new SystemInformationImpl.
 */
package xtc.server.sam;

import java.util.ArrayList;
import java.util.List;

import xtc.server.sam.misc.SystemInformation;
import xtc.server.sam.misc.SystemInformationImpl;
import xtc.server.sam.misc.SystemMXBean;

public class SuperMXBeanImpl implements SuperMXBean, UniqueObject {

  private SystemMXBean systemMxBean;
  private List<ContainerInformation> containerMXBeans;

  public void add(ContainerInformation containerMXBean) {
    containerMXBeans.add(containerMXBean);
  }

  public int getContainerCount() {
    return containerMXBeans.size();
  }

  public ContainerInformation getContainer(int index) {
    // The index goes straight to the list, so an out-of-range value throws
    // IndexOutOfBoundsException.
    return containerMXBeans.get(index);
  }

  public SystemInformation getSystemMXBean() {
    return new SystemInformationImpl(
        systemMxBean.getSystemNanoTime(),
        systemMxBean.getTotalCpuUsage(),
        systemMxBean.getSystemCpuUsage(),
        systemMxBean.getUserCpuUsage(),
        systemMxBean.getTotalMemory(),
        systemMxBean.getFreeMemory(),
        systemMxBean.getUsedMemory()
    );
  }

  @Override
  public String getUniqueName() {
    // An empty name makes AgentSvc register this bean without a name key.
    return "";
  }

  public SuperMXBeanImpl(SystemMXBean systemMxBean) {
    this.systemMxBean = systemMxBean;
    // The list starts empty and grows only through add.
    containerMXBeans = new ArrayList<ContainerInformation>();
  }
}
