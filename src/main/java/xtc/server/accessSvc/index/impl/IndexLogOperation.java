package xtc.server.accessSvc.index.impl;

import java.nio.ByteBuffer;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.page.IndexPage;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogOperation;

/**
 * A logged change of an entry of a {@link BPlusIndex}: insert, delete or update of the value.
 * Redo and undo work on the entry (logically): redo applies the change if the index does not hold
 * it yet, undo applies the reverse change and logs it as compensation.
 */
public class IndexLogOperation extends LogOperation {

	/** Types of the operations (page operations use 1 and 2). */
	public static final byte INSERT = 10;
	public static final byte DELETE = 11;
	public static final byte UPDATE = 12;

	private final PageID rootPageID;
	private final byte[] key;
	/** Insert: the new value, delete: the deleted value, update: the new value. */
	private final byte[] value;
	/** Update: the old value. */
	private final byte[] oldValue;

	public IndexLogOperation(final byte type, final PageID rootPageID, final byte[] key, final byte[] value,
			final byte[] oldValue) {
		super(type);
		this.rootPageID = rootPageID;
		this.key = key;
		this.value = value;
		this.oldValue = oldValue;
	}

	/**
	 * @return whether operations of the type are index operations
	 */
	public static boolean isIndexOperation(final byte type) {
		return type == INSERT || type == DELETE || type == UPDATE;
	}

	/**
	 * Rebuilds an operation from the bytes written by {@link #toBytes(ByteBuffer)}.
	 */
	public static IndexLogOperation fromBytes(final byte type, final ByteBuffer bb) throws LogException {
		if (!isIndexOperation(type))
			throw new LogException("No index operation: type %s.", type);
		// Fields are read in the order toBytes writes them: root page number, then key, value and
		// old value, each with a length prefix.
		final PageID rootPageID = new PageID(bb.getInt());
		final byte[] key = readBytes(bb);
		final byte[] value = readBytes(bb);
		final byte[] oldValue = readBytes(bb);
		return new IndexLogOperation(type, rootPageID, key, value, oldValue);
	}

	private static byte[] readBytes(final ByteBuffer bb) {
		final int length = bb.getInt();
		// Length -1 stands for null, so a null array and an empty one stay apart.
		if (length < 0)
			return null;
		final byte[] bytes = new byte[length];
		bb.get(bytes);
		return bytes;
	}

	private static void writeBytes(final ByteBuffer bb, final byte[] bytes) {
		if (bytes == null) {
			bb.putInt(-1);
		} else {
			bb.putInt(bytes.length);
			bb.put(bytes);
		}
	}

	private static int size(final byte[] bytes) {
		return 4 + ((bytes != null) ? bytes.length : 0);
	}

	@Override
	public int getSize() {
		// Four bytes go to the root page number plus a four-byte length per array. For example, a
		// 5-byte key, a 3-byte value and no old value give 4 + 9 + 7 + 4 = 24 bytes.
		return 4 + size(key) + size(value) + size(oldValue);
	}

	@Override
	public void toBytes(final ByteBuffer bb) {
		bb.putInt(rootPageID.value());
		writeBytes(bb, key);
		writeBytes(bb, value);
		writeBytes(bb, oldValue);
	}

	/**
	 * Applies the given change to the index (without logging it).
	 */
	private static void apply(final XTCtransaction transaction, final byte type, final PageID rootPageID,
			final byte[] key, final byte[] value, final byte[] oldValue, final long lsn) throws LogException {
		final BPlusIndex index = new BPlusIndex(transaction.getBufferManager());
		try {
			index.change(transaction, rootPageID, new BPlusIndex.Change<Void>() {
				public Void apply(final BPlusIndex.Access access) throws IndexOperationException {
					final IndexPage root = access.page(rootPageID);
					switch (type) {
					case INSERT:
						// already there: nothing to do
						index.insertEntry(access, key, value, lsn);
						break;
					case DELETE:
						// In a unique index the key alone names the entry, so no value is passed.
						index.deleteEntry(access, key, root.isUnique() ? null : value, lsn);
						break;
					default:
						index.updateEntry(access, key, oldValue, value, lsn);
					}
					return null;
				}
			});
		} catch (final IndexAccessException e) {
			throw new LogException(e, "Could not apply %s.", new IndexLogOperation(type, rootPageID, key, value,
					oldValue));
		}
	}

	@Override
	public void redo(final XTCtransaction transaction, final long LSN) throws LogException {
		apply(transaction, getType(), rootPageID, key, value, oldValue, LSN);
	}

	@Override
	public void undo(final XTCtransaction transaction, final long LSN, final long undoNextLSN) throws LogException {
		final IndexLogOperation reverse;
		switch (getType()) {
		case INSERT:
			// Undo of an insert deletes the inserted value, and undo of a delete inserts the
			// deleted value again.
			reverse = new IndexLogOperation(DELETE, rootPageID, key, value, null);
			break;
		case DELETE:
			reverse = new IndexLogOperation(INSERT, rootPageID, key, value, null);
			break;
		default:
			// Undo of an update swaps the values, so the old value becomes the new one.
			reverse = new IndexLogOperation(UPDATE, rootPageID, key, oldValue, value);
		}
		final long clrLSN;
		try {
			// The compensation is logged before it is applied, and the changed pages get the LSN
			// of that record.
			clrLSN = transaction.logCLR(reverse, undoNextLSN);
		} catch (final TransactionException e) {
			throw new LogException(e, "Could not log the compensation of %s.", this);
		}
		apply(transaction, reverse.getType(), rootPageID, key, reverse.value, reverse.oldValue, clrLSN);
	}

	@Override
	public String toString() {
		final String name = (getType() == INSERT) ? "insert" : (getType() == DELETE) ? "delete" : "update";
		return String.format("index %s of %s bytes into %s", name, (key != null) ? key.length : 0, rootPageID);
	}
}
