package xtc.sam.clib.util;

import java.io.IOException;
import java.util.Map;

import javax.management.JMException;

/**
 * A snapshot of a server's figures: process cpu time, device reads and writes, and garbage
 * collections, the old generation ("MS", mark-sweep) and the young one ("SC", scavenge) apart.
 * Two snapshots give the figures of the time between them.
 */
public class SysState {

  private static final String OS = "java.lang:type=OperatingSystem";

  private static final String RUNTIME = "java.lang:type=Runtime";

  private static final String GC = "java.lang:type=GarbageCollector,*";

  private static final String DEVICE = "xtc.server.sam.misc:type=LinuxDeviceMXImpl,*";

  private final long processCpuTime;

  private final long uptime;

  private final int processors;

  private final long deviceReadCnt;

  private final long deviceWriteCnt;

  /**
   * Sums over all collectors of each kind, starting from 0.
   */
  private long gcMsCnt, gcMsTime, gcScCnt, gcScTime;

  public SysState(MetricsHelper metrics) throws IOException, JMException {
    processCpuTime = metrics.getLong(OS, "ProcessCpuTime");
    uptime = metrics.getLong(RUNTIME, "Uptime");
    processors = (int) metrics.getLong(OS, "AvailableProcessors");
    deviceReadCnt = metrics.sum(DEVICE, "ReadCount");
    deviceWriteCnt = metrics.sum(DEVICE, "WriteCount");
    Map<String, Long> counts = metrics.getLongs(GC, "CollectionCount");
    Map<String, Long> times = metrics.getLongs(GC, "CollectionTime");
    // Both maps must hold the same collectors. A count without a time unboxes null and throws
    // NullPointerException.
    for (String collector : counts.keySet()) {
      if (isOldGeneration(collector)) {
        gcMsCnt += counts.get(collector);
        gcMsTime += times.get(collector);
      } else {
        gcScCnt += counts.get(collector);
        gcScTime += times.get(collector);
      }
    }
  }

  private static boolean isOldGeneration(String collector) {
    // Matched by name, e.g. "PS MarkSweep", "G1 Old Generation" and "ConcurrentMarkSweep" count as
    // old generation, and "PS Scavenge" as young.
    return collector.contains("MarkSweep") || collector.contains("Old")
        || collector.contains("Concurrent");
  }

  /**
   * @return the share of the server's processors that the process used between the two
   *         snapshots, from 0 to 1
   */
  public static double getCpuUsage(SysState oldState, SysState newState) {
    // Uptime is in ms and ProcessCpuTime in ns, so the interval is scaled to ns. A zero or
    // negative interval returns 0 instead of dividing by zero.
    long elapsedNanos = (newState.uptime - oldState.uptime) * 1000000L;
    if (elapsedNanos <= 0)
      return 0;
    // Uses the newer snapshot's processor count. For example, 2e9 ns of cpu over 1000 ms on 4
    // processors gives 2e9 / (1e9 * 4) = 0.5.
    return (double) (newState.processCpuTime - oldState.processCpuTime)
        / (elapsedNanos * newState.processors);
  }

  /** @return the server's uptime in ms */
  public long getUptime() {
    return uptime;
  }

  public long getDeviceReadCnt() {
    return deviceReadCnt;
  }

  public long getDeviceWriteCnt() {
    return deviceWriteCnt;
  }

  public long getGcMsCnt() {
    return gcMsCnt;
  }

  public long getGcMsTime() {
    return gcMsTime;
  }

  public long getGcScCnt() {
    return gcScCnt;
  }

  public long getGcScTime() {
    return gcScTime;
  }
}
