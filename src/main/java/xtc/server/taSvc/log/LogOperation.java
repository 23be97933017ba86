package xtc.server.taSvc.log;

import java.nio.ByteBuffer;

import xtc.server.taSvc.XTCtransaction;

/**
 * A logged change: written with {@link XTCtransaction#logUpdate(LogOperation)} (or as compensation
 * with {@link XTCtransaction#logCLR(LogOperation, long)}), redone at restart and undone at
 * rollback. The type tells the {@link LogOperationHelper} which operation to rebuild from the
 * bytes that {@link #toBytes(ByteBuffer)} wrote.
 */
public abstract class LogOperation {

	/**
	 * Written as the record's operation type byte and handed to the helper, so each kind of
	 * operation needs its own value.
	 */
	private final byte type;

	/**
	 * getSize must equal the bytes toBytes writes, because LogRecord sizes the record from it and
	 * reading takes every byte after the header as data.
	 */
	protected LogOperation(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}

	/**
	 * @return the number of bytes that {@link #toBytes(ByteBuffer)} writes
	 */
	public abstract int getSize();

	/**
	 * Writes the operation's data (not its type).
	 */
	public abstract void toBytes(ByteBuffer bb);

	/**
	 * Applies the change again at restart, unless the data already holds it (e.g. the page's LSN
	 * is not lower than LSN).
	 * 
	 * @param transaction the transaction that wrote the record (its buffer manager holds the
	 *            data)
	 * @param LSN the LSN of the record
	 */
	public abstract void redo(XTCtransaction transaction, long LSN) throws LogException;

	/**
	 * Reverts the change and logs the reverting change as compensation with
	 * {@link XTCtransaction#logCLR(LogOperation, long)}, passing undoNextLSN on.
	 * 
	 * @param transaction the transaction being rolled back
	 * @param LSN the LSN of the record being undone
	 * @param undoNextLSN the LSN of the transaction's record before it
	 */
	public abstract void undo(XTCtransaction transaction, long LSN, long undoNextLSN) throws LogException;
}
