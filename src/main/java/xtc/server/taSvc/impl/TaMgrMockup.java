/*
 * Builds a transaction manager on mockup parts: the given log, or a new LogMockup, shared with a
 * BufferManagerMockup, plus a new JobScheduler.
 */
package xtc.server.taSvc.impl;

import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.LogMockup;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * This is a mockup implementation of the Transaction Manager.
 */
public class TaMgrMockup extends TaMgrImpl {

	public TaMgrMockup() {
		this(new LogMockup());
	}

	public TaMgrMockup(Log transactionLog) {
		// The buffer manager gets the same log instance as the superclass.
		super(transactionLog, new BufferManagerMockup(transactionLog), new JobScheduler());
	}
}
