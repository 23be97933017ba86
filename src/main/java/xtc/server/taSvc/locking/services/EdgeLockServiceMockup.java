/*
 * Implements EdgeLockService with no effect: each lock and unlock call returns at once without
 * recording or throwing anything, and each query returns null. Callers of getLocks, getName and
 * listLocks get null rather than an empty list or string, so they must check for null before use.
 */
package xtc.server.taSvc.locking.services;

import java.util.List;

import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockException;

/**
 * Deactivated edge locks: all operations do nothing
 * 
 */
public class EdgeLockServiceMockup implements EdgeLockService {

	@Override
	public List<XTClock> getLocks(XTCdeweyID context, Edge edge) {
		// Returns null, not an empty list, whatever context or edge is given.
		return null;
	}

	@Override
	public List<XTClock> getLocks(XTCdeweyID context, String edgeName) {
		return null;
	}

	/**
	 * Records nothing and never blocks, so edge conflicts between transactions are never detected.
	 */
	@Override
	public void lockEdgeExclusive(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
	}

	@Override
	public void lockEdgeExclusive(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException {
	}

	@Override
	public void lockEdgeShared(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
	}

	@Override
	public void lockEdgeShared(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException {
	}

	@Override
	public void lockEdgeUpdate(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
	}

	@Override
	public void lockEdgeUpdate(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException {
	}

	/**
	 * Nothing is ever held here, so there is nothing to release.
	 */
	@Override
	public void unlockEdge(XTCtransaction transaction, XTCdeweyID context, Edge edge) throws LockException {
	}

	@Override
	public void unlockEdge(XTCtransaction transaction, XTCdeweyID context, String edgeName) throws LockException {
	}

	/**
	 * Returns null even though the signature allows a LockException.
	 */
	@Override
	public List<XTClock> getLocks() throws LockException {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String listLocks() {
		return null;
	}

}
