package xtc.server.accessSvc.index;

/**
 * Index accessor mode
 * 
 */
public enum OpenMode {
	/**
	 * LOAD is the only mode that writes no transaction log, and READ the only one not opened for
	 * update. LOAD and BULK alone keep pages compact.
	 */
	READ(false, false, true) // (update, compact, doLog)
	, UPDATE(true, false, true) // (update, compact, doLog)
	, LOAD(true, true, false)// (update, compact, doLog)
	, BULK(true, true, true);// (update, compact, doLog)

	private final boolean forUpdate;
	private final boolean compact;
	private final boolean doLog;

	/**
	 * @param forUpdate
	 *            Access for update (UPDATE, LOAD & BULK), otherwise read-only
	 *            access (READ)
	 * @param doLog
	 *            To write transaction logs
	 * @param compact
	 *            Page should be kept very compact (LOAD & BULK)
	 */
	private OpenMode(boolean forUpdate, boolean compact, boolean doLog) {
		this.forUpdate = forUpdate;
		this.doLog = doLog;
		this.compact = compact;
	}

	public boolean forUpdate() {
		return forUpdate;
	}

	public boolean compact() {
		return compact;
	}

	public boolean doLog() {
		return doLog;
	}
}
