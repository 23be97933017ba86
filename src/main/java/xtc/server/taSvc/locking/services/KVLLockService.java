package xtc.server.taSvc.locking.services;

import java.util.List;

import xtc.server.accessSvc.index.impl.IndexLockService;
import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockException;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.RUX;

/**
 * Key-value locking for indexes: an index entry is locked by its key and value, a range read by
 * its bound keys. An insert checks the next key with an instant exclusive lock, so that it waits
 * for readers of the range it falls into; a delete keeps an exclusive lock on the next key, so
 * that readers do not miss the deleted entry before it commits. The lock class follows the
 * transaction's isolation level. A lock that cannot be granted within the transaction's lock
 * wait timeout makes the lock methods return false.
 */
public class KVLLockService implements IndexLockService {

	private final GenericLockServiceImpl<RUX.Mode> locks;

	public KVLLockService(String name) {
		this.locks = new GenericLockServiceImpl<RUX.Mode>(name);
	}

	/**
	 * Index id, key in hex and, if given, value in hex. For example, iid 7 with key {0x0a, 0x01}
	 * and no value gives "7:0a01", and a null key gives "7:+inf".
	 */
	private static LockName lockName(int iid, byte[] key, byte[] value) {
		StringBuilder buf = new StringBuilder();
		buf.append(iid).append(':');
		appendHex(buf, key);
		if (value != null) {
			buf.append(':');
			appendHex(buf, value);
		}
		return new LockName(buf.toString());
	}

	private static void appendHex(StringBuilder buf, byte[] bytes) {
		if (bytes == null) {
			buf.append("+inf");
			return;
		}
		for (byte b : bytes)
			buf.append(String.format("%02x", b & 0xff));
	}

	private void lock(XTCtransaction ta, LockName name, LockClass lockClass, RUX.Mode mode) throws LockException {
		locks.request(ta, name, lockClass, mode, true);
	}

	@Override
	public boolean lockRead(XTCtransaction ta, int iid, PageID rootPageID, byte[] key1, byte[] key2,
			boolean isSearch) throws IndexOperationException {
		// lockClass(false) gives the class for reads and lockClass(true) the class for writes at
		// this isolation level.
		LockClass lockClass = ta.getIsolationLevel().lockClass(false);
		try {
			lock(ta, lockName(iid, key1, null), lockClass, RUX.Mode.R);
			// A null key2 means that only key1 is locked.
			if (key2 != null)
				lock(ta, lockName(iid, key2, null), lockClass, RUX.Mode.R);
			return true;
		} catch (LockException e) {
			return false;
		}
	}

	@Override
	public boolean lockInsert(XTCtransaction ta, int iid, PageID rootPageID, byte[] key, byte[] value,
			byte[] nextKey, byte[] nextValue, boolean isSearch) throws IndexOperationException {
		LockClass lockClass = ta.getIsolationLevel().lockClass(true);
		try {
			// The next-key check is INSTANT because only its wait matters. A null nextKey checks
			// "+inf". With NONE the check is skipped, as the request would take no lock anyway.
			if (lockClass != LockClass.NONE)
				lock(ta, lockName(iid, nextKey, null), LockClass.INSTANT, RUX.Mode.X);
			// Locking both the key and the key-value pair makes readers of the key and writers of
			// the same entry conflict.
			lock(ta, lockName(iid, key, null), lockClass, RUX.Mode.X);
			lock(ta, lockName(iid, key, value), lockClass, RUX.Mode.X);
			return true;
		} catch (LockException e) {
			return false;
		}
	}

	@Override
	public boolean lockDelete(XTCtransaction ta, int iid, PageID rootPageID, byte[] key, byte[] value,
			byte[] nextKey, byte[] nextValue, boolean isSearch) throws IndexOperationException {
		LockClass lockClass = ta.getIsolationLevel().lockClass(true);
		try {
			// Unlike in lockInsert, the next-key X lock is kept with the write lock class.
			lock(ta, lockName(iid, nextKey, null), lockClass, RUX.Mode.X);
			lock(ta, lockName(iid, key, null), lockClass, RUX.Mode.X);
			lock(ta, lockName(iid, key, value), lockClass, RUX.Mode.X);
			return true;
		} catch (LockException e) {
			return false;
		}
	}

	@Override
	public boolean lockUpdate(XTCtransaction ta, int iid, PageID rootPageID, byte[] key, byte[] value,
			boolean isSearch) throws IndexOperationException {
		LockClass lockClass = ta.getIsolationLevel().lockClass(true);
		try {
			lock(ta, lockName(iid, key, value), lockClass, RUX.Mode.X);
			return true;
		} catch (LockException e) {
			return false;
		}
	}

	/**
	 * Read locks are taken on single keys here, so a narrower range holds no lock that could be
	 * given up.
	 */
	@Override
	public void downgradeLock(XTCtransaction ta, int iid, PageID rootPageID, byte[] key1, byte[] key2)
			throws IndexOperationException {
	}

	@Override
	public List<XTClock> getLocks() {
		return locks.getLocks();
	}

	@Override
	public String getName() {
		return locks.getName();
	}

	@Override
	public String listLocks() {
		return locks.listLocks();
	}
}
