package xtc.server.taSvc.log;

import java.nio.ByteBuffer;

/**
 * A record of the transaction log. The records of a transaction are chained backwards by their
 * prevLSN; a compensation record (CLR) names with undoNextLSN where a rollback continues.
 */
public class LogRecord {

	/** a change (with an operation) */
	public static final byte UPDATE = 1;
	/** a compensation; with or without an operation */
	public static final byte CLR = 2;
	/** the transaction committed */
	public static final byte COMMIT = 3;
	/** the transaction was rolled back completely */
	public static final byte END = 4;
	/** all changes logged before undoNextLSN are on disk */
	public static final byte CHECKPOINT = 5;

	/** bytes of a serialized record without its operation data */
	public static final int HEADER_SIZE = 4 + 1 + 8 + 8 + 8 + 1;

	/**
	 * HEADER_SIZE covers the size int, kind byte, taID, prevLSN, undoNextLSN and operation type
	 * byte: 4 + 1 + 8 + 8 + 8 + 1 = 30 bytes.
	 */
	private final byte kind;
	private final long taID;
	private final long prevLSN;
	private final long undoNextLSN;
	private LogOperation operation;
	private final byte operationType;
	private final byte[] operationBytes;
	/**
	 * -1 until setLSN assigns the position, on append or when the record is read back.
	 */
	private long LSN = -1;
	private long nextLSN = -1;

	public LogRecord(byte kind, long taID, long prevLSN, long undoNextLSN, LogOperation operation) {
		this.kind = kind;
		this.taID = taID;
		this.prevLSN = prevLSN;
		this.undoNextLSN = undoNextLSN;
		this.operation = operation;
		// 0 without an operation; the byte is always written, so every record has the full header.
		this.operationType = (operation != null) ? operation.getType() : 0;
		this.operationBytes = null;
	}

	/**
	 * Used for records read back; the operation stays raw until getOperation.
	 */
	private LogRecord(byte kind, long taID, long prevLSN, long undoNextLSN, byte operationType, byte[] operationBytes) {
		this.kind = kind;
		this.taID = taID;
		this.prevLSN = prevLSN;
		this.undoNextLSN = undoNextLSN;
		this.operationType = operationType;
		this.operationBytes = operationBytes;
	}

	public byte getKind() {
		return kind;
	}

	public long getTaID() {
		return taID;
	}

	public long getPrevLSN() {
		return prevLSN;
	}

	public long getUndoNextLSN() {
		return undoNextLSN;
	}

	public boolean hasOperation() {
		return operation != null || operationBytes != null;
	}

	/**
	 * @return the operation, rebuilt by the helper if the record was read from disk; null if the
	 *         record has none
	 */
	public LogOperation getOperation(LogOperationHelper helper) throws LogException {
		// Rebuilt once and kept; later calls return the same object without the helper.
		if (operation == null && operationBytes != null) {
			if (helper == null)
				throw new LogException("No helper to read operation of type %s at LSN %s.", operationType, LSN);
			operation = helper.fromBytes(operationType, ByteBuffer.wrap(operationBytes));
		}
		return operation;
	}

	public long getLSN() {
		return LSN;
	}

	/**
	 * @return the LSN of the record that follows in the log
	 */
	public long getNextLSN() {
		return nextLSN;
	}

	public void setLSN(long LSN, long nextLSN) {
		this.LSN = LSN;
		this.nextLSN = nextLSN;
	}

	/**
	 * @return the number of bytes {@link #toBytes(ByteBuffer)} writes
	 */
	public int getSize() {
		// E.g. an operation of 12 bytes gives a record of 42 bytes.
		int data = (operation != null) ? operation.getSize() : (operationBytes != null) ? operationBytes.length : 0;
		return HEADER_SIZE + data;
	}

	/**
	 * Writes the record: its size, kind, transaction, prevLSN, undoNextLSN, operation type and
	 * data.
	 */
	public void toBytes(ByteBuffer bb) {
		// The size comes first, so a reader knows how many bytes to read; DefaultLog reads this
		// int.
		bb.putInt(getSize());
		bb.put(kind);
		bb.putLong(taID);
		bb.putLong(prevLSN);
		bb.putLong(undoNextLSN);
		bb.put(operationType);
		if (operation != null)
			operation.toBytes(bb);
		else if (operationBytes != null)
			bb.put(operationBytes);
	}

	/**
	 * Reads a record written by {@link #toBytes(ByteBuffer)}; its operation stays in bytes until
	 * {@link #getOperation(LogOperationHelper)}.
	 */
	public static LogRecord fromBytes(ByteBuffer bb) {
		int size = bb.getInt();
		byte kind = bb.get();
		long taID = bb.getLong();
		long prevLSN = bb.getLong();
		long undoNextLSN = bb.getLong();
		byte operationType = bb.get();
		byte[] data = null;
		// Exactly HEADER_SIZE means no data, so an operation whose getSize is 0 reads back as
		// none.
		if (size > HEADER_SIZE) {
			data = new byte[size - HEADER_SIZE];
			bb.get(data);
		}
		return new LogRecord(kind, taID, prevLSN, undoNextLSN, operationType, data);
	}

	@Override
	public String toString() {
		return String.format("LSN=%s kind=%s TX=%s prev=%s undoNext=%s op=%s", LSN, kind, taID, prevLSN, undoNextLSN,
				hasOperation() ? operationType : "-");
	}
}
