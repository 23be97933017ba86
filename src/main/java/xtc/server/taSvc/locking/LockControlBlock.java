package xtc.server.taSvc.locking;

import java.util.ArrayList;
import java.util.List;

import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.GenericLockService;

/**
 * Per transaction: the locks it holds (so that they are released at its end) and how long it waits
 * for a lock before the request fails.
 */
public class LockControlBlock {

	private static final class Held {
		final GenericLockService<?> service;
		final LockName name;

		Held(GenericLockService<?> service, LockName name) {
			this.service = service;
			this.name = name;
		}
	}

	private final List<Held> locks = new ArrayList<Held>();

	/**
	 * volatile, so a timeout set by one thread is seen by others without synchronization.
	 */
	private volatile long timeout;

	/**
	 * @param timeout lock wait timeout in milliseconds
	 */
	public LockControlBlock(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public synchronized void add(GenericLockService<?> service, LockName name) {
		locks.add(new Held(service, name));
	}

	public synchronized void remove(GenericLockService<?> service, LockName name) {
		// Searches from the youngest entry and removes only one match, so a lock added twice needs
		// two removals.
		for (int i = locks.size() - 1; i >= 0; i--) {
			Held held = locks.get(i);
			// The service is compared by identity and the name by equals.
			if (held.service == service && held.name.equals(name)) {
				locks.remove(i);
				return;
			}
		}
	}

	/**
	 * Releases all locks of the transaction, the youngest first.
	 */
	public void releaseAll(XTCtransaction transaction) throws TransactionException {
		List<Held> all;
		synchronized (this) {
			// Copied and cleared under the monitor, and released outside it, so no service runs
			// while the monitor is held.
			all = new ArrayList<Held>(locks);
			locks.clear();
		}
		for (int i = all.size() - 1; i >= 0; i--)
			all.get(i).service.release(transaction, all.get(i).name);
	}
}
