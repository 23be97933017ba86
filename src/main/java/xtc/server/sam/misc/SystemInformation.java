package xtc.server.sam.misc;

/**
 * A snapshot of the figures of the {@link SystemMXBean}.
 */
public interface SystemInformation {

  public long getSystemNanoTime();

  /**
   * These values are taken from the SystemMXBean at one moment.
   */
  public double getTotalCpuUsage();

  public double getSystemCpuUsage();

  public double getUserCpuUsage();

  public long getTotalMemory();

  public long getFreeMemory();

  public long getUsedMemory();
}
