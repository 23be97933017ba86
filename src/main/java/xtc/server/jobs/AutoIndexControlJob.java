package xtc.server.jobs;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.ai2.IndexBundle;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.thread.Job;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.reporting.STReporterImpl;

/**
 * AutoIndexControlJob schedules AutoIndexMaterializationJobs for each 
 * IndexDefinition determined in a candidate brotherhood generation
 * step.
 */
public class AutoIndexControlJob extends Job {

  /**
   * Needed for the instanciation of AutoIndexMaterializationJobs
   */
  private final XTCtaMgr      taMgr;
  
  /**
   * Needed for the instanciation of AutoIndexMaterializationJobs
   */
  private final MetaDataMgr   metaDataMgr;
  
  /**
   * Is needed to schedule the different execution
   */
  private final JobScheduler  scheduler;
  
  /**
   * Enables access to the generateTop() command
   */
  private final AutoIndexManager   autoIndexMgr;

  public AutoIndexControlJob(XTCtaMgr taMgr, MetaDataMgr metaDataMgr,
      JobScheduler scheduler) {
    this.taMgr = taMgr;
    this.metaDataMgr = metaDataMgr;
    this.scheduler = scheduler;
    
    this.autoIndexMgr = this.metaDataMgr.getAutoIndexMgr();
  }

  /**
   * Runs one round, then reschedules itself while the mode stays SCHEDULED. If the mode is not
   * SCHEDULED on entry, nothing runs and the job is not rescheduled.
   */
  @SuppressWarnings("nls")
  @Override
  public synchronized void doWork() throws Throwable {

    // check, if auto indexes are set to be materialized periodically
    if (AutoIndexManager.autoIndexMode == AutoIndexManager.AUTO_INDEX_MODE.SCHEDULED) {

      // start transaction
      XTCtransaction transaction = this.taMgr.begin(
          IsolationLevel.SERIALIZABLE, null, false);
      IndexBundle candidates;
      boolean aborted = false;
      try {        
        // generate top candidate brotherhood of size 1
        candidates = this.autoIndexMgr.generateTop(transaction, 1);
        
        // Only a bundle of exactly one entry is scheduled. An empty result skips scheduling but
        // still waits and reschedules.
        if(candidates.size() == 1) {
          STReporterImpl.getInstance().addEvent(new ReportEvent<>(Reportable.ReportComponent.AI, "ControlJob.doWork", "try to schedule the materialization of "+candidates.size()+" indexes."));

          // check, if the candidate is not already being materialized
          if (candidates.getEntries().get(0).getSid().getState() != SingleIdxDefinition.STATE.MATERIALIZATION) {
            
            // set state to MATERIALIZATION so the same brotherhood isn't scheduled
            // again in a following step
            candidates.getEntries().get(0).getSid().setState(SingleIdxDefinition.STATE.MATERIALIZATION);

            // create materialization job and schedule it
            this.scheduler.schedule(new AutoIndexMaterializationJob(this.taMgr, this.metaDataMgr, this.scheduler, candidates), false);
            // Counted after scheduling. AutoIndexMaterializationJob decrements it when its run
            // ends, and the wait loop below depends on that pairing.
            AutoIndexManager.currentParallel.incrementAndGet();
          }
        }
      } catch (DocumentException e) {
        aborted = true;
        transaction.abort();
      } finally {
        if (!aborted) {
          transaction.commit();
        }
      }

      // wait before the next round
      Thread.sleep(AutoIndexManager.waitTime);
      
      /**
       * Now check if we must wait for running materialization jobs to finish.
       * If parallelism is limited to n, the control job waits until the number
       * of running materialization jobs is lower than n. 0 is infinity
       */
      while(AutoIndexManager.getParallelLimit() != 0 && 
          AutoIndexManager.currentParallel.get() >= AutoIndexManager.getParallelLimit() ) {
        // With a limit of 2 and two jobs running, this sleeps in waitTime steps until one of them
        // finishes.
        Thread.sleep(AutoIndexManager.waitTime);
      }

      
      // The mode is read again because it may have been switched during the sleeps.
      if (AutoIndexManager.autoIndexMode == AutoIndexManager.AUTO_INDEX_MODE.SCHEDULED) {
        // if ScheduleMode then self-schedule the job. When ondemand auto-indexing 
        // is switched, execution of control jobs stops
        this.scheduler.schedule(this, false);
      }
    }
  }
}
