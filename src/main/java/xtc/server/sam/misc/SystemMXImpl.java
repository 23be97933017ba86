package xtc.server.sam.misc;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

import xtc.server.sam.UniqueObject;

/**
 * Gives access to the system's cpu and memory usage. To make this work for
 * the supported platforms, the project Hyperic's library (alias sigar) is used.
 *
 * @see <a href="http://support.hyperic.com/display/SIGAR/Home">sigar homepage</a>
 */
public class SystemMXImpl implements SystemMXBean, UniqueObject {

  /**
   * A measurement will be valid for this amount of time.
   */
  private static final int MAX_UPDATE_TIME_IN_MS = 500;

  /**
   * The value-object from where all information is retrieved.
   */
  private Sigar sigar = new Sigar();

  /**
   * Total cpu usage of all processes done in user and kernel mode, plus wait time.
   */
  private double totalCpu = 0;
  /**
   * Total cpu usage of all system tasks done in kernel mode.
   */
  private double sysCpu = 0;
  /**
   * Total cpu usage of all user tasks done in user mode.
   */
  private double userCpu = 0;

  /**
   * Total available memory on the system.
   */
  private long totalMem = 0;

  /**
   * Memory which currently isn't allocated.
   */
  private long freeMem = 0;

  /**
   * Memory which currently is allocated.
   */
  private long usedMem = 0;

  /**
   * Last CPU measure point.
   */
  private long lastCpuUpdate = 0;

  /**
   * Last memory measure point.
   */
  private long lastMemUpdate = 0;

  /**
   * Sets the CPU usage of {@link xtc.server.sam.misc.SystemMXImpl#sysCpu},
   * {@link xtc.server.sam.misc.SystemMXImpl#userCpu} and {@link xtc.server.sam.misc.SystemMXImpl#totalCpu}.
   */
  private void updateCpuStatistics() {
    try {
      // Refreshes at most every 500 ms: after an update at 1000, calls up to 1500 return cached
      // values and a call at 1501 refreshes. The first call always refreshes since the timestamp
      // starts at 0.
      if (lastCpuUpdate < System.currentTimeMillis() - MAX_UPDATE_TIME_IN_MS) {
        // The timestamp is set before the sigar call, so a failing call still holds off retries
        // for 500 ms and keeps the old values.
        lastCpuUpdate = System.currentTimeMillis();
        CpuPerc stats = sigar.getCpuPerc();

        // Sigar reports fractions; e.g. sys 0.12, user 0.30 and wait 0.05 give 12, 30 and 47.
        sysCpu = stats.getSys() * 100;
        userCpu = stats.getUser() * 100;
        totalCpu = sysCpu + userCpu + stats.getWait() * 100;

        // might return NAN for some time in some os's
        if (Double.isNaN(totalCpu)) {
          totalCpu = 0;
        }
        if (Double.isNaN(sysCpu)) {
          sysCpu = 0;
        }
        if (Double.isNaN(userCpu)) {
          userCpu = 0;
        }
      }
    } catch (SigarException e) {
      e.printStackTrace(); // TODO handle exception properly??
    }
  }

  /**
   * Sets the memory usage of {@link xtc.server.sam.misc.SystemMXImpl#freeMem},
   * {@link xtc.server.sam.misc.SystemMXImpl#usedMem} and {@link xtc.server.sam.misc.SystemMXImpl#totalMem}.
   */
  private void updateMemStatistics() {
    try {
      // Memory keeps its own timestamp, so a CPU refresh does not refresh the memory values.
      if (lastMemUpdate < System.currentTimeMillis() - MAX_UPDATE_TIME_IN_MS) {
        lastMemUpdate = System.currentTimeMillis();
        Mem stats = sigar.getMem();

        totalMem = stats.getTotal();
        freeMem = stats.getFree();
        usedMem = stats.getUsed();

        if (Double.isNaN(totalCpu)) totalCpu = 0;
        if (Double.isNaN(sysCpu)) sysCpu = 0;
        if (Double.isNaN(userCpu)) userCpu = 0;
      }
    } catch (SigarException e) {
      e.printStackTrace(); // TODO handle exception properly??
    }
  }

  @Override
  public long getSystemNanoTime() {
    return System.nanoTime();
  }

  @Override
  public String getUniqueName() {
    // An empty name registers this bean by type alone.
    return ""; // Should this be null?
  }

  @Override
  public double getSystemCpuUsage() {
    updateCpuStatistics();
    return sysCpu;
  }

  @Override
  public double getTotalCpuUsage() {
    updateCpuStatistics();
    return totalCpu;
  }

  @Override
  public double getUserCpuUsage() {
    updateCpuStatistics();
    return userCpu;
  }

  @Override
  public long getTotalMemory() {
    updateMemStatistics();
    return totalMem;
  }

  @Override
  public long getFreeMemory() {
    updateMemStatistics();
    return freeMem;
  }

  @Override
  public long getUsedMemory() {
    updateMemStatistics();
    return usedMem;
  }
}
