package xtc.server.taSvc.log.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.LogOperation;
import xtc.server.taSvc.log.LogOperationHelper;
import xtc.server.taSvc.log.LogRecord;

/**
 * Records written into small segments are read back in order after a restart.
 */
public class DefaultLogTest {

	/** 3 bytes of data: a record of 33 bytes */
	private static final class Bytes extends LogOperation {
		final byte[] data;

		Bytes(byte... data) {
			// Type 9; the helper below ignores the type byte.
			super((byte) 9);
			this.data = data;
		}

		public int getSize() {
			return data.length;
		}

		public void toBytes(ByteBuffer bb) {
			bb.put(data);
		}

		public void redo(XTCtransaction transaction, long LSN) {
		}

		public void undo(XTCtransaction transaction, long LSN, long undoNextLSN) {
		}
	}

	private static final LogOperationHelper helper = new LogOperationHelper() {
		public LogOperation fromBytes(byte type, ByteBuffer bb) {
			// The whole rest of the buffer is taken as the operation's data, so it comes back as
			// written by toBytes.
			byte[] data = new byte[bb.remaining()];
			bb.get(data);
			return new Bytes(data);
		}
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DefaultLog log;

	@Before
	public void setUp() throws Exception {
		log = open();
	}

	@After
	public void tearDown() throws Exception {
		log.close();
	}

	private DefaultLog open() throws Exception {
		// 100-byte segments, so a few records fill a segment and appends cross into the next one.
		DefaultLog log = new DefaultLog(new File(tmp.getRoot(), "log").getPath(), "xtc", 100);
		log.open();
		return log;
	}

	private static List<LogRecord> readAll(DefaultLog log) throws Exception {
		List<LogRecord> records = new ArrayList<LogRecord>();
		for (long lsn = log.getFirstLSN(); lsn < log.getNextLSN();) {
			LogRecord record = log.get(lsn);
			records.add(record);
			lsn = record.getNextLSN();
		}
		return records;
	}

	@Test
	public void recordsCrossSegmentsAndSurviveRestart() throws Exception {
		long[] lsns = new long[7];
		// 30 byte records: 0, 30, 60; 90 leaves room only for the end mark; 100, 130, 160
		for (int i = 0; i < 6; i++)
			lsns[i] = log.append(new LogRecord(LogRecord.COMMIT, i, -1, -1, null));
		// 33 byte record at 190 does not fit, the next segment starts at 200; after it (233) a
		// 30 byte record fits up to 263
		lsns[6] = log.append(new LogRecord(LogRecord.UPDATE, 6, lsns[5], -1, new Bytes((byte) 1, (byte) 2, (byte) 3)));
		assertEquals(0, lsns[0]);
		assertEquals(100, lsns[3]);
		assertEquals(200, lsns[6]);
		// Records 0 to 6 are forced to disk; the record appended next stays in memory only.
		log.flush(lsns[6]);
		// not flushed: lost at a crash
		log.append(new LogRecord(LogRecord.COMMIT, 7, -1, -1, null));

		// A second log on the same files while the first is still open, as the files look after a
		// crash.
		DefaultLog restarted = open();
		try {
			// 233 = 200 + 33, the end of the last flushed record; the unflushed record 7 is not
			// found.
			assertEquals(233, restarted.getNextLSN());
			List<LogRecord> records = readAll(restarted);
			assertEquals(7, records.size());
			for (int i = 0; i < 7; i++) {
				assertEquals(i, records.get(i).getTaID());
				assertEquals(lsns[i], records.get(i).getLSN());
			}
			// A COMMIT record carries no operation.
			assertNull(records.get(0).getOperation(helper));
			Bytes data = (Bytes) records.get(6).getOperation(helper);
			assertEquals(3, data.data[2]);
			assertEquals(lsns[5], records.get(6).getPrevLSN());
			// appending goes on at the end found
			assertEquals(233, restarted.append(new LogRecord(LogRecord.END, 8, -1, -1, null)));
		} finally {
			restarted.close();
		}
	}

	@Test
	public void recordEndingAtSegmentEnd() throws Exception {
		// 30 + 30 + 40 bytes fill the segment exactly, so the next record starts segment 1 at 100
		log.append(new LogRecord(LogRecord.COMMIT, 0, -1, -1, null));
		log.append(new LogRecord(LogRecord.COMMIT, 1, -1, -1, null));
		log.append(new LogRecord(LogRecord.UPDATE, 2, -1, -1, new Bytes(new byte[10])));
		assertEquals(100, log.append(new LogRecord(LogRecord.COMMIT, 3, -1, -1, null)));
		// Reopening must read past a segment that was filled exactly and so has no end mark.
		log.close();
		log = open();
		List<LogRecord> records = readAll(log);
		assertEquals(4, records.size());
		assertEquals(3, records.get(3).getTaID());
	}

	@Test
	public void segmentEndWithoutRoomForMark() throws Exception {
		// 33 byte records: 0, 33, 66; at 99 only one byte is left, so no end mark
		for (int i = 0; i < 4; i++)
			log.append(new LogRecord(LogRecord.UPDATE, i, -1, -1, new Bytes((byte) i, (byte) 0, (byte) 0)));
		log.close();
		log = open();
		List<LogRecord> records = readAll(log);
		assertEquals(4, records.size());
		// 99 + 33 = 132 exceeds 100, so the fourth record moves to the next segment and ends at
		// 133.
		assertEquals(100, records.get(3).getLSN());
		assertEquals(133, log.getNextLSN());

		// clear empties the log; LSNs start at 0 again.
		log.clear();
		assertEquals(0, log.getNextLSN());
		assertEquals(0, readAll(log).size());
	}
}
