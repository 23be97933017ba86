package xtc.server.metaData.manager.impl;

import java.io.File;

import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;

/**
 * Meta data manager for tests: it creates the system container in the buffer manager of the
 * transaction manager and installs a new master document there, in a transaction of its own.
 * It writes no boot file, so it cannot be started again on the same container.
 */
public class MetaDataMgrMockup extends MetaDataMgrImpl {

	public static final String DEFAULT_CONTAINER_NAME = MetaDataMgrMockup.class.getSimpleName() + ".cnt";

	protected static final int BUFFER_SIZE = 500;
	protected static final int BLOCK_SIZE = 8192;
	protected static final int INITIAL_SIZE = 20;
	protected static final int EXTEND_SIZE = 300;

	public MetaDataMgrMockup(XTCtaMgr taMgr) throws ServerException {
		this(taMgr, DEFAULT_CONTAINER_NAME);
	}

	public MetaDataMgrMockup(XTCtaMgr taMgr, String containerName) throws ServerException {
		super(taMgr);
		// The buffer has to exist before start, because start installs the master document in this
		// container.
		bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, 0, containerName, INITIAL_SIZE, EXTEND_SIZE);
		// Setup runs in its own transaction and is committed before the constructor returns, so
		// callers begin with a committed master document.
		XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		start(transaction, true);
		transaction.commit();
	}

	@Override
	protected File getBootFile() {
		return null;
	}
}
