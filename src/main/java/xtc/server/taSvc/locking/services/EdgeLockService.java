package xtc.server.taSvc.locking.services;

import java.util.List;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockException;

/**
 * Locks on the edges of a tree node (see {@link Edge}) or on named edges of it. Locks are taken
 * in the lock class of the transaction's isolation level.
 */
public interface EdgeLockService extends LockService {

	public List<XTClock> getLocks(XTCdeweyID context, Edge edge);

	public List<XTClock> getLocks(XTCdeweyID context, String edgeName);

	/**
	 * In MetaLockServiceImpl each Edge overload calls the String overload with edge.name(), so
	 * both reach the same lock.
	 */
	public void lockEdgeShared(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException;

	public void lockEdgeShared(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException;

	public void lockEdgeUpdate(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException;

	public void lockEdgeUpdate(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException;

	public void lockEdgeExclusive(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException;

	public void lockEdgeExclusive(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException;

	/**
	 * In MetaLockServiceImpl this releases the edge lock whatever its class, not only a SHORT one.
	 */
	public void unlockEdge(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException;

	public void unlockEdge(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException;
}
