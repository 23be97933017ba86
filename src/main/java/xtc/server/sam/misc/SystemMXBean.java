package xtc.server.sam.misc;

/**
 * Cpu and memory usage of the machine.
 */
public interface SystemMXBean {

  public long getSystemNanoTime();

  /** @return cpu usage in percent: user, kernel and wait time */
  public double getTotalCpuUsage();

  /** @return cpu usage in kernel mode in percent */
  public double getSystemCpuUsage();

  /** @return cpu usage in user mode in percent */
  public double getUserCpuUsage();

  /** @return memory in bytes */
  public long getTotalMemory();

  /**
   * Free and used memory are separate readings, so together they need not equal the total.
   */
  public long getFreeMemory();

  public long getUsedMemory();
}
