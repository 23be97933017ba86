package xtc.server.taSvc.locking.table;

import xtc.server.taSvc.locking.LockName;

/**
 * Helper for a simple creation of tree-based locks, like
 * table or file structures.
 */
public interface TreeLockNameFactory {
	/**
	 * Level at which lock name will identfy the target resource
	 * directly
	 */
	public abstract int getTargetLevel();
	/**
	 * Do not include lock info for identfying the target resource itself.
	 * Identify higher-level resources via the specified lock name
	 */
	public abstract LockName getLockName(int level);
}
