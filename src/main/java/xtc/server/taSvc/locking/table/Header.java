package xtc.server.taSvc.locking.table;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.LockMode;

/**
 * Lock table entry of one lock name: the queue of requests (granted first, in request order, then
 * the waiting ones) and the mode granted in total. The header is latched while its queue is read or
 * changed; waiters wait on it with the exclusive latch released.
 */
public class Header<T extends LockMode<T>> {

	final LockName name;

	private final ReentrantReadWriteLock latch = new ReentrantReadWriteLock();

	/**
	 * Bound to the write lock, so await and signalAll need the exclusive latch and throw
	 * IllegalMonitorStateException under a shared one only.
	 */
	private final Condition changed = latch.writeLock().newCondition();

	private Request<T> queue;

	private T grantedMode;

	public Header(LockName name) {
		this.name = name;
	}

	public LockName getName() {
		return name;
	}

	public void latchExclusive() {
		latch.writeLock().lock();
	}

	public void latchShared() {
		latch.readLock().lock();
	}

	public void unlatch() {
		// Releases the write latch if this thread holds it, otherwise one read hold; each call
		// undoes one latch call.
		if (latch.isWriteLockedByCurrentThread())
			latch.writeLock().unlock();
		else
			latch.readLock().unlock();
	}

	/**
	 * @return the first request, or null if nobody holds or waits for this lock
	 */
	public Request<T> getQueue() {
		return queue;
	}

	/**
	 * @return the conversion of all granted modes, null if none is granted
	 */
	public T getGrantedMode() {
		return grantedMode;
	}

	/**
	 * @return the request of the given transaction, or null
	 */
	public Request<T> find(XTCtransaction transaction) {
		for (Request<T> r = queue; r != null; r = r.next)
			if (r.requestedBy().equals(transaction))
				return r;
		return null;
	}

	/**
	 * Appends a request at the end of the queue.
	 */
	public void enqueue(Request<T> request) {
		if (queue == null) {
			queue = request;
		} else {
			Request<T> r = queue;
			while (r.next != null)
				r = r.next;
			r.next = request;
		}
		update();
	}

	/**
	 * Removes the request and wakes up the waiters.
	 */
	public void dequeue(Request<T> request) {
		Request<T> prev = null;
		for (Request<T> r = queue; r != null; prev = r, r = r.next) {
			// Matched by identity; a request that is not in the queue leaves it unchanged, but
			// update still runs.
			if (r == request) {
				if (prev == null)
					queue = r.next;
				else
					prev.next = r.next;
				r.next = null;
				break;
			}
		}
		update();
	}

	/**
	 * Recomputes the granted mode and wakes up the waiters; called after a request changed.
	 */
	public void update() {
		T mode = null;
		for (Request<T> r = queue; r != null; r = r.next) {
			// Only WAITING requests hold nothing; GRANTED and CONVERTING ones add the mode they
			// carry.
			if (r.getState() != Request.State.WAITING)
				mode = (mode == null) ? r.getMode() : mode.convert(r.getMode());
		}
		grantedMode = mode;
		// Every caller of update, enqueue and dequeue must therefore hold the exclusive latch.
		changed.signalAll();
	}

	/**
	 * @return true, if mode can be granted to the request: it is compatible with the locks of all
	 *         other transactions that hold the lock, and, for a new request, with those that
	 *         wait before it
	 */
	public boolean grantable(Request<T> request, T mode) {
		boolean before = true;
		boolean conversion = (request.getState() != Request.State.WAITING);
		for (Request<T> r = queue; r != null; r = r.next) {
			if (r == request) {
				before = false;
				continue;
			}
			boolean holds = (r.getState() != Request.State.WAITING);
			// A new request also yields to incompatible requests waiting ahead of it, keeping
			// arrival order; a conversion checks only holders, so earlier waiters cannot block it.
			if ((holds || (before && !conversion)) && !r.getMode().isCompatible(mode))
				return false;
		}
		return true;
	}

	/**
	 * Waits (with the exclusive latch released) until the queue changes or the time is up.
	 * 
	 * @return false if the time is up
	 */
	public boolean await(long millis) throws InterruptedException {
		// True also for changes made for other requests, so callers must check grantable again.
		return changed.await(millis, TimeUnit.MILLISECONDS);
	}

	public String printLockChain() {
		StringBuilder buf = new StringBuilder();
		for (Request<T> r = queue; r != null; r = r.next) {
			if (buf.length() > 0)
				buf.append(" -> ");
			buf.append(r);
		}
		return buf.toString();
	}
}
