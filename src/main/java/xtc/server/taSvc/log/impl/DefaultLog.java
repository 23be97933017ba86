package xtc.server.taSvc.log.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogRecord;

/**
 * Log in segment files &lt;directory&gt;/&lt;basename&gt;.&lt;n&gt; of at most segmentSize bytes
 * each. The LSN of a record is its position in the sequence of segments: n * segmentSize + offset.
 * A record never spans two segments: where it does not fit, a size of 0 ends the segment and the
 * record goes to the start of the next one. Appended records are kept in memory until they are
 * flushed (or read back).
 */
public class DefaultLog implements Log {

	private final File directory;
	private final String basename;
	private final long segmentSize;

	/**
	 * Opened on first use, one per segment number, and kept open until close.
	 */
	private final Map<Long, RandomAccessFile> segments = new HashMap<Long, RandomAccessFile>();

	/** records appended but not yet written, starting at LSN written */
	private ByteBuffer pending;

	/** end of the data written to the files */
	private long written;

	/** end of the log, including pending records */
	private long nextLSN;

	/** end of the data forced to disk */
	private long flushed;

	private boolean open;

	public DefaultLog(String directory, String basename, long segmentSize) {
		this.directory = new File(directory);
		this.basename = basename;
		this.segmentSize = segmentSize;
	}

	private File segmentFile(long segment) {
		return new File(directory, basename + "." + segment);
	}

	private RandomAccessFile segment(long segment) throws IOException {
		RandomAccessFile file = segments.get(segment);
		if (file == null) {
			file = new RandomAccessFile(segmentFile(segment), "rw");
			segments.put(segment, file);
		}
		return file;
	}

	/**
	 * Walks the records from the first to find the end of the log. A record that reaches past the
	 * data of its segment was not written completely and ends the log.
	 */
	@Override
	public synchronized void open() throws LogException {
		if (open)
			return;
		if (!directory.exists() && !directory.mkdirs())
			throw new LogException("Cannot create log directory %s.", directory);
		try {
			long lsn = 0;
			while (segmentFile(lsn / segmentSize).exists()) {
				long segment = lsn / segmentSize;
				long offset = lsn % segmentSize;
				RandomAccessFile file = segment(segment);
				// -1 when the file has no 4 bytes at this offset, so no record starts here.
				int size = (offset + 4 <= file.length()) ? readSize(file, offset) : -1;
				// A 0 size ends the segment. Without room for a size int, e.g. at offset 998 in
				// 1000-byte segments, the segment ends unmarked, and the walk goes on only if the
				// next file exists.
				if (size == 0 || (offset + 4 > segmentSize && segmentFile(segment + 1).exists())) {
					lsn = (segment + 1) * segmentSize;
				} else if (size >= LogRecord.HEADER_SIZE && offset + size <= file.length()) {
					lsn += size;
				} else {
					break;
				}
			}
			written = flushed = nextLSN = lsn;
			pending = ByteBuffer.allocate(4096);
			open = true;
		} catch (IOException e) {
			throw new LogException(e, "Cannot open log %s in %s.", basename, directory);
		}
	}

	private static int readSize(RandomAccessFile file, long offset) throws IOException {
		file.seek(offset);
		return file.readInt();
	}

	private void checkOpen() throws LogException {
		if (!open)
			throw new LogException("Log %s in %s is not open.", basename, directory);
	}

	@Override
	public synchronized void close() throws LogException {
		if (!open)
			return;
		// nextLSN - 1 writes and forces all pending records; on a log already flushed it is below
		// flushed, and nothing happens.
		flush(nextLSN - 1);
		try {
			for (RandomAccessFile file : segments.values())
				file.close();
		} catch (IOException e) {
			throw new LogException(e, "Cannot close log %s in %s.", basename, directory);
		} finally {
			segments.clear();
			open = false;
		}
	}

	/**
	 * Deletes all segment files; an open log stays open and starts again at LSN 0.
	 */
	@Override
	public synchronized void clear() throws LogException {
		boolean wasOpen = open;
		close();
		for (long segment = 0; segmentFile(segment).exists(); segment++) {
			if (!segmentFile(segment).delete())
				throw new LogException("Cannot delete log segment %s.", segmentFile(segment));
		}
		if (wasOpen)
			open();
	}

	@Override
	public synchronized long append(LogRecord record) throws LogException {
		checkOpen();
		int size = record.getSize();
		if (size > segmentSize)
			throw new LogException("Log record of %s bytes does not fit into a segment of %s bytes.", size, segmentSize);
		long offset = nextLSN % segmentSize;
		if (offset + size > segmentSize) {
			// end the segment: a size of 0 where there is room for it, else nothing
			if (offset + 4 <= segmentSize)
				reserve(4).putInt(0);
			// E.g. with 1000-byte segments, nextLSN 2990 and a 20-byte record, a 0 size goes at
			// 2990 and the record at 3000.
			nextLSN = (nextLSN / segmentSize + 1) * segmentSize;
			// The pending bytes all belong to the old segment, so they are written before the
			// record joins pending.
			writePending();
		} else if (offset == 0 && written < nextLSN) {
			writePending();
		}
		long lsn = nextLSN;
		record.toBytes(reserve(size));
		nextLSN += size;
		record.setLSN(lsn, nextLSN);
		return lsn;
	}

	private ByteBuffer reserve(int size) {
		if (pending.remaining() < size) {
			// At least double the capacity; flip and put keep the pending bytes and leave the
			// position after them.
			ByteBuffer larger = ByteBuffer.allocate(Math.max(pending.capacity() * 2, pending.position() + size));
			pending.flip();
			larger.put(pending);
			pending = larger;
		}
		return pending;
	}

	/**
	 * Writes the pending records to their segment (they all lie in one segment, as a new segment
	 * is started only after the pending ones were written).
	 */
	private void writePending() throws LogException {
		// With nothing pending, written still moves up, e.g. past a segment end that had no room
		// for a 0 size.
		if (pending.position() == 0) {
			written = nextLSN;
			return;
		}
		try {
			RandomAccessFile file = segment(written / segmentSize);
			file.seek(written % segmentSize);
			file.write(pending.array(), 0, pending.position());
			pending.clear();
			written = nextLSN;
		} catch (IOException e) {
			throw new LogException(e, "Cannot write log %s at LSN %s.", basename, written);
		}
	}

	@Override
	public synchronized void flush(long LSN) throws LogException {
		checkOpen();
		// Any LSN from flushed on writes and forces everything pending, not only the records up to
		// LSN.
		if (LSN < flushed)
			return;
		writePending();
		try {
			// With written 0, (written - 1) / segmentSize is 0, as Java division truncates toward
			// zero; a segment not opened yet is skipped.
			for (long segment = flushed / segmentSize; segment <= (written - 1) / segmentSize; segment++) {
				RandomAccessFile file = segments.get(segment);
				if (file != null)
					file.getChannel().force(false);
			}
		} catch (IOException e) {
			throw new LogException(e, "Cannot flush log %s up to LSN %s.", basename, LSN);
		}
		flushed = written;
	}

	@Override
	public synchronized LogRecord get(long LSN) throws LogException {
		checkOpen();
		if (LSN < 0 || LSN >= nextLSN)
			throw new LogException("LSN %s is not in the log (end %s).", LSN, nextLSN);
		if (LSN >= written)
			writePending();
		try {
			RandomAccessFile file = segment(LSN / segmentSize);
			long offset = LSN % segmentSize;
			int size = readSize(file, offset);
			// A size below the header, including the 0 end marker, means no record starts at LSN.
			if (size < LogRecord.HEADER_SIZE)
				throw new LogException("No log record at LSN %s.", LSN);
			byte[] bytes = new byte[size];
			file.seek(offset);
			file.readFully(bytes);
			LogRecord record = LogRecord.fromBytes(ByteBuffer.wrap(bytes));
			long next = LSN + size;
			if (next < nextLSN && next % segmentSize != 0) {
				long nextOffset = next % segmentSize;
				// E.g. with 1000-byte segments, a record ending at 2990 before a 0 size gets next
				// LSN 3000.
				if (nextOffset + 4 > segmentSize || (nextOffset + 4 <= file.length() && readSize(file, nextOffset) == 0))
					next = (LSN / segmentSize + 1) * segmentSize;
			}
			record.setLSN(LSN, next);
			return record;
		} catch (IOException e) {
			throw new LogException(e, "Cannot read log %s at LSN %s.", basename, LSN);
		}
	}

	@Override
	public long getFirstLSN() {
		return 0;
	}

	@Override
	public synchronized long getNextLSN() {
		return nextLSN;
	}
}
