package xtc.server.taSvc.locking.services;

import java.util.List;

import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockException;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.LockMode;
import xtc.server.taSvc.locking.protocol.TreeLockMode;
import xtc.server.taSvc.locking.table.Header;
import xtc.server.taSvc.locking.table.LockTable;
import xtc.server.taSvc.locking.table.Request;
import xtc.server.taSvc.locking.table.TreeLockNameFactory;

/**
 * Lock service over a {@link LockTable}. A request that conflicts waits until the lock is granted
 * or the transaction's lock wait timeout (see
 * {@link xtc.server.taSvc.locking.LockControlBlock}) is up, which also ends deadlocks. Locks of
 * class SHORT and COMMIT are recorded in the transaction's lock control block and released at its
 * end; INSTANT locks are given up as soon as they are granted.
 */
public class GenericLockServiceImpl<T extends LockMode<T>> implements GenericLockService<T> {

	private final String name;

	private final LockTable<T> table = new LockTable<T>(1024, 0.75f, 128);

	public GenericLockServiceImpl(String name) {
		this.name = name;
	}

	@Override
	public T request(XTCtransaction transaction, LockName lockName, LockClass lockClass, T mode, boolean wait)
			throws LockException {
		// NONE takes no lock and reports the requested mode as granted.
		if (lockClass == LockClass.NONE)
			return mode;
		boolean added = false;
		T granted;
		// The header comes back latched; every path unlatches it in the finally below.
		Header<T> header = table.allocate(lockName);
		try {
			Request<T> request = header.find(transaction);
			if (request != null) {
				// A repeated request converts the held mode. In RUX, holding R and asking U gives
				// U, while asking R again gives R and needs no wait.
				T target = request.getMode().convert(mode);
				if (target != request.getMode()) {
					// The request stays CONVERTING while it waits. The finally sets it back to
					// GRANTED even on a timeout, since the old mode is still held.
					request.setState(Request.State.CONVERTING);
					try {
						waitFor(header, request, target, wait, transaction, lockName);
					} finally {
						request.setState(Request.State.GRANTED);
					}
					// An INSTANT conversion only checks that the target could be granted; the held
					// mode is left as it was.
					if (lockClass == LockClass.INSTANT)
						return target;
					request.setMode(target);
					header.update();
				}
				if (lockClass == LockClass.INSTANT)
					return target;
				// COMMIT raises a SHORT request to COMMIT; a later SHORT request never lowers a
				// COMMIT one.
				if (lockClass == LockClass.COMMIT)
					request.setLockClass(lockClass);
				// The count lets release with all=false give up a SHORT lock only after as many
				// releases as requests.
				request.incrementCount();
			} else {
				request = new Request<T>(transaction, mode, lockClass, Request.State.WAITING);
				header.enqueue(request);
				try {
					// A failed new request is dequeued, so no waiting entry is left behind.
					waitFor(header, request, mode, wait, transaction, lockName);
				} catch (LockException e) {
					header.dequeue(request);
					throw e;
				}
				request.setState(Request.State.GRANTED);
				header.update();
				// An INSTANT lock is dequeued as soon as it is granted and never enters the lock
				// control block.
				if (lockClass == LockClass.INSTANT)
					header.dequeue(request);
				else
					added = true;
			}
			granted = request.getMode();
		} finally {
			// The queue is read while the header is still latched; the table entry is removed only
			// after unlatching.
			boolean empty = (header.getQueue() == null);
			header.unlatch();
			if (empty)
				table.remove(lockName);
		}
		// Only a new non-INSTANT request is recorded; a conversion was recorded when it was first
		// granted.
		if (added)
			transaction.getLockCB().add(this, lockName);
		return granted;
	}

	/**
	 * Waits with the header latched exclusively until the mode can be granted to the request.
	 */
	private void waitFor(Header<T> header, Request<T> request, T mode, boolean wait, XTCtransaction transaction,
			LockName lockName) throws LockException {
		if (header.grantable(request, mode))
			return;
		if (!wait)
			throw new LockException("%s: %s cannot be granted to TX %s: %s", lockName, mode, transaction.getID(),
					header.printLockChain());
		long timeout = transaction.getLockCB().getTimeout();
		// One deadline serves the whole wait, so a wakeup that does not lead to a grant does not
		// restart the timeout.
		long deadline = System.currentTimeMillis() + timeout;
		try {
			while (!header.grantable(request, mode)) {
				long left = deadline - System.currentTimeMillis();
				// A timeout of zero or less fails at the first check.
				if (left <= 0)
					throw new LockException("%s: TX %s timed out after %s ms waiting for %s: %s", lockName,
							transaction.getID(), timeout, mode, header.printLockChain());
				header.await(left);
			}
		} catch (InterruptedException e) {
			throw new LockException(e, "%s: TX %s was interrupted waiting for %s", lockName, transaction.getID(), mode);
		}
	}

	/**
	 * Takes the lock on the target level, and first, for a tree lock mode, the locks that it
	 * requires on the levels above (top down).
	 */
	@Override
	public T request(XTCtransaction transaction, TreeLockNameFactory lockNameFactory, LockClass lockClass, T mode,
			boolean wait) throws LockException {
		int target = lockNameFactory.getTargetLevel();
		if (mode instanceof TreeLockMode) {
			@SuppressWarnings("unchecked")
			T ancestorMode = ((TreeLockMode<T>) mode).requiredParentMode();
			// Levels 0 up to target-1 get the required parent mode top down, before the target, so
			// the target lock never stands without its intention locks above it.
			for (int level = 0; level < target; level++)
				request(transaction, lockNameFactory.getLockName(level), lockClass, ancestorMode, wait);
		}
		return request(transaction, lockNameFactory.getLockName(target), lockClass, mode, wait);
	}

	@Override
	public void release(XTCtransaction transaction, LockName lockName) throws LockException {
		release(transaction, lockName, true);
	}

	/**
	 * @param all whether the lock is released whatever its class; else only a SHORT lock, once it
	 *        is released as often as it was requested
	 */
	private void release(XTCtransaction transaction, LockName lockName, boolean all) throws LockException {
		// With all, the lock control block entry is removed first, even when the table has no
		// header for the name.
		if (all)
			transaction.getLockCB().remove(this, lockName);
		// A null header means that no transaction holds or waits for this name.
		Header<T> header = table.find(lockName);
		if (header == null)
			return;
		boolean empty;
		try {
			Request<T> request = header.find(transaction);
			// Without all, COMMIT requests stay. The count is decremented only for a SHORT
			// request, which goes once it reaches zero.
			if (request != null && (all || (request.getLockClass() == LockClass.SHORT && request.decrementCount() == 0))) {
				header.dequeue(request);
				if (!all)
					transaction.getLockCB().remove(this, lockName);
			}
		} finally {
			empty = (header.getQueue() == null);
			header.unlatch();
		}
		if (empty)
			table.remove(lockName);
	}

	/**
	 * Releases the SHORT lock on the target level and then those above it (bottom up); locks of
	 * class COMMIT stay until the transaction ends.
	 */
	@Override
	public void release(XTCtransaction transaction, TreeLockNameFactory lockNameFactory) throws LockException {
		// Bottom up, so an intention lock is given up only after the lock below it.
		for (int level = lockNameFactory.getTargetLevel(); level >= 0; level--)
			release(transaction, lockNameFactory.getLockName(level), false);
	}

	@Override
	public XTClock getLock(XTCtransaction transaction, LockName lockName) {
		// Returns the first lock whose transaction id matches, or null.
		for (XTClock lock : table.getLocks(lockName))
			if (lock.getTaID() == transaction.getID())
				return lock;
		return null;
	}

	public List<XTClock> getLocks(LockName lockName) {
		return table.getLocks(lockName);
	}

	@Override
	public List<XTClock> getLocks() {
		return table.getLocks();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String listLocks() {
		return table.listLocks();
	}
}
