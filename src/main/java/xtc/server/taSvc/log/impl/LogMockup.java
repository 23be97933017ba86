/*
 * Implements the log over an in-memory list. Append, get, clear and getNextLSN synchronize on the
 * instance, while open, close and flush do nothing, so a record can be read right after it is
 * appended.
 */
package xtc.server.taSvc.log.impl;

import java.util.ArrayList;
import java.util.List;

import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogRecord;

/**
 * Log in memory, for tests: the LSN of a record is its number; nothing survives the process.
 */
public class LogMockup implements Log {

	private final List<LogRecord> records = new ArrayList<LogRecord>();

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public synchronized void clear() {
		records.clear();
	}

	@Override
	public synchronized long append(LogRecord record) {
		long lsn = records.size();
		// Records sit at consecutive indices, so the next LSN is one more: the third append gets
		// LSN 2, next 3.
		record.setLSN(lsn, lsn + 1);
		records.add(record);
		return lsn;
	}

	@Override
	public void flush(long LSN) {
	}

	@Override
	public synchronized LogRecord get(long LSN) throws LogException {
		if (LSN < 0 || LSN >= records.size())
			throw new LogException("LSN %s is not in the log (end %s).", LSN, records.size());
		// The check above keeps LSN below an int size, so the cast is exact.
		return records.get((int) LSN);
	}

	@Override
	public long getFirstLSN() {
		return 0;
	}

	@Override
	public synchronized long getNextLSN() {
		return records.size();
	}
}
