package xtc.server.jobs;

import xtc.server.propCtrl.manager.SelfTuningBufferManager;
import xtc.server.taSvc.thread.Job;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * On each run, the job waits for the configured interval and then, if
 * self-tuning is enabled, triggers the self-tuning process of the buffers
 * by calling resizeBuffers(). After all buffers are resized, the job calls
 * resetSTCounters() so all counters in the BufferPool specific to buffer
 * size controlling are reset for a new measurement period.
 */

public class BufferSelfTuningJob extends Job {

  private SelfTuningBufferManager bufferManager;

  private JobScheduler            scheduler;

  private int                     interval;

  public BufferSelfTuningJob(SelfTuningBufferManager bufferManager,
      JobScheduler scheduler, int interval) {
    this.bufferManager = bufferManager;
    this.scheduler     = scheduler;
    this.interval      = interval;
  }

  @Override
  public void doWork() throws Throwable {
    // Sleeps first, with the interval in milliseconds, so each measurement period lasts at least
    // that long.
    Thread.sleep(this.interval);

    if (bufferManager.isSelfTuningEnabled()) {
      this.bufferManager.resizeBuffers();
      // Reset only after resizing, so the resize sees the counters of the period just ended. When
      // self-tuning is disabled, the counters keep accumulating.
      this.bufferManager.resetSTCounters();
    }
  }
}
