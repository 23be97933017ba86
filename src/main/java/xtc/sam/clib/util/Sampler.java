package xtc.sam.clib.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Takes a {@link SysState} of the server every second, from its creation until stop(), and
 * prints the cpu usage and device figures of each second.
 */
public class Sampler {

  private static final long INTERVAL_MS = 1000;

  private final List<SysState> samples = new ArrayList<SysState>();

  private final Thread thread;

  /**
   * Volatile, so the sampling thread sees the false set by stop().
   */
  private volatile boolean running = true;

  public Sampler(final MetricsHelper metrics) {
    thread = new Thread("Sampler") {
      @Override
      public void run() {
        while (running) {
          try {
            SysState state = new SysState(metrics);
            synchronized (samples) {
              samples.add(state);
            }
            Thread.sleep(INTERVAL_MS);
          } catch (InterruptedException e) {
            // stop() interrupts the sleep, so the thread ends at once instead of after the
            // interval.
            return;
          } catch (Exception e) {
            // Any failed read ends the sampling. Samples taken so far stay available to output().
            Logger.getLogger(Sampler.class).warn(e.getMessage());
            return;
          }
        }
      }
    };
    // A daemon thread, so a sampler that is never stopped does not keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Ends the sampling and waits for it.
   */
  public void stop() throws InterruptedException {
    running = false;
    thread.interrupt();
    thread.join();
  }

  /**
   * Prints one line for each interval between two samples.
   */
  public void output() {
    synchronized (samples) {
      // Starts at 1 because each line needs the sample before it, so fewer than two samples print
      // nothing. Time is counted from the first sample: uptimes 5000 and 6000 print 1.0 s.
      for (int i = 1; i < samples.size(); i++) {
        SysState before = samples.get(i - 1);
        SysState after = samples.get(i);
        System.out.println(String.format("%8.1f s  cpu %5.3f  device reads %6d  writes %6d",
            (after.getUptime() - samples.get(0).getUptime()) / 1000.0, SysState.getCpuUsage(
                before, after), after.getDeviceReadCnt() - before.getDeviceReadCnt(), after
                .getDeviceWriteCnt()
                - before.getDeviceWriteCnt()));
      }
    }
  }
}
