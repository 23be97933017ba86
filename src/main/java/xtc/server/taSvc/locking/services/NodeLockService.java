package xtc.server.taSvc.locking.services;

import java.util.List;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockException;
import xtc.server.taSvc.locking.protocol.LockMode;

/**
 * Locks on tree nodes: a lock on a node covers its subtree; the ancestors get the intention locks
 * that the lock requires.
 */
public interface NodeLockService<T extends LockMode<T>> extends LockService {

	/**
	 * Locks the subtree of the node for reading.
	 * 
	 * @param conditional if true, fail at once instead of waiting for a conflicting lock
	 */
	public void lockTreeShared(XTCtransaction transaction, XTCdeweyID deweyID, LockClass lockClass, boolean conditional)
			throws LockException;

	/**
	 * Locks the node for reading: by itself down to the transaction's lock depth, below it through
	 * its ancestor at that depth.
	 * 
	 * @param conditional if true, fail at once instead of waiting for a conflicting lock
	 */
	public void lockNodeShared(XTCtransaction transaction, XTCdeweyID deweyID, LockClass lockClass, boolean conditional)
			throws LockException;

	/**
	 * Locks the subtree of the node for changing it.
	 * 
	 * @param conditional if true, fail at once instead of waiting for a conflicting lock
	 */
	public void lockTreeExclusive(XTCtransaction transaction, XTCdeweyID deweyID, LockClass lockClass,
			boolean conditional) throws LockException;

	/**
	 * Releases the transaction's SHORT lock on the node and the intention locks on its ancestors;
	 * locks of class COMMIT stay until the transaction ends.
	 */
	public void unlockTree(XTCtransaction transaction, XTCdeweyID deweyID) throws LockException;

	/**
	 * Returns the locks held or requested under the node's own name; ancestor locks that cover it
	 * are not included.
	 */
	public List<XTClock> getLocks(XTCdeweyID deweyID);
}
