package xtc.server.autoIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xtc.driver.DocID;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.record.RecordCollection;
import xtc.server.autoIndex.ai2.IndexBundle;
import xtc.server.jobs.AutoIndexControlJob;
import xtc.server.metaData.Collection;
import xtc.server.metaData.Locator;
import xtc.server.metaData.cache.HookedCache;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.xmlSvc.procedure.InfoContributorMemory;
import xtc.server.xmlSvc.procedure.MemInfoObject;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc.procedure.statistics.ListMem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * The <tt>AutoIndexManager</tt> maintains the configuration and statistics for
 * autonomous indexing.
 * <p>
 * 
 *         <pre>
 * 
 * schedule job for each type of index, degree of parallelism
 * 
 *         </pre>
 * 
 */
public class AutoIndexManager implements InfoContributorMemory {

  /**
   * Configuration keys read once in the constructor. Setters change only the in-memory value,
   * except the mode, which setAutoIndexModeConfig also writes back under AI_MODE.
   */
  public static final String AI_MODE               = "xtc.server.autoIndex.mode";

  public static final String AI_RECOMMEND_ELEMENT  = "xtc.server.autoIndex.recommend.element";
  public static final String AI_RECOMMEND_CONTENT  = "xtc.server.autoIndex.recommend.content";
  public static final String AI_RECOMMEND_PATH     = "xtc.server.autoIndex.recommend.path";
  public static final String AI_RECOMMEND_CAS      = "xtc.server.autoIndex.recommend.cas";

  public static final String AI_PARALLEL           = "xtc.server.autoIndex.parallel";
  public static final String AI_WAITTIME           = "xtc.server.autoIndex.waitTime";

  public static final String AI_HEURISTIC_PRUNING  = "xtc.server.autoIndex.heuristicPrune";

  public static final String AI_SPACE_PERCENT      = "xtc.server.autoIndex.indexSpacePercent";
  public static final String AI_SPACE_MB           = "xtc.server.autoIndex.indexSpaceMB";

  public static final String AI_VIRTUAL_INDEXES_LISTEN_FOR_UPDATE = "xtc.server.autoIndex.virtualIndexesListenForUpdate";

  public static final int    QGM_USAGE_PER_BENEFIT = 5;

  public static final int    PAL_USAGE_PER_BENEFIT = 1;
  public static final int    PAL_QGM_BENEFIT_RATIO = 5;

  public static final boolean ADD_QGM_BENEFIT = false;

  /**
   * Any mode other than NONE counts as enabled in isAutoIndex. Only SCHEDULED makes
   * scheduleControlJob submit the control job.
   */
  public enum AUTO_INDEX_MODE {
    NONE, MANUAL, EAGER, LAZY, SCHEDULED
  };

  /** The auto-index mode indicator */
  public static AUTO_INDEX_MODE autoIndexMode            = AUTO_INDEX_MODE.NONE;

  // individual auto-index configuration
  private boolean               recommendElementIndex    = true;
  private boolean               recommendContentIndex    = true;
  private boolean               recommendPathIndex       = true;
  private boolean               recommendCasIndex        = true;

  // only num parallel index builds allowed
  private static int            parallelLimit            = 0;

  // number of index building jobs currently running, nummber of running parallel
  // indexes
  public static AtomicInteger   currentParallel          = new AtomicInteger(0);

  // wait time (in ms) when no job exists
  public static int             waitTime                 = 1000;

  private MetaDataMgr           metaDataMgr;
  private XTCtaMgr              taMgr;

  /** print all debug information */
  public static final boolean   DEBUG                    = false;

  /** print only virtual index candidate properties and computation results. */
  public static final boolean   DEBUG_CANDIDATES         = false;
  public static final boolean   DEBUG_CANDIDATES_CONSOLE = false;

  /** print each net cost value and all statistics for each query */
  public static final boolean   DEEP_DEBUG               = false;

  private VirtualIndexIDManager virtualIndexIdMgr;
  private JobScheduler          scheduler;

  // prune all AI computations after the computation takes >= $pct% of
  // the query execution time. <= 0 = disable feature, 0.xy = prune after more than
  // xy% computation time vs query execution time 1 = prune after query result is
  // computed
  private double                heuristicPrune           = -1;
  // upper bound of adaptive AI execution time
  private long                  heuristicPruneLevel      = 0;
  // update the last 10 runs
  private static final int      pruneHistory             = 10;

  // user provided soft limit of index space allowed in MB. ~ as MB/1024, obviously only approximately 
  private static int softIndexSpaceMB = -1;
  // virtual budget in percent as percent of accessed data in MB. Only used when softIndexSpaceMB is negative!!
  // e.g. 25% = 25, 1% = 1, 200%=200, 120%=120
  private static double softIndexSpacePercent = -1;

  private static boolean virtualIndexesListenForUpdate;

  // net benefit threshold for both cost model, net benefit value must be > this value in order to do anything,
  // otherwise no auto indexing actions are performed.
  private static int netBenefitThreshold = AutoIndexManager.NET_BENEFIT_THRESHOLD_DEFAULT;
  /**
   * This is a compile-time constant, so netBenefitThreshold above starts at 50 even though it is
   * declared earlier. If this stopped being a constant expression, the threshold would start at 0.
   */
  public static final int NET_BENEFIT_THRESHOLD_DEFAULT = 50;
  
  private HookedCache<DocID, Collection<?>> collectionCache = null;

  /**
   * Create a new <tt>AutoIndexManager</tt> object
   * @param metaDataMgr
   *          the metadata management component
   * @param taMgr
   *          the transaction management component
   * @param collectionCache
   *          the cache of collections
   */
  public AutoIndexManager(MetaDataMgr metaDataMgr, XTCtaMgr taMgr,
                          HookedCache<DocID, Collection<?>> collectionCache) {

    this.taMgr = taMgr;
    this.metaDataMgr = metaDataMgr;
    // Can be null; scheduleControlJob then does nothing, so SCHEDULED mode runs no control job.
    this.scheduler = taMgr.getScheduler();
    this.collectionCache = collectionCache;

    // Configuration values replace the field defaults. Every instance also overwrites the static
    // fields such as parallelLimit, waitTime, the space limits and the mode.
    recommendElementIndex = Config.getBoolean(AI_RECOMMEND_ELEMENT);
    recommendContentIndex = Config.getBoolean(AI_RECOMMEND_CONTENT);
    recommendPathIndex = Config.getBoolean(AI_RECOMMEND_PATH);
    recommendCasIndex = Config.getBoolean(AI_RECOMMEND_CAS);

    parallelLimit = Config.getInteger(AI_PARALLEL);
    waitTime = Config.getInteger(AI_WAITTIME);

    heuristicPrune = Config.getDouble(AI_HEURISTIC_PRUNING);

    // A negative MB limit means the percent budget below applies instead.
    softIndexSpaceMB = Config.getInteger(AI_SPACE_MB);
    softIndexSpacePercent = Config.getDouble(AI_SPACE_PERCENT);
    
    virtualIndexesListenForUpdate = Config.getBoolean(AI_VIRTUAL_INDEXES_LISTEN_FOR_UPDATE);

    // getModeFromString needs a non-null string. Unrecognised text yields NONE, which disables
    // auto-indexing.
    String materializeString = Config.getString(AI_MODE);
    autoIndexMode = getModeFromString(materializeString);

    // register the info console
    ((ListMem) ProcedureUtil.getProcedure(ListMem.class.getSimpleName()
        .toLowerCase())).addInfoContributor(this);

  }

  /**
   * A DocumentException is only printed and leaves virtualIndexIdMgr null, which is why shutdown
   * checks for null. A TransactionException goes to start, which switches the mode to NONE.
   */
  private void initAutoIndexing() throws TransactionException {
    try {
      virtualIndexIdMgr = new VirtualIndexIDManager(metaDataMgr, taMgr);
    } catch (DocumentException e) {
      e.printStackTrace();
    }
  }

  /**
   * The first check skips locking when nothing changes. The check is repeated inside the lock
   * because the mode may have changed meanwhile. Re-setting SCHEDULED returns early, so it never
   * schedules a second control job.
   */
  private void setAutoIndexMode(AUTO_INDEX_MODE newMode) {
    if (newMode == autoIndexMode) { return; }
    synchronized (autoIndexMode) {
      if (newMode == autoIndexMode) { return; }
      autoIndexMode = newMode;
      if (newMode == AUTO_INDEX_MODE.SCHEDULED) {
        scheduleControlJob();
      }
    }
  }

  /**
   * Return true if auto-indexing, i.e. virtual index generation, is enabled.
   * @return true if the mode is not NONE
   */
  public boolean isAutoIndex() {
    if (autoIndexMode != AUTO_INDEX_MODE.NONE) { return true; }
    return false;
  }

  /**
   * Convert a configuration parameter "lazy", "scheduled"... to the mode enum
   * @param autoindexMode
   * @return the enum object for mode or NONE if no matching mode is found
   */
  public AUTO_INDEX_MODE getModeFromString(String autoindexMode) {
    // Matching ignores case, so "Lazy" and "LAZY" both give LAZY. A null argument throws
    // NullPointerException.
    if (autoindexMode.equalsIgnoreCase("manual")) { return AUTO_INDEX_MODE.MANUAL; }
    if (autoindexMode.equalsIgnoreCase("eager")) { return AUTO_INDEX_MODE.EAGER; }
    if (autoindexMode.equalsIgnoreCase("lazy")) { return AUTO_INDEX_MODE.LAZY; }
    if (autoindexMode.equalsIgnoreCase("scheduled")) { return AUTO_INDEX_MODE.SCHEDULED; }
    return AUTO_INDEX_MODE.NONE;
  }

  /**
   * Return the string representation of the enum mode.
   * @param autoMode
   * @return the configuration string of the mode
   */
  public String getStringFromMode(AUTO_INDEX_MODE autoMode) {
    // NONE has no case and falls through to "none". A null argument throws NullPointerException
    // from the switch.
    switch (autoMode) {
    case MANUAL:
      return "manual";
    case EAGER:
      return "eager";
    case LAZY:
      return "lazy";
    case SCHEDULED:
      return "scheduled";
    }
    return "none";
  }

  /**
   * Switch to a new auto-index mode and store it in the configuration.
   * @param newMode
   */
  public void setAutoIndexModeConfig(String newMode) {
    // Unrecognised input maps to NONE, so "none" is what gets stored in the configuration.
    AUTO_INDEX_MODE mode = getModeFromString(newMode);
    // No configuration write happens when the mode is unchanged.
    if (mode == autoIndexMode) { return; }
    synchronized (autoIndexMode) {
      setAutoIndexMode(mode);

      Config.set(AI_MODE, getStringFromMode(mode));
    }
  }

  /**
   * Returns one line per index definition, virtual ones included. An empty list gives "".
   */
  public String listVirtualIndexes(XTCtransaction transaction,
                                           Collection<?> locator) throws DocumentException {
    StringBuilder ret = new StringBuilder();
    List<SingleIdxDefinition> indexe = locator.get(transaction, Indexes.class)
        .getIdxDefinitionsIncludingVirtual();
    for (SingleIdxDefinition idx : indexe) {
      ret.append(idx.toString() + "\n");
    }
    return ret.toString();
  }

  public String changeAutoIndexMode(String newAutoindexMode) {
    setAutoIndexModeConfig(newAutoindexMode);
    // Reports the mode actually in effect, which is NONE for unrecognised input.
    return "Autonomous indexing mode changed to " + autoIndexMode;
  }

  /**
   * Store virtual index information persistently.
   */
  public void shutdown() {
    // All cached collections are persisted in one serializable transaction. If any of them fails,
    // nothing is committed, the error is printed, and shutdown continues.
    try {
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,
                                               null, false);

      Map<DocID, Collection<?>> collections = collectionCache.getAll(transaction);
      for (Collection<?> collection : collections.values()) {

        // Every cached collection must be a RecordCollection. A ClassCastException is unchecked
        // and escapes, because only the two checked exceptions are caught.
        RecordCollection<?> collection2 = RecordCollection.class.cast(collection);
        collection2.persist(transaction);
      }

      transaction.commit();
    } catch (TransactionException e) {
      System.out
          .println("Virtual Index flushing failed due to transaction error:");
      e.printStackTrace();
    } catch (DocumentException e) {
      System.out
          .println("Virtual Index flushing failed due to collection materialization error:");
      e.printStackTrace();
    }

    // unregister the info console
    ((ListMem) ProcedureUtil.getProcedure(ListMem.class.getSimpleName()
        .toLowerCase())).removeInfoContributor(this);

    // Runs after the collections were persisted. The ID manager commits its counter in a separate
    // transaction.
    if (virtualIndexIdMgr != null) {
      virtualIndexIdMgr.shutdown();
    }

  }

  public VirtualIndexIDManager getVirtualIndexIDManager() {
    return virtualIndexIdMgr;
  }

  /**
   * The constructor only sets the mode. The control job for SCHEDULED mode is submitted here, so
   * start must be called after construction.
   */
  public void start() {
    try {
      initAutoIndexing();
      // start job for batch autoindexing if mode == scheduled
      scheduleControlJob();
    } catch (TransactionException e) {
      // Without the virtual ID manager, auto-indexing is switched off.
      autoIndexMode = AUTO_INDEX_MODE.NONE;
    }

  }

  private void scheduleControlJob() {
    if (autoIndexMode != AUTO_INDEX_MODE.SCHEDULED) { return; }
    if (scheduler == null) { return; }
    scheduler.schedule(new AutoIndexControlJob(taMgr, metaDataMgr, scheduler),
                       false);
  }

  @Override
  public MemInfoObject getMemoryInfo() {
    return new MemInfoObject(this.getClass().getName(), -1, -1);
  }

  @Override
  public String getInfo() {
    return new String("AutoIndexManager v0.2 (ai 2.0) current mode "
        + autoIndexMode);
  }

  @Override
  public int getInfoID() {
    return 0;
  }

  public boolean isRecommendElementIndex() {
    return recommendElementIndex;
  }

  public void setRecommendElementIndex(boolean recommendElementIndex) {
    this.recommendElementIndex = recommendElementIndex;
  }

  public boolean isRecommendContentIndex() {
    return recommendContentIndex;
  }

  public void setRecommendContentIndex(boolean recommendContentIndex) {
    this.recommendContentIndex = recommendContentIndex;
  }

  public boolean isRecommendPathIndex() {
    return recommendPathIndex;
  }

  public void setRecommendPathIndex(boolean recommendPathIndex) {
    this.recommendPathIndex = recommendPathIndex;
  }

  public boolean isRecommendCasIndex() {
    return recommendCasIndex;
  }

  public void setRecommendCasIndex(boolean recommendCasIndex) {
    this.recommendCasIndex = recommendCasIndex;
  }

  public static int getParallelLimit() {
    return parallelLimit;
  }

  /**
   * Return true if the current auto indexing run should be stopped since it is
   * too expensive compared to the query execution time.
   * 
   * @param queryRunTime
   * @return true if the run time reached 95% of the prune level
   */
  public boolean doHeuristicPrune(long queryRunTime) {

    // Returns true once the run time reaches 95% of the level. Example: level 1000 prunes from
    // 950. Whether pruning is enabled is not checked here, and with level 0 (initial or after a
    // reset) any non-negative time returns true.
    if (queryRunTime >= heuristicPruneLevel * 0.95) { return true; }
    return false;
  }

  /**
   * Add statistics for heuristic pruning: Remember query execution and autoindex
   * execution time to store new upper bound of adaptive execution time the the
   * percentage of allowed AI execution (given per heuristicPrune config
   * information).
   * 
   * @param queryRunTime
   * @param overhead
   */
  public void collectQueryStats(long queryRunTime, long overhead) {

    // With heuristicPrune <= 0 the level is never updated.
    if (heuristicPrune <= 0) { return; }
    // Scales the overhead up to the allowed total time. Example: overhead 20 with heuristicPrune
    // 0.1 gives 200.
    long currentLimit = (long) (overhead / heuristicPrune);

    // Moving average weighting the new limit 1/10. Example: level 0 and limit 200 give (0*9 + 200)
    // / 10 = 20. Integer division truncates.
    heuristicPruneLevel = (heuristicPruneLevel * (pruneHistory - 1) + currentLimit)
        / pruneHistory;
  }

  public long getHeuristicPruneLevel() {
    return heuristicPruneLevel;
  }

  /**
   * Returns the current prune percentage value. 0 <= x <= 1
   * @return the prune percentage
   */
  public double getHeuristicPrune() {
    return heuristicPrune;
  }
  
  /**
   * Set the new prune percentage value.
   * This value should only be changed between benchmarks to keep the mean meaningful.
   * @param heuristicPrune
   * @return the new prune percentage
   */
  public double setHeuristicPrune(double heuristicPrune) {
    // A change of more than 0.09 discards the averaged level. Example: 0.10 to 0.15 keeps it,
    // while 0.10 to 0.20 resets it to 0.
    if (Math.abs(this.heuristicPrune - heuristicPrune) > 0.09) {
      this.heuristicPruneLevel = 0;
    }
    this.heuristicPrune = heuristicPrune;
    return this.heuristicPrune;
  }
  
  public static int getNetBenefitThreshold() {
    return netBenefitThreshold;
  }
  
  /**
   * Writes a static field, so the threshold changes for every user of the class.
   */
  public int setNetBenefitThreshold(int newThreshold) {
    netBenefitThreshold = newThreshold;
    return netBenefitThreshold;
  }
  
  /**
   * Collects up to x virtual candidates whose net benefit is strictly above the threshold,
   * skipping those in MATERIALIZATION state. Candidates are taken in HashMap order, not ranked by
   * benefit. A negative x never matches num, so every qualifying candidate is returned.
   */
  public IndexBundle generateTop(XTCtransaction transaction, int x) throws DocumentException {
    IndexBundle topCandidates = new IndexBundle();
    
    // get all virtual index candidates
    HashMap<Locator<?>, List<SingleIdxDefinition>> optCandidates = new HashMap<Locator<?>, List<SingleIdxDefinition>>();
    Map<DocID, Collection<?>> collections = collectionCache.getAll(transaction);
    for (Collection<?> col : collections.values()) {
      
      // get all index candidates
      Locator<?> locator = ((PalNode<?>) col.getDocumentNode(transaction)).getLocator();

      optCandidates.put(locator,
          locator.get(transaction, Indexes.class).getIdxDefinitionsIncludingVirtual());
    }
    
    // generate the top x materialization candidates
    int num = 0;
    for (Locator<?> loc : optCandidates.keySet()) {
      for (SingleIdxDefinition sid : optCandidates.get(loc)) {
        if (sid.getState() == SingleIdxDefinition.STATE.MATERIALIZATION) { continue; }
        if (sid.isVirtual() && sid.getAIStats().getNetBenefit() > AutoIndexManager.getNetBenefitThreshold()) {
          num++;
          topCandidates.add(loc, sid);
        }
        // Leaves the inner loop once x candidates are collected. The outer check below stops the
        // remaining locators.
        if (num == x) { break; }
      }
      if (num == x) { break; }
    }
    
    return topCandidates;
  }

  public static boolean isVirtualIndexesListenForUpdate() {
    return virtualIndexesListenForUpdate;
  }
}
