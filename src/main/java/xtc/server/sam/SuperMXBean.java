package xtc.server.sam;

import xtc.server.sam.misc.SystemInformation;

/**
 * One bean that gathers the system figures and those of every container.
 */
public interface SuperMXBean {

  /**
   * SamBootLoader adds a container only once both its buffer bean and its I/O bean are registered.
   */
  public int getContainerCount();

  public ContainerInformation getContainer(int index);

  /** @return a snapshot of the system's cpu and memory figures */
  public SystemInformation getSystemMXBean();
}
