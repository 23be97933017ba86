package xtc.server.accessSvc.index.impl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.display.DisplayVisitor;
import xtc.server.accessSvc.index.impl.page.IndexPage;
import xtc.server.accessSvc.index.impl.page.PageContextFactory;
import xtc.server.accessSvc.index.impl.visitor.IndexStatisticsVisitor;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.PostCommitHook;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;

/**
 * A B+ tree over the pages of a buffer. The ID of an index is the ID of its root page, which
 * stays the same for the life of the index. Leaf pages hold the entries in key order (for
 * indexes with duplicate keys in key and value order) and are linked to their neighbours; tree
 * pages hold separators. Values too large for a page are kept on a chain of overflow pages.
 * Entries are removed without merging pages; empty leaves stay in the chain.
 * <p>
 * Concurrency: the structure of a tree is protected by a read/write lock per root page (held
 * only during a single operation), the pages by their latches while their bytes are read or
 * written. If a lock service is given, entries are locked by key (key-value locking) outside of
 * these latches. Changes are logged (unless the iterator was opened with
 * {@link OpenMode#LOAD}) as {@link IndexLogOperation}s, which are undone logically.
 */
public class BPlusIndex implements Index {

	/** Type of overflow pages (values kept outside the leaves). */
	static final byte OVERFLOW_PAGE = 4;

	private static final int OVERFLOW_NEXT_OFFSET = PageHandle.GENERAL_HEADER_SIZE;
	private static final int OVERFLOW_LENGTH_OFFSET = PageHandle.GENERAL_HEADER_SIZE + 4;
	private static final int OVERFLOW_DATA_OFFSET = PageHandle.GENERAL_HEADER_SIZE + 8;

	/** The locks that protect the structure of the trees, by root page. */
	private static final ConcurrentHashMap<Integer, ReentrantReadWriteLock> TREE_LOCKS = new ConcurrentHashMap<Integer, ReentrantReadWriteLock>();

	/**
	 * The pages of the trees dropped since the last checkpoint, by buffer manager: until then the
	 * log may redo changes of the trees, so their blocks must not hold other pages yet.
	 */
	private static final Map<BufferManager, List<PageID>> DROPPED = new HashMap<BufferManager, List<PageID>>();

	private final BufferManager bufferManager;

	/** Key locks, or null. */
	private final IndexLockService lockService;

	public BPlusIndex(final BufferManager bufferManager) {
		this(bufferManager, null);
	}

	public BPlusIndex(final BufferManager bufferManager, final IndexLockService lockService) {
		this.bufferManager = bufferManager;
		this.lockService = lockService;
	}

	BufferManager getBufferManager() {
		return bufferManager;
	}

	// ==================================================================
	// basic page access
	// ==================================================================

	private static ReentrantReadWriteLock treeLock(final PageID rootPageID) {
		ReentrantReadWriteLock lock = TREE_LOCKS.get(rootPageID.value());
		if (lock == null) {
			final ReentrantReadWriteLock newLock = new ReentrantReadWriteLock();
			lock = TREE_LOCKS.putIfAbsent(rootPageID.value(), newLock);
			if (lock == null)
				lock = newLock;
		}
		return lock;
	}

	/**
	 * The pages fixed during one operation on a tree; all are unfixed by release.
	 */
	final class Access {
		final XTCtransaction transaction;
		final PageID rootPageID;
		final Buffer buffer;
		final List<PageHandle> fixed = new ArrayList<PageHandle>();
		/** Whether pages stay fixed until release (changes), or are unfixed once decoded (reads). */
		final boolean keepFixed;
		/** Whether pages filled in key order are kept full (splits leave appended entries alone). */
		boolean compact = false;
		/** The key just inserted (into a leaf or, as separator, into a tree page). */
		byte[] appendKey;

		Access(final XTCtransaction transaction, final PageID rootPageID, final boolean keepFixed)
				throws IndexOperationException {
			this.transaction = transaction;
			this.rootPageID = rootPageID;
			this.keepFixed = keepFixed;
			try {
				this.buffer = bufferManager.getBufferForPage(rootPageID);
			} catch (final BufferException e) {
				throw new IndexOperationException(e, "No buffer for index %s.", rootPageID);
			}
			if (this.buffer == null)
				throw new IndexOperationException("No buffer for index %s.", rootPageID);
		}

		PageHandle fix(final PageID pageID) throws IndexOperationException {
			try {
				final PageHandle handle = buffer.fixPage(transaction, pageID);
				fixed.add(handle);
				return handle;
			} catch (final BufferException e) {
				throw new IndexOperationException(e, "Could not fix page %s of index %s.", pageID, rootPageID);
			}
		}

		IndexPage page(final PageHandle handle) throws IndexOperationException {
			handle.latch.latchShared();
			try {
				if (!IndexPage.isIndexPage(handle.page))
					throw new IndexOperationException("Page %s is no page of index %s.", handle.getPageID(),
							rootPageID);
				return PageContextFactory.get(handle);
			} finally {
				handle.latch.unlatch();
			}
		}

		IndexPage page(final PageID pageID) throws IndexOperationException {
			final PageHandle handle = handle(pageID);
			if (handle != null)
				return page(handle);
			return keepFixed ? page(fix(pageID)) : peek(pageID);
		}

		/**
		 * Decodes the page and unfixes it at once (the decoded page must only be read).
		 */
		IndexPage peek(final PageID pageID) throws IndexOperationException {
			final PageHandle handle = fix(pageID);
			try {
				return page(handle);
			} finally {
				unfix(handle);
			}
		}

		void unfix(final PageHandle handle) throws IndexOperationException {
			fixed.remove(handle);
			try {
				buffer.unfixPage(handle);
			} catch (final BufferException e) {
				throw new IndexOperationException(e, "Could not unfix page %s.", handle.getPageID());
			}
		}

		PageHandle handle(final PageID pageID) {
			for (final PageHandle handle : fixed) {
				if (pageID.equals(handle.getPageID()))
					return handle;
			}
			return null;
		}

		/**
		 * Writes the page back into its bytes (the page must be fixed by this access).
		 */
		void write(final IndexPage page, final long lsn) throws IndexOperationException {
			final PageHandle handle = handle(page.getPageID());
			if (handle == null)
				throw new IndexOperationException("Page %s is not fixed.", page.getPageID());
			if (!page.fits())
				throw new IndexOperationException("Page %s overflows (%s bytes).", page.getPageID(),
						page.getEncodedSize());
			handle.latch.latchExclusive();
			try {
				if (lsn > 0)
					handle.setLSN(lsn);
				PageContextFactory.put(handle, page);
			} finally {
				handle.latch.unlatch();
			}
		}

		/**
		 * Allocates a new page; it is fixed by this access.
		 */
		PageHandle allocate() throws IndexOperationException {
			try {
				final PageHandle handle = buffer.allocatePage(transaction, null, false, -1);
				if (handle.latch.isLatchedExclusive())
					handle.latch.unlatch();
				fixed.add(handle);
				return handle;
			} catch (final BufferException e) {
				throw new IndexOperationException(e, "Could not allocate a page for index %s.", rootPageID);
			}
		}

		void delete(final PageID pageID) throws IndexOperationException {
			try {
				buffer.deletePage(transaction, pageID, false, -1);
			} catch (final BufferException e) {
				throw new IndexOperationException(e, "Could not delete page %s of index %s.", pageID, rootPageID);
			}
		}

		int pageSize() {
			return buffer.getPageSize();
		}

		void release() {
			for (final PageHandle handle : fixed) {
				try {
					buffer.unfixPage(handle);
				} catch (final BufferException e) {
					// the page stays fixed; nothing else can be done here
				}
			}
			fixed.clear();
		}
	}

	// ==================================================================
	// positions
	// ==================================================================

	/**
	 * A position in the leaves: an entry, or "behind the last entry" (leaf null).
	 */
	static final class Position {
		final IndexPage leaf;
		final int pos;

		Position(final IndexPage leaf, final int pos) {
			this.leaf = leaf;
			this.pos = pos;
		}

		boolean isEntry() {
			return leaf != null && pos >= 0 && pos < leaf.getEntryCount();
		}

		byte[] key() {
			return leaf.getKey(pos);
		}

		byte[] value() {
			return leaf.getValue(pos);
		}
	}

	/**
	 * Decides for an entry (key and value; for separators of unique indexes the value is null)
	 * whether it lies before the sought position. Must be monotone in the order of the tree.
	 */
	interface Before {
		boolean before(byte[] key, byte[] value);
	}

	/**
	 * Compares entries in the order of the tree (key, then value for indexes with duplicates).
	 */
	static int compare(final IndexPage page, final byte[] key1, final byte[] value1, final byte[] key2,
			final byte[] value2) {
		final int c = page.getKeyType().compare(key1, key2);
		if (c != 0 || page.isUnique() || value1 == null || value2 == null)
			return c;
		return page.getValueType().compare(value1, value2);
	}

	/**
	 * Descends to the first entry that does not lie before; records the tree pages passed (and
	 * the child taken) if path is not null.
	 */
	private Position seek(final Access access, final Before before, final List<Object[]> path)
			throws IndexOperationException {
		IndexPage page = access.page(access.rootPageID);
		while (!page.isLeaf()) {
			int child = -1;
			// largest separator lying before
			int low = 0, high = page.getEntryCount() - 1;
			while (low <= high) {
				final int mid = (low + high) >>> 1;
				if (before.before(page.getKey(mid), page.getValue(mid))) {
					child = mid;
					low = mid + 1;
				} else {
					high = mid - 1;
				}
			}
			if (path != null)
				path.add(new Object[] { page, child });
			page = access.page(page.getChildPageID(child));
		}
		int low = 0, high = page.getEntryCount() - 1, found = page.getEntryCount();
		while (low <= high) {
			final int mid = (low + high) >>> 1;
			if (before.before(page.getKey(mid), page.getValue(mid))) {
				low = mid + 1;
			} else {
				found = mid;
				high = mid - 1;
			}
		}
		if (path != null)
			return new Position(page, found);
		return forward(access, new Position(page, found));
	}

	/**
	 * Moves a position behind the end of its leaf to the first entry of the next leaf with
	 * entries.
	 */
	private Position forward(final Access access, Position position) throws IndexOperationException {
		while (position.leaf != null && position.pos >= position.leaf.getEntryCount()) {
			final PageID next = position.leaf.getNextPageID();
			position = (next != null) ? new Position(access.page(next), 0) : new Position(null, 0);
		}
		return position;
	}

	/**
	 * The entry before a position (null if there is none).
	 */
	private Position backward(final Access access, final Position position) throws IndexOperationException {
		if (position.leaf == null)
			return last(access);
		if (position.pos > 0)
			return new Position(position.leaf, position.pos - 1);
		PageID previous = position.leaf.getPreviousPageID();
		while (previous != null) {
			final IndexPage leaf = access.page(previous);
			if (leaf.getEntryCount() > 0)
				return new Position(leaf, leaf.getEntryCount() - 1);
			previous = leaf.getPreviousPageID();
		}
		return null;
	}

	/**
	 * The last entry (null if the index is empty).
	 */
	private Position last(final Access access) throws IndexOperationException {
		IndexPage page = access.page(access.rootPageID);
		while (!page.isLeaf()) {
			page = access.page(page.getChildPageID(page.getEntryCount() - 1));
		}
		if (page.getEntryCount() > 0)
			return new Position(page, page.getEntryCount() - 1);
		return backward(access, new Position(page, 0));
	}

	private static final Before FIRST = new Before() {
		public boolean before(final byte[] key, final byte[] value) {
			return false;
		}
	};

	/**
	 * Positions according to the search mode; null means "before the first entry", a position
	 * without leaf "behind the last entry".
	 */
	private Position position(final Access access, final IndexPage root, final SearchMode mode, final byte[] key)
			throws IndexOperationException {
		final FieldType keyType = root.getKeyType();
		if (key == null && mode != SearchMode.FIRST && mode != SearchMode.LAST)
			throw new IndexOperationException("Search mode %s needs a search key.", mode);
		switch (mode) {
		case FIRST:
			return seek(access, FIRST, null);
		case LAST: {
			final Position last = last(access);
			return (last != null) ? last : new Position(null, 0);
		}
		case GREATER_OR_EQUAL:
			return seek(access, new Before() {
				public boolean before(final byte[] k, final byte[] v) {
					return keyType.compare(k, key) < 0;
				}
			}, null);
		case GREATER:
			return seek(access, new Before() {
				public boolean before(final byte[] k, final byte[] v) {
					return keyType.compare(k, key) <= 0;
				}
			}, null);
		case LESS:
		case LEAST_HAVING_PREFIX_LEFT: {
			final Position position = seek(access, new Before() {
				public boolean before(final byte[] k, final byte[] v) {
					return keyType.compare(k, key) < 0;
				}
			}, null);
			final Position previous = backward(access, position);
			return (previous != null) ? previous : new Position(null, 0);
		}
		case LEAST_HAVING_PREFIX: {
			final Position position = seek(access, new Before() {
				public boolean before(final byte[] k, final byte[] v) {
					return keyType.compare(k, key) < 0;
				}
			}, null);
			if (position.leaf != null && keyType.compareAsPrefix(key, position.key()) == 0)
				return position;
			return new Position(null, 0);
		}
		case GREATEST_HAVING_PREFIX:
		case GREATEST_HAVING_PREFIX_RIGHT: {
			final Position position = seek(access, new Before() {
				public boolean before(final byte[] k, final byte[] v) {
					return keyType.compare(k, key) < 0 || keyType.compareAsPrefix(key, k) == 0;
				}
			}, null);
			if (mode == SearchMode.GREATEST_HAVING_PREFIX_RIGHT)
				return position;
			final Position previous = backward(access, position);
			if (previous != null && keyType.compareAsPrefix(key, previous.key()) == 0)
				return previous;
			return new Position(null, 0);
		}
		default:
			throw new IndexOperationException("Unknown search mode %s.", mode);
		}
	}

	/**
	 * The position of the given entry, or of the first entry after it.
	 */
	private Position find(final Access access, final IndexPage root, final byte[] key, final byte[] value)
			throws IndexOperationException {
		return seek(access, new Before() {
			public boolean before(final byte[] k, final byte[] v) {
				return compare(root, k, v, key, value) < 0;
			}
		}, null);
	}

	/**
	 * Whether the position holds the given entry (for indexes with duplicates: key and value; a
	 * null value matches any).
	 */
	private boolean matches(final IndexPage root, final Position position, final byte[] key, final byte[] value) {
		if (position == null || !position.isEntry())
			return false;
		if (root.getKeyType().compare(position.key(), key) != 0)
			return false;
		return root.isUnique() || value == null || root.getValueType().compare(position.value(), value) == 0;
	}

	// ==================================================================
	// values on overflow pages
	// ==================================================================

	/**
	 * @return the largest value kept in a leaf
	 */
	static int maxInlineValueSize(final int pageSize) {
		return pageSize / 4;
	}

	/**
	 * @return the largest key allowed
	 */
	static int maxKeySize(final int pageSize) {
		return pageSize / 8;
	}

	private byte[] writeOverflow(final Access access, final byte[] value) throws IndexOperationException {
		final int capacity = access.pageSize() - OVERFLOW_DATA_OFFSET;
		int first = IndexPage.NO_PAGE;
		PageHandle previous = null;
		int offset = 0;
		do {
			final PageHandle handle = access.allocate();
			final int length = Math.min(capacity, value.length - offset);
			handle.latch.latchExclusive();
			try {
				handle.page[PageHandle.TYPE_OFFSET] = OVERFLOW_PAGE;
				IndexPageAccess.putInt(handle.page, OVERFLOW_NEXT_OFFSET, IndexPage.NO_PAGE);
				IndexPageAccess.putInt(handle.page, OVERFLOW_LENGTH_OFFSET, length);
				System.arraycopy(value, offset, handle.page, OVERFLOW_DATA_OFFSET, length);
				handle.setModified(true);
			} finally {
				handle.latch.unlatch();
			}
			if (previous != null) {
				previous.latch.latchExclusive();
				IndexPageAccess.putInt(previous.page, OVERFLOW_NEXT_OFFSET, handle.getPageID().value());
				previous.setModified(true);
				previous.latch.unlatch();
			} else {
				first = handle.getPageID().value();
			}
			previous = handle;
			offset += length;
		} while (offset < value.length);
		final byte[] reference = new byte[8];
		IndexPageAccess.putInt(reference, 0, first);
		IndexPageAccess.putInt(reference, 4, value.length);
		return reference;
	}

	private byte[] readOverflow(final Access access, final byte[] reference) throws IndexOperationException {
		final byte[] value = new byte[IndexPageAccess.getInt(reference, 4)];
		int page = IndexPageAccess.getInt(reference, 0);
		int offset = 0;
		while (page != IndexPage.NO_PAGE && offset < value.length) {
			final PageHandle handle = access.fix(new PageID(page));
			handle.latch.latchShared();
			try {
				final int length = IndexPageAccess.getInt(handle.page, OVERFLOW_LENGTH_OFFSET);
				System.arraycopy(handle.page, OVERFLOW_DATA_OFFSET, value, offset, length);
				offset += length;
				page = IndexPageAccess.getInt(handle.page, OVERFLOW_NEXT_OFFSET);
			} finally {
				handle.latch.unlatch();
				access.unfix(handle);
			}
		}
		return value;
	}

	private void deleteOverflow(final Access access, final byte[] reference) throws IndexOperationException {
		int page = IndexPageAccess.getInt(reference, 0);
		while (page != IndexPage.NO_PAGE) {
			final PageHandle handle = access.fix(new PageID(page));
			handle.latch.latchShared();
			final int next = IndexPageAccess.getInt(handle.page, OVERFLOW_NEXT_OFFSET);
			handle.latch.unlatch();
			access.unfix(handle);
			access.delete(new PageID(page));
			page = next;
		}
	}

	/**
	 * The value at a position (read from the overflow pages if kept there).
	 */
	byte[] valueAt(final Access access, final Position position) throws IndexOperationException {
		final byte[] value = position.value();
		return position.leaf.isExternalValue(position.pos) ? readOverflow(access, value) : value;
	}

	// ==================================================================
	// changes
	// ==================================================================

	/**
	 * Inserts an entry (the tree's write lock must be held).
	 * 
	 * @return false if the entry (unique indexes: the key) exists already
	 */
	boolean insertEntry(final Access access, final byte[] key, final byte[] value, final long lsn)
			throws IndexOperationException {
		final IndexPage root = access.page(access.rootPageID);
		final int pageSize = access.pageSize();
		if (key == null)
			throw new IndexOperationException("Null key for index %s.", access.rootPageID);
		if (key.length > maxKeySize(pageSize))
			throw new IndexOperationException("Key of %s bytes exceeds the maximum key size of %s bytes.", key.length,
					maxKeySize(pageSize));
		final List<Object[]> path = new ArrayList<Object[]>();
		final Position position = seek(access, new Before() {
			public boolean before(final byte[] k, final byte[] v) {
				return compare(root, k, v, key, value) < 0;
			}
		}, path);
		final IndexPage leaf = position.leaf;
		if (position.isEntry() && compare(root, leaf.getKey(position.pos), leaf.getValue(position.pos), key, value) == 0)
			return false;
		if (root.isUnique() && position.pos >= leaf.getEntryCount()) {
			// the key may be the first one of a following leaf
			final Position next = forward(access, position);
			if (next.leaf != null && root.getKeyType().compare(next.key(), key) == 0)
				return false;
		}
		if (value != null && value.length > maxInlineValueSize(pageSize)) {
			if (!root.isUnique())
				throw new IndexOperationException("Value of %s bytes exceeds the maximum size of %s bytes.",
						value.length, maxInlineValueSize(pageSize));
			leaf.insertEntry(position.pos, key, writeOverflow(access, value), true);
		} else {
			leaf.insertEntry(position.pos, key, (value != null) ? value : new byte[0], false);
		}
		access.appendKey = key;
		split(access, leaf, path, lsn);
		return true;
	}

	/**
	 * Splits the page if it does not fit, up to the root; writes all changed pages.
	 */
	private void split(final Access access, final IndexPage page, final List<Object[]> path, final long lsn)
			throws IndexOperationException {
		if (page.fits()) {
			access.write(page, lsn);
			return;
		}
		if (page.getEntryCount() < 2)
			throw new IndexOperationException("Entry too large for a page of index %s.", access.rootPageID);
		if (path.isEmpty()) {
			// the root: its content moves into a new page, which is split below a new root
			final PageHandle handle = access.allocate();
			final IndexPage moved = PageContextFactory.createLike(handle.getPageID(), page, page.isLeaf(),
					page.getHeight());
			page.moveAll(moved);
			page.makeTreePage(moved.getHeight() + 1);
			page.setChild(-1, moved.getPageID().value());
			path.add(new Object[] { page, -1 });
			split(access, moved, path, lsn);
			return;
		}
		final Object[] parentEntry = path.remove(path.size() - 1);
		final IndexPage parent = (IndexPage) parentEntry[0];
		final int childPosition = (Integer) parentEntry[1];
		final PageHandle handle = access.allocate();
		final IndexPage right = PageContextFactory.createLike(handle.getPageID(), page, page.isLeaf(), page.getHeight());
		final int count = page.getEntryCount();
		// compact: an entry appended at the end alone goes into the new page
		final int middle = (access.compact && java.util.Arrays.equals(page.getKey(count - 1), access.appendKey)) ? count - 1
				: splitPosition(page);
		final byte[][] separator;
		if (page.isLeaf()) {
			page.moveUpperHalf(middle, right);
			separator = new byte[][] { right.getKey(0), page.isUnique() ? null : right.getValue(0) };
			right.setPrevious(page.getPageID().value());
			right.setNext(page.getNext());
			if (page.getNext() != IndexPage.NO_PAGE) {
				final IndexPage next = access.page(new PageID(page.getNext()));
				next.setPrevious(right.getPageID().value());
				access.write(next, lsn);
			}
			page.setNext(right.getPageID().value());
		} else {
			separator = page.moveUpperHalf(middle, right);
		}
		parent.insertSeparator(childPosition + 1, separator[0], separator[1], right.getPageID().value());
		access.appendKey = separator[0];
		// either half may still be too large for very uneven entries
		splitHalf(access, page, path, parent, childPosition, lsn);
		splitHalf(access, right, path, parent, childPosition + 1, lsn);
		split(access, parent, path, lsn);
	}

	private void splitHalf(final Access access, final IndexPage half, final List<Object[]> path,
			final IndexPage parent, final int childPosition, final long lsn) throws IndexOperationException {
		if (half.fits()) {
			access.write(half, lsn);
			return;
		}
		final List<Object[]> halfPath = new ArrayList<Object[]>(path);
		halfPath.add(new Object[] { parent, childPosition });
		split(access, half, halfPath, lsn);
	}

	/**
	 * The position at which the page is split: where the first half reaches half of the bytes.
	 */
	private static int splitPosition(final IndexPage page) {
		final int count = page.getEntryCount();
		long total = 0;
		final long[] sizes = new long[count];
		for (int i = 0; i < count; i++) {
			final byte[] value = page.getValue(i);
			sizes[i] = page.getKey(i).length + ((value != null) ? value.length : 0) + 8;
			total += sizes[i];
		}
		long sum = 0;
		for (int i = 0; i < count - 1; i++) {
			sum += sizes[i];
			if (sum * 2 >= total)
				return Math.max(1, i + 1);
		}
		return count - 1;
	}

	/**
	 * Deletes an entry (the tree's write lock must be held); a null value deletes the first entry
	 * with the key.
	 * 
	 * @return the deleted value, null if there was no such entry
	 */
	byte[] deleteEntry(final Access access, final byte[] key, final byte[] value, final long lsn)
			throws IndexOperationException {
		final IndexPage root = access.page(access.rootPageID);
		final byte[] entryValue = root.isUnique() ? null : value;
		final Position position = find(access, root, key, entryValue);
		if (!matches(root, position, key, entryValue))
			return null;
		final byte[] old = valueAt(access, position);
		if (position.leaf.isExternalValue(position.pos))
			deleteOverflow(access, position.value());
		position.leaf.removeEntry(position.pos);
		access.write(position.leaf, lsn);
		return old;
	}

	/**
	 * Replaces the value of an entry (the tree's write lock must be held).
	 * 
	 * @return the old value, null if there was no such entry
	 */
	byte[] updateEntry(final Access access, final byte[] key, final byte[] oldValue, final byte[] newValue,
			final long lsn) throws IndexOperationException {
		final IndexPage root = access.page(access.rootPageID);
		if (!root.isUnique()) {
			final byte[] old = deleteEntry(access, key, oldValue, lsn);
			if (old != null)
				insertEntry(access, key, newValue, lsn);
			return old;
		}
		final Position position = find(access, root, key, null);
		if (!matches(root, position, key, null))
			return null;
		final byte[] old = valueAt(access, position);
		if (position.leaf.isExternalValue(position.pos))
			deleteOverflow(access, position.value());
		if (newValue.length > maxInlineValueSize(access.pageSize())) {
			position.leaf.setValue(position.pos, writeOverflow(access, newValue), true);
			access.write(position.leaf, lsn);
		} else {
			position.leaf.setValue(position.pos, newValue, false);
			if (position.leaf.fits()) {
				access.write(position.leaf, lsn);
			} else {
				// the larger value does not fit any more: insert anew
				position.leaf.removeEntry(position.pos);
				access.write(position.leaf, lsn);
				insertEntry(access, key, newValue, lsn);
			}
		}
		return old;
	}

	// ==================================================================
	// locking and logging
	// ==================================================================

	private void checkLock(final boolean granted, final String operation, final PageID rootPageID)
			throws IndexAccessException {
		if (!granted)
			throw new IndexAccessException("Could not lock the entry for %s in index %s.", operation, rootPageID);
	}

	void lockRead(final XTCtransaction transaction, final PageID rootPageID, final byte[] key)
			throws IndexAccessException {
		if (lockService == null || transaction == null || transaction.getIsolationLevel() == null)
			return;
		try {
			checkLock(lockService.lockRead(transaction, rootPageID.value(), rootPageID, key, null, true), "read",
					rootPageID);
		} catch (final IndexOperationException e) {
			throw new IndexAccessException(e);
		}
	}

	/**
	 * Locks an entry for insert or delete; the next entry is taken from the tree.
	 */
	void lockChange(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value,
			final boolean insert) throws IndexAccessException {
		if (lockService == null || transaction == null || transaction.getIsolationLevel() == null)
			return;
		byte[] nextKey = null, nextValue = null;
		final ReentrantReadWriteLock lock = treeLock(rootPageID);
		lock.readLock().lock();
		Access access = null;
		try {
			access = new Access(transaction, rootPageID, false);
			final IndexPage root = access.page(rootPageID);
			Position position = find(access, root, key, value);
			if (!insert && position.isEntry())
				position = forward(access, new Position(position.leaf, position.pos + 1));
			if (position.isEntry()) {
				nextKey = position.key();
				nextValue = position.value();
			}
		} catch (final IndexOperationException e) {
			throw new IndexAccessException(e);
		} finally {
			if (access != null)
				access.release();
			lock.readLock().unlock();
		}
		try {
			if (insert)
				checkLock(lockService.lockInsert(transaction, rootPageID.value(), rootPageID, key, value, nextKey,
						nextValue, false), "insert", rootPageID);
			else
				checkLock(lockService.lockDelete(transaction, rootPageID.value(), rootPageID, key, value, nextKey,
						nextValue, false), "delete", rootPageID);
		} catch (final IndexOperationException e) {
			throw new IndexAccessException(e);
		}
	}

	void lockUpdate(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value)
			throws IndexAccessException {
		if (lockService == null || transaction == null || transaction.getIsolationLevel() == null)
			return;
		try {
			checkLock(lockService.lockUpdate(transaction, rootPageID.value(), rootPageID, key, value, false),
					"update", rootPageID);
		} catch (final IndexOperationException e) {
			throw new IndexAccessException(e);
		}
	}

	/**
	 * Logs a change.
	 * 
	 * @return the LSN of the log record, -1 if not logged
	 */
	static long log(final XTCtransaction transaction, final IndexLogOperation operation) throws IndexAccessException {
		if (transaction == null)
			return -1;
		try {
			return transaction.logUpdate(operation);
		} catch (final TransactionException e) {
			throw new IndexAccessException(e, "Could not log %s.", operation);
		}
	}

	/**
	 * Performs a change under the tree's write lock.
	 */
	interface Change<T> {
		T apply(Access access) throws IndexOperationException;
	}

	<T> T change(final XTCtransaction transaction, final PageID rootPageID, final Change<T> change)
			throws IndexAccessException {
		return locked(transaction, rootPageID, true, change);
	}

	/**
	 * Performs a read under the tree's read lock.
	 */
	<T> T read(final XTCtransaction transaction, final PageID rootPageID, final Change<T> read)
			throws IndexAccessException {
		return locked(transaction, rootPageID, false, read);
	}

	private <T> T locked(final XTCtransaction transaction, final PageID rootPageID, final boolean write,
			final Change<T> change) throws IndexAccessException {
		final ReentrantReadWriteLock rw = treeLock(rootPageID);
		final Lock lock = write ? rw.writeLock() : rw.readLock();
		lock.lock();
		Access access = null;
		try {
			access = new Access(transaction, rootPageID, write);
			return change.apply(access);
		} catch (final IndexOperationException e) {
			throw new IndexAccessException(e);
		} finally {
			if (access != null)
				access.release();
			lock.unlock();
		}
	}

	/**
	 * Inserts an entry with locking and logging (as the Index methods and the iterators do).
	 */
	void insert(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value,
			final boolean doLog) throws IndexAccessException {
		insert(transaction, rootPageID, key, value, doLog, false);
	}

	/**
	 * @param compact whether pages filled in key order are kept full
	 */
	void insert(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value,
			final boolean doLog, final boolean compact) throws IndexAccessException {
		lockChange(transaction, rootPageID, key, value, true);
		final boolean inserted = change(transaction, rootPageID, new Change<Boolean>() {
			public Boolean apply(final Access access) throws IndexOperationException {
				access.compact = compact;
				final IndexPage root = access.page(rootPageID);
				final Position position = find(access, root, key, root.isUnique() ? null : value);
				if (matches(root, position, key, root.isUnique() ? null : value))
					return false;
				long lsn = -1;
				if (doLog) {
					try {
						lsn = log(access.transaction, new IndexLogOperation(IndexLogOperation.INSERT, rootPageID, key,
								value, null));
					} catch (final IndexAccessException e) {
						throw new IndexOperationException(e, "Logging failed.");
					}
				}
				return insertEntry(access, key, value, lsn);
			}
		});
		if (!inserted)
			throw new IndexAccessException("Entry with key %s exists already in index %s.", keyString(rootPageID, key),
					rootPageID);
	}

	/**
	 * Deletes an entry with locking and logging.
	 * 
	 * @return whether there was such an entry
	 */
	boolean delete(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value,
			final boolean doLog) throws IndexAccessException {
		lockChange(transaction, rootPageID, key, value, false);
		return change(transaction, rootPageID, new Change<Boolean>() {
			public Boolean apply(final Access access) throws IndexOperationException {
				final IndexPage root = access.page(rootPageID);
				final byte[] entryValue = root.isUnique() ? null : value;
				final Position position = find(access, root, key, entryValue);
				if (!matches(root, position, key, entryValue))
					return false;
				final byte[] old = valueAt(access, position);
				long lsn = -1;
				if (doLog) {
					try {
						lsn = log(access.transaction, new IndexLogOperation(IndexLogOperation.DELETE, rootPageID, key,
								old, null));
					} catch (final IndexAccessException e) {
						throw new IndexOperationException(e, "Logging failed.");
					}
				}
				return deleteEntry(access, key, old, lsn) != null;
			}
		});
	}

	/**
	 * Replaces the value of an entry with locking and logging.
	 * 
	 * @return whether there was such an entry
	 */
	boolean update(final XTCtransaction transaction, final PageID rootPageID, final byte[] key,
			final byte[] oldValue, final byte[] newValue, final boolean doLog) throws IndexAccessException {
		lockUpdate(transaction, rootPageID, key, newValue);
		return change(transaction, rootPageID, new Change<Boolean>() {
			public Boolean apply(final Access access) throws IndexOperationException {
				final IndexPage root = access.page(rootPageID);
				final Position position = find(access, root, key, root.isUnique() ? null : oldValue);
				if (!matches(root, position, key, root.isUnique() ? null : oldValue))
					return false;
				final byte[] old = (oldValue != null) ? oldValue : valueAt(access, position);
				long lsn = -1;
				if (doLog) {
					try {
						lsn = log(access.transaction, new IndexLogOperation(IndexLogOperation.UPDATE, rootPageID, key,
								newValue, old));
					} catch (final IndexAccessException e) {
						throw new IndexOperationException(e, "Logging failed.");
					}
				}
				return updateEntry(access, key, old, newValue, lsn) != null;
			}
		});
	}

	private static String keyString(final PageID rootPageID, final byte[] key) {
		return java.util.Arrays.toString(key);
	}

	// ==================================================================
	// Index
	// ==================================================================

	@Override
	public byte[] read(final XTCtransaction transaction, final PageID rootPageID, final byte[] key)
			throws IndexAccessException {
		lockRead(transaction, rootPageID, key);
		return read(transaction, rootPageID, new Change<byte[]>() {
			public byte[] apply(final Access access) throws IndexOperationException {
				final IndexPage root = access.page(rootPageID);
				final Position position = find(access, root, key, null);
				if (!position.isEntry() || root.getKeyType().compare(position.key(), key) != 0)
					return null;
				return valueAt(access, position);
			}
		});
	}

	@Override
	public void insert(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value)
			throws IndexAccessException {
		insert(transaction, rootPageID, key, value, true);
	}

	@Override
	public void insertPersistent(final XTCtransaction transaction, final PageID rootPageID, final byte[] key,
			final byte[] value) throws IndexAccessException {
		insert(transaction, rootPageID, key, value, true);
	}

	@Override
	public void update(final XTCtransaction transaction, final PageID rootPageID, final byte[] key,
			final byte[] oldValue, final byte[] newValue) throws IndexAccessException {
		if (!update(transaction, rootPageID, key, oldValue, newValue, true))
			throw new IndexAccessException("No entry with key %s in index %s.", keyString(rootPageID, key), rootPageID);
	}

	@Override
	public void delete(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value)
			throws IndexAccessException {
		if (!delete(transaction, rootPageID, key, value, true))
			throw new IndexAccessException("No entry with key %s in index %s.", keyString(rootPageID, key), rootPageID);
	}

	@Override
	public void deletePersistent(final XTCtransaction transaction, final PageID rootPageID, final byte[] key,
			final byte[] value) throws IndexAccessException {
		delete(transaction, rootPageID, key, value);
	}

	@Override
	public IndexIterator open(final XTCtransaction transaction, final PageID rootPageID, final SearchMode searchMode,
			final byte[] lowKey, final byte[] highKey, final OpenMode mode) throws IndexAccessException {
		return new BPlusIndexIterator(this, transaction, rootPageID, searchMode, lowKey, highKey, mode);
	}

	/**
	 * The start page and LSN (a former position) are only a hint; the iterator is placed from the
	 * root.
	 */
	@Override
	public IndexIterator open(final XTCtransaction transaction, final PageID rootPageID, final SearchMode searchMode,
			final byte[] lowKey, final byte[] highKey, final OpenMode mode, final PageID startPageID, final long startLSN)
			throws IndexAccessException {
		return open(transaction, rootPageID, searchMode, lowKey, highKey, mode);
	}

	@Override
	public PageID createIndex(final XTCtransaction transaction, final int containerNo, final FieldType keyType,
			final FieldType valueType, final boolean unique) throws IndexAccessException {
		return createIndex(transaction, containerNo, keyType, valueType, unique, false, -1);
	}

	/**
	 * @param containerNo the container of the index
	 * @param compression whether keys are stored with prefix compression
	 * @param unitID the ID of the unit (e.g. collection) the index belongs to, kept in the root
	 */
	@Override
	public PageID createIndex(final XTCtransaction transaction, final int containerNo, final FieldType keyType,
			final FieldType valueType, final boolean unique, final boolean compression, final int unitID)
			throws IndexAccessException {
		try {
			final Buffer buffer = bufferManager.getBufferForContainer(containerNo);
			if (buffer == null)
				throw new IndexAccessException("No buffer for container %s.", containerNo);
			final PageHandle handle = buffer.allocatePage(transaction, null, false, -1);
			try {
				if (!handle.latch.isLatchedExclusive())
					handle.latch.latchExclusive();
				final IndexPage root = PageContextFactory.create(handle.getPageID(), buffer.getPageSize(), true, 0,
						keyType, valueType, unique, compression);
				root.setUnitID(unitID);
				PageContextFactory.put(handle, root);
				handle.latch.unlatch();
				// the log holds the changes of the entries only: the empty root goes to disk at once
				buffer.flush(handle);
				buffer.sync();
			} finally {
				buffer.unfixPage(handle);
			}
			return handle.getPageID();
		} catch (final BufferException e) {
			throw new IndexAccessException(e, "Could not create an index in container %s.", containerNo);
		}
	}

	@Override
	public void dropIndex(final XTCtransaction transaction, final PageID rootPageID) throws IndexAccessException {
		// The pages are released (unlogged) at the first checkpoint after the transaction commits;
		// a rollback keeps them.
		transaction.addPostCommitHook(new PostCommitHook() {
			public void execute(final XTCtransaction txn) throws ServerException {
				change(txn, rootPageID, new Change<Void>() {
					public Void apply(final Access access) throws IndexOperationException {
						final List<PageID> pages = new ArrayList<PageID>();
						collect(access, rootPageID, pages);
						access.release();
						synchronized (DROPPED) {
							if (!DROPPED.containsKey(bufferManager))
								DROPPED.put(bufferManager, new ArrayList<PageID>());
							DROPPED.get(bufferManager).addAll(pages);
						}
						return null;
					}
				});
				TREE_LOCKS.remove(rootPageID.value());
			}
		});
	}

	/**
	 * Writes the pages of the tree to disk (after changes that were not logged).
	 */
	void force(final XTCtransaction transaction, final PageID rootPageID) throws IndexAccessException {
		change(transaction, rootPageID, new Change<Void>() {
			public Void apply(final Access access) throws IndexOperationException {
				final List<PageID> pages = new ArrayList<PageID>();
				collect(access, rootPageID, pages);
				try {
					for (final PageID pageID : pages) {
						final PageHandle handle = access.fix(pageID);
						access.buffer.flush(handle);
						access.unfix(handle);
					}
					access.buffer.sync();
				} catch (final BufferException e) {
					throw new IndexOperationException(e, "Could not write the pages of index %s.", rootPageID);
				}
				return null;
			}
		});
	}

	/**
	 * Releases the pages of the trees dropped since the last checkpoint (called by the checkpoint).
	 */
	public static void releaseDropped(final BufferManager bufferManager) throws BufferException {
		synchronized (DROPPED) {
			final List<PageID> pages = DROPPED.remove(bufferManager);
			if (pages != null)
				for (final PageID pageID : pages)
					bufferManager.getBufferForPage(pageID).deletePage(null, pageID, false, -1);
		}
	}

	private void collect(final Access access, final PageID pageID, final List<PageID> pages)
			throws IndexOperationException {
		final IndexPage page = access.peek(pageID);
		if (page.isLeaf()) {
			for (int i = 0; i < page.getEntryCount(); i++) {
				if (page.isExternalValue(i)) {
					int overflow = IndexPageAccess.getInt(page.getValue(i), 0);
					while (overflow != IndexPage.NO_PAGE) {
						pages.add(new PageID(overflow));
						final PageHandle handle = access.fix(new PageID(overflow));
						handle.latch.latchShared();
						overflow = IndexPageAccess.getInt(handle.page, OVERFLOW_NEXT_OFFSET);
						handle.latch.unlatch();
						access.unfix(handle);
					}
				}
			}
		} else {
			for (int i = -1; i < page.getEntryCount(); i++)
				collect(access, page.getChildPageID(i), pages);
		}
		pages.add(pageID);
	}

	@Override
	public void traverse(final XTCtransaction transaction, final PageID rootPageID, final IndexVisitor visitor)
			throws IndexAccessException {
		read(transaction, rootPageID, new Change<Void>() {
			public Void apply(final Access access) throws IndexOperationException {
				visitor.start();
				visit(access, rootPageID, visitor);
				visitor.end();
				return null;
			}
		});
	}

	private void visit(final Access access, final PageID pageID, final IndexVisitor visitor)
			throws IndexOperationException {
		final IndexPage page = access.peek(pageID);
		if (page.isLeaf()) {
			visitor.visitLeafPage(page, true);
		} else {
			visitor.visitTreePage(page);
			for (int i = -1; i < page.getEntryCount(); i++)
				visit(access, page.getChildPageID(i), visitor);
		}
	}

	@Override
	public void dump(final XTCtransaction transaction, final PageID rootPageID, final PrintStream file)
			throws IndexAccessException {
		traverse(transaction, rootPageID, new DisplayVisitor(file, true));
	}

	/**
	 * @return statistics of the tree (gathered by traversing it)
	 */
	IndexStatistics statistics(final XTCtransaction transaction, final PageID rootPageID) throws IndexAccessException {
		final IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
		traverse(transaction, rootPageID, visitor);
		return visitor.getIndexStatistics();
	}

	// ==================================================================
	// iterator support
	// ==================================================================

	/**
	 * The entry an iterator stands on (key, value, the leaf and the position there).
	 */
	static final class Entry {
		final byte[] key;
		final byte[] value;
		final boolean external;
		final IndexPage leaf;
		final int pos;
		final long modCount;

		Entry(final Position position) {
			this.key = position.key();
			this.value = position.value();
			this.external = position.leaf.isExternalValue(position.pos);
			this.leaf = position.leaf;
			this.pos = position.pos;
			this.modCount = position.leaf.getModCount();
		}
	}

	/**
	 * Positions by search mode.
	 * 
	 * @return the entry, null if there is none
	 */
	Entry open(final XTCtransaction transaction, final PageID rootPageID, final SearchMode mode, final byte[] key)
			throws IndexAccessException {
		return read(transaction, rootPageID, new Change<Entry>() {
			public Entry apply(final Access access) throws IndexOperationException {
				final IndexPage root = access.page(rootPageID);
				final Position position = position(access, root, mode, key);
				return (position != null && position.isEntry()) ? new Entry(position) : null;
			}
		});
	}

	/**
	 * @return the entry after (forward) or before the given one (which may have been removed
	 *         meanwhile), null if there is none; with current null: the first or last entry
	 */
	Entry step(final XTCtransaction transaction, final PageID rootPageID, final Entry current, final boolean forward)
			throws IndexAccessException {
		return read(transaction, rootPageID, new Change<Entry>() {
			public Entry apply(final Access access) throws IndexOperationException {
				final IndexPage root = access.page(rootPageID);
				Position position;
				if (current == null) {
					position = forward ? seek(access, FIRST, null) : last(access);
				} else if (current.leaf.getModCount() == current.modCount
						&& access.page(current.leaf.getPageID()) == current.leaf) {
					position = new Position(current.leaf, current.pos);
					position = forward ? forward(access, new Position(current.leaf, current.pos + 1)) : backward(
							access, position);
				} else {
					position = find(access, root, current.key, current.value);
					if (forward) {
						if (position.isEntry() && compare(root, position.key(), position.value(), current.key,
								current.value) == 0)
							position = forward(access, new Position(position.leaf, position.pos + 1));
					} else {
						position = backward(access, position);
					}
				}
				return (position != null && position.isEntry()) ? new Entry(position) : null;
			}
		});
	}

	/**
	 * @return the entry with the given key and value (or the first one after it), null if there
	 *         is none
	 */
	Entry locate(final XTCtransaction transaction, final PageID rootPageID, final byte[] key, final byte[] value)
			throws IndexAccessException {
		return read(transaction, rootPageID, new Change<Entry>() {
			public Entry apply(final Access access) throws IndexOperationException {
				final IndexPage root = access.page(rootPageID);
				final Position position = find(access, root, key, value);
				return position.isEntry() ? new Entry(position) : null;
			}
		});
	}

	/**
	 * @return the value of the entry (read from the overflow pages if kept there)
	 */
	byte[] value(final XTCtransaction transaction, final PageID rootPageID, final Entry entry)
			throws IndexAccessException {
		if (!entry.external)
			return entry.value;
		return read(transaction, rootPageID, new Change<byte[]>() {
			public byte[] apply(final Access access) throws IndexOperationException {
				return readOverflow(access, entry.value);
			}
		});
	}

	/**
	 * @return the root page (decoded) of the index
	 */
	IndexPage root(final XTCtransaction transaction, final PageID rootPageID) throws IndexAccessException {
		return read(transaction, rootPageID, new Change<IndexPage>() {
			public IndexPage apply(final Access access) throws IndexOperationException {
				return access.page(rootPageID);
			}
		});
	}

	/**
	 * Access to the int encoding of the page module.
	 */
	static final class IndexPageAccess {
		static int getInt(final byte[] bytes, final int offset) {
			return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
					| ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
		}

		static void putInt(final byte[] bytes, final int offset, final int value) {
			bytes[offset] = (byte) (value >>> 24);
			bytes[offset + 1] = (byte) (value >>> 16);
			bytes[offset + 2] = (byte) (value >>> 8);
			bytes[offset + 3] = (byte) value;
		}
	}
}
