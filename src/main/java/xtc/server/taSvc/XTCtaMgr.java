package xtc.server.taSvc;

import java.util.Collection;

import xtc.driver.XTCconnectionID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.impl.TX;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * A transaction manager interface
 */
public interface XTCtaMgr {
	/**
	 * Start a new tree transaction
	 * @param isolationLevel The isolation level to use during execution of the transaction
	 * @param connectionID The id of the connection that wants to initiate the trasaction
	 * @param rollbackOnly If the transaction may commit at all or if it is rollback only
	 * @return A new transaction ready to be used until committed or rolled back 
	 * @throws TransactionException
	 */
	public XTCtransaction begin(IsolationLevel isolationLevel, XTCconnectionID connectionID, boolean rollbackOnly) throws TransactionException;

    /**
     * Each accessor returns a component owned by this manager.
     */
    public JobScheduler getScheduler();

    public Log getLog();

    public void shutdown() throws TransactionException;

    public void recover() throws TransactionException;

	/**
	 * The constants below are configuration property keys, all under the xtc.server.taSvc.taMgr
	 * prefix.
	 */
	public static final String PATH_LOCK_VERSION = "xtc.server.taSvc.taMgr.pathLockVersion";
	
	public static final String MAX_TRANSACTIONS =  "xtc.server.taSvc.taMgr.maxTransactions";
	public static final String MAX_LOCKS = "xtc.server.taSvc.taMgr.maxLocks";
	
	public static final String MAX_TRANSACTION_RUNTIME =  "xtc.server.taSvc.taMgr.maxTransactionRuntime";
	
	public static final String DEADLOCK_DETECTION_INTERVAL = "xtc.server.taSvc.taMgr.deadlockDetectionInterval";
	public static final String LOG_DEADLOCKS = "xtc.server.taSvc.taMgr.logDeadlocks";
	
	/**
	 * The log directory, base file name and segment size together describe the log files.
	 */
	public static final String LOGFILE_DIRECTORY = "xtc.server.taSvc.taMgr.logDirectory";
	public static final String LOGFILE_BASENAME = "xtc.server.taSvc.taMgr.logBasename";
	public static final String LOGFILE_SEGMENTSIZE = "xtc.server.taSvc.taMgr.logSegmentSize";
	
	public static final String LOCK_WAIT_TIMEOUT = "xtc.server.taSvc.taMgr.lockWaitTimeout";
	
	/**
	 * Returns the transactions this manager holds as TX objects.
	 */
	public Collection<TX> getTransactions();
    void checkpoint() throws TransactionException;
	
    public BufferManager getBufferManager();
}
