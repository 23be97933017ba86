package xtc.server.taSvc.locking.services;

import java.util.List;

import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.locking.LockException;

/**
 * Common interface of all lock services.
 */
public interface LockService {

	/**
	 * @return the name of this lock service
	 */
	public String getName();

	/**
	 * @return a table of all locks, for display
	 */
	public String listLocks();

	/**
	 * @return the locks held or requested in this service
	 */
	public List<XTClock> getLocks() throws LockException;
}
