package xtc.server.taSvc.locking.table;

import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.protocol.LockMode;

/**
 * One transaction's request in the queue of a {@link Header}. Read and changed only while the
 * header is latched.
 */
public class Request<T extends LockMode<T>> {

	/**
	 * Header treats GRANTED and CONVERTING alike as holding the lock.
	 */
	public enum State {
		/** the lock is held in the request's mode */
		GRANTED,
		/** the lock is held, and the transaction waits to convert it to a stronger mode */
		CONVERTING,
		/** the transaction waits for the lock */
		WAITING
	}

	private final XTCtransaction requestedBy;
	private LockClass lockClass;
	private T mode;
	private State state;
	private int count;
	/**
	 * Link to the next request in the header's queue; package-private so Header can relink it.
	 */
	Request<T> next;

	public Request(XTCtransaction requestedBy, T mode, LockClass lockClass, State state) {
		this.requestedBy = requestedBy;
		this.mode = mode;
		this.lockClass = lockClass;
		this.state = state;
		// Starts at 1 for the request that creates it.
		this.count = 1;
	}

	public XTCtransaction requestedBy() {
		return requestedBy;
	}

	public T getMode() {
		return mode;
	}

	public void setMode(T mode) {
		this.mode = mode;
	}

	public LockClass getLockClass() {
		return lockClass;
	}

	public void setLockClass(LockClass lockClass) {
		this.lockClass = lockClass;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * @return how often the transaction requested the lock
	 */
	public int getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}

	/**
	 * @return how often the transaction requested the lock and did not release it yet
	 */
	public int decrementCount() {
		// Returns the new count; 0 means every request of the transaction was released.
		return --count;
	}

	public Request<T> getNext() {
		return next;
	}

	@Override
	public String toString() {
		return String.format("%s:%s:%s:%s", requestedBy.getID(), mode, state, count);
	}
}
