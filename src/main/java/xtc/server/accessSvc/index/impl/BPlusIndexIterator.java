package xtc.server.accessSvc.index.impl;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.page.IndexPage;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Iterator over the entries of a {@link BPlusIndex}. It keeps the entry it stands on (and the
 * leaf holding it) between the calls and holds no latch or lock of the tree meanwhile; if the
 * leaf was changed meanwhile, the entry is looked up again by its key.
 * <p>
 * After insert and update the iterator stands on the changed entry, after delete on the entry
 * that followed the deleted one. Behind the last entry, or past the high key that it was opened
 * with, the key is null.
 */
class BPlusIndexIterator implements IndexIterator {

	private final BPlusIndex index;
	private final XTCtransaction transaction;
	private final PageID rootPageID;
	private final OpenMode mode;
	private final FieldType keyType;
	private final FieldType valueType;
	private final boolean unique;
	private final int pageSize;
	/** The highest key that the iterator stands on when opened or moved forward, null for none. */
	private final byte[] highKey;

	/** The entry the iterator stands on, null if none. */
	private BPlusIndex.Entry current;

	/** Whether the iterator stands before the first entry (after previous ran off). */
	private boolean beforeFirst = false;

	private boolean closed = false;
	private boolean collectStatistics = false;
	private IndexStatistics statistics;

	BPlusIndexIterator(final BPlusIndex index, final XTCtransaction transaction, final PageID rootPageID,
			final SearchMode searchMode, final byte[] key, final byte[] highKey, final OpenMode mode)
			throws IndexAccessException {
		this.index = index;
		this.transaction = transaction;
		this.rootPageID = rootPageID;
		this.mode = mode;
		final IndexPage root = index.root(transaction, rootPageID);
		this.keyType = root.getKeyType();
		this.valueType = root.getValueType();
		this.unique = root.isUnique();
		this.pageSize = root.getPageSize();
		this.highKey = highKey;
		this.current = index.open(transaction, rootPageID, searchMode, key);
		checkHighKey();
		lockCurrent();
	}

	private void lockCurrent() throws IndexAccessException {
		if (current != null)
			index.lockRead(transaction, rootPageID, current.key);
	}

	private void checkHighKey() {
		if (current != null && highKey != null && keyType.compare(current.key, highKey) > 0)
			current = null;
	}

	private void checkOpen() throws IndexAccessException {
		if (closed)
			throw new IndexAccessException("Iterator of index %s is closed.", rootPageID);
	}

	private void checkUpdate() throws IndexAccessException {
		checkOpen();
		if (!mode.forUpdate())
			throw new IndexAccessException("Iterator of index %s is opened for reading only.", rootPageID);
	}

	private void checkCurrent() throws IndexAccessException {
		if (current == null)
			throw new IndexAccessException("Iterator of index %s stands on no entry.", rootPageID);
	}

	@Override
	public FieldType getKeyType() {
		return keyType;
	}

	@Override
	public FieldType getValueType() {
		return valueType;
	}

	@Override
	public int getMaxKeySize() {
		return BPlusIndex.maxKeySize(pageSize);
	}

	@Override
	public int getMaxInlineValueSize(final int valueLen) {
		return (valueLen <= BPlusIndex.maxInlineValueSize(pageSize)) ? valueLen : 0;
	}

	@Override
	public byte[] getKey() throws IndexAccessException {
		checkOpen();
		return (current != null) ? current.key : null;
	}

	@Override
	public byte[] getValue() throws IndexAccessException {
		checkOpen();
		return (current != null) ? index.value(transaction, rootPageID, current) : null;
	}

	@Override
	public void insert(final byte[] key, final byte[] value) throws IndexAccessException {
		checkUpdate();
		index.insert(transaction, rootPageID, key, value, mode.doLog(), mode.compact());
		current = index.locate(transaction, rootPageID, key, unique ? null : value);
		beforeFirst = false;
	}

	@Override
	public void insertPersistent(final byte[] key, final byte[] value) throws IndexAccessException {
		insert(key, value);
	}

	@Override
	public void update(final byte[] value) throws IndexAccessException {
		checkUpdate();
		checkCurrent();
		final byte[] key = current.key;
		index.update(transaction, rootPageID, key, getValue(), value, mode.doLog());
		current = index.locate(transaction, rootPageID, key, unique ? null : value);
	}

	@Override
	public void updatePersistent(final byte[] value) throws IndexAccessException {
		update(value);
	}

	@Override
	public void delete() throws IndexAccessException {
		checkUpdate();
		checkCurrent();
		final byte[] key = current.key;
		final byte[] value = getValue();
		index.delete(transaction, rootPageID, key, value, mode.doLog());
		current = index.locate(transaction, rootPageID, key, unique ? null : value);
		lockCurrent();
	}

	@Override
	public void deletePersistent() throws IndexAccessException {
		delete();
	}

	@Override
	public boolean next() throws IndexAccessException {
		checkOpen();
		if (current == null && !beforeFirst)
			return false;
		current = index.step(transaction, rootPageID, current, true);
		beforeFirst = false;
		checkHighKey();
		lockCurrent();
		return current != null;
	}

	@Override
	public boolean previous() throws IndexAccessException {
		checkOpen();
		if (current == null && beforeFirst)
			return false;
		current = index.step(transaction, rootPageID, current, false);
		beforeFirst = (current == null);
		lockCurrent();
		return current != null;
	}

	@Override
	public PageID getCurrentPageID() {
		return (current != null) ? current.leaf.getPageID() : rootPageID;
	}

	@Override
	public long getCurrentLSN() {
		return (current != null) ? current.leaf.getLSN() : 0;
	}

	@Override
	public void close() throws IndexAccessException {
		if (closed)
			return;
		closed = true;
		current = null;
		// nothing of a load is logged: its pages go to disk at once
		if (!mode.doLog())
			index.force(transaction, rootPageID);
		if (collectStatistics)
			statistics = index.statistics(transaction, rootPageID);
	}

	@Override
	public IndexStatistics getStatistics() {
		if (statistics != null)
			return statistics;
		try {
			return index.statistics(transaction, rootPageID);
		} catch (final IndexAccessException e) {
			return null;
		}
	}

	@Override
	public void triggerStatistics() {
		collectStatistics = true;
	}
}
