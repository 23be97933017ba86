package xtc.server.taSvc.locking.protocol;

/**
 * Lock protocol for the edges between tree nodes: which of its modes stand for shared, update and
 * exclusive edge locks.
 */
public interface EdgeLockProtocol<T extends LockMode<T>> extends LockProtocol<T> {

	/**
	 * T is bound to LockMode<T>, so the edge modes can be converted and compared with each other.
	 */
	T getEdgeSharedMode();

	T getEdgeUpdateMode();

	T getEdgeExclusiveMode();
}
