/*
 * Holds one immutable set of system figures taken at once, so a reader sees consistent values
 * across getter calls. Each getter returns its constructor argument unchanged. Nothing is computed
 * or checked; usedMemory, for example, is stored as given rather than derived from total minus
 * free.
 */
package xtc.server.sam.misc;

public class SystemInformationImpl implements SystemInformation {

  private final long systemNanoTime;

  private final double totalCpuUsage;

  private final double systemCpuUsage;

  private final double userCpuUsage;

  private final long totalMemory;

  private final long freeMemory;

  private final long usedMemory;

  /**
   * The arguments follow the getter order: time, then total, system and user cpu usage, then
   * total, free and used memory.
   */
  public SystemInformationImpl(long systemNanoTime, double totalCpuUsage, double systemCpuUsage,
      double userCpuUsage, long totalMemory, long freeMemory, long usedMemory) {
    this.systemNanoTime = systemNanoTime;
    this.totalCpuUsage = totalCpuUsage;
    this.systemCpuUsage = systemCpuUsage;
    this.userCpuUsage = userCpuUsage;
    this.totalMemory = totalMemory;
    this.freeMemory = freeMemory;
    this.usedMemory = usedMemory;
  }

  public long getSystemNanoTime() {
    return systemNanoTime;
  }

  public double getTotalCpuUsage() {
    return totalCpuUsage;
  }

  public double getSystemCpuUsage() {
    return systemCpuUsage;
  }

  public double getUserCpuUsage() {
    return userCpuUsage;
  }

  public long getTotalMemory() {
    return totalMemory;
  }

  public long getFreeMemory() {
    return freeMemory;
  }

  public long getUsedMemory() {
    return usedMemory;
  }
}
