package xtc.server.jobs;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.autoIndex.ai2.IndexBundle;
import xtc.server.autoIndex.ai2.IndexBundleEntry;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.thread.Job;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.reporting.STReporterImpl;

/**
 * AutoIndexMaterializationJob receives an IndexBundle and materializes the 
 * IndexDefinitions contained in this IndexBundle, each in its own
 * transaction. Materialization stops at the first entry which is no
 * longer in the MATERIALIZATION state.
 */
public class AutoIndexMaterializationJob extends Job {

  /**
   * Needed to begin the materialization transactions
   */
  private final XTCtaMgr      taMgr;
  
  /**
   * Provides the AutoIndexManager
   */
  private final MetaDataMgr   metaDataMgr;
  
  /**
   * Is needed to schedule the different execution
   */
  private final JobScheduler  scheduler;
  
  /**
   * The AutoIndexManager of the meta data manager
   */
  private final AutoIndexManager   autoIndexMgr;
  
  /**
   * Entries are materialized in order. Each is expected to be in the MATERIALIZATION state set by
   * AutoIndexControlJob.
   */
  private final IndexBundle candidates;
  
  public AutoIndexMaterializationJob(XTCtaMgr taMgr, MetaDataMgr metaDataMgr,
      JobScheduler scheduler, IndexBundle candidates) {
    this.taMgr = taMgr;
    this.metaDataMgr = metaDataMgr;
    this.scheduler = scheduler;
    this.autoIndexMgr = this.metaDataMgr.getAutoIndexMgr();
    this.candidates = candidates;
  }
 
  @SuppressWarnings("nls")
  @Override
  public void doWork() throws Throwable {
    
    // An empty bundle skips the loop, but the parallel counter is still decremented below.
    try {
    if(this.candidates.size() > 0) {
      Locator<?> locator = null;
      
      for(IndexBundleEntry entry : this.candidates.getEntries()) {
        // start transaction
        XTCtransaction transaction = this.taMgr.begin(
            IsolationLevel.SERIALIZABLE, null, false);
        
        // declared before the try so they are available if the creation fails
        int virtualID = -1;
        // Records whether createIndexes completed, so a later failure in this entry does not drop
        // the new index.
        boolean created = false;
        SingleIdxDefinition sid = null;
        try {
          locator = entry.getLocator();
          sid = entry.getSid();
          virtualID = sid.getID();
          
          long start = System.nanoTime();
          
          // A changed state stops the remaining entries as well. The finally still commits this
          // entry's transaction before the loop exits.
          if (sid.getState() != SingleIdxDefinition.STATE.MATERIALIZATION) {
            // break the index creation
            break;
          }

          // create new index and hop to new id
          locator.getIndexController().createIndexes(transaction, sid);
          created = true;
          
          // set virtual identifier as deleted
          locator.get(transaction, Indexes.class).removeIndex(virtualID);

          // everything was fine
          long end = System.nanoTime();
          
          // now report the following:
          // 1. creationID
          // 2. new toplevelID
          // 3. indexstatistic
          // 4. creationtime
          // 5. documentid
          long[] stats = new long[5];
          // The virtual ID is captured before createIndexes, since sid.getID() returns the new ID
          // afterwards (stats[1]).
          stats[0] = virtualID;
          stats[1] = sid.getID();
          stats[2] = sid.getIndexStatistics().getIdxSize();
          // Elapsed time in nanoseconds, covering both index creation and removal of the virtual
          // ID.
          stats[3] = end - start;
          stats[4] = locator.getID().value(); 
          STReporterImpl.getInstance().addEvent(new ReportEvent<long[]>(Reportable.ReportComponent.AI, "MaterialzeJob.doWork", stats));

        } catch (DocumentException e) {
          System.out.println("Index creation failed due to:");
          e.printStackTrace();
          // The failure is printed and does not stop the remaining entries; the transaction is
          // committed either way.
          if (!created) {
            // remove index but with the virtual SID, so the checkpoint also knows which index to throw out
            locator.getIndexController().dropIndex(transaction, sid);
          }
        } finally {
          transaction.commit();
        }
      }
    }
    
    } finally {
      // set the materialization job is not running any longer
      AutoIndexManager.currentParallel.decrementAndGet();
    }
  }
}
