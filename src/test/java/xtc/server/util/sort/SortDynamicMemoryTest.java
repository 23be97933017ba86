/*
 * Tests SortDynamicMemory, which accepts items through addItem, is closed for input by
 * finalizeSort, hands out items in order through getNextItem until null and gives up its resources
 * in close. setUp points the global dirTempFiles setting at a folder under the test's temporary
 * root and tearDown puts the old value back, so spilled runs can be counted and checked for
 * removal. The last test drives SortTempFile directly to see that failed writes surface as
 * ServerException.
 */
package xtc.server.util.sort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;

/**
 * The sort of ExternalSortTest and of the content index builder: more items than its memory
 * takes go through runs on temp files.
 */
public class SortDynamicMemoryTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String tempDir;

	private File sortDir;

	@Before
	public void setUp() {
		// Config is global, so the old value is kept for tearDown; without that, later tests would
		// write into a folder that is deleted.
		tempDir = Config.getString("dirTempFiles");
		sortDir = new File(temp.getRoot(), "sort");
		Config.set("dirTempFiles", sortDir.getPath());
	}

	@After
	public void tearDown() {
		Config.set("dirTempFiles", tempDir);
	}

	private static SortDynamicMemory sort(Sort.SortDirection direction, boolean sortValue, long memory) {
		return sort(FieldType.INTEGER, direction, sortValue, memory);
	}

	private static SortDynamicMemory sort(FieldType keyType, Sort.SortDirection direction,
			boolean sortValue, long memory) {
		// Values are encoded as strings; sortValue decides whether equal keys are ordered by value
		// as well.
		return new SortDynamicMemory(1L, new SortTestByteEncoder(keyType, FieldType.STRING, true,
				sortValue), memory, direction, -1);
	}

	@Test
	public void sortsMoreThanItsMemoryTakes() throws ServerException {
		// A memory of 1000 against 5000 items forces the sorter to spill runs to files.
		SortDynamicMemory sorter = sort(Sort.SortDirection.ASC, false, 1000);
		Random random = new Random(7);
		int count = 5000;
		for (int i = 0; i < count; i++)
			sorter.addItem(new SortItem(XTCcalc.getBytes(random.nextInt(100000) - 50000), XTCcalc
					.getBytes("v" + i)));
		sorter.finalizeSort();
		// the items were written in runs to the temp directory
		assertEquals(true, sortDir.list().length > 10);
		int read = 0;
		int last = Integer.MIN_VALUE;
		for (SortItem item = sorter.getNextItem(); item != null; item = sorter.getNextItem()) {
			int key = XTCcalc.getInt(item.getKey());
			assertEquals(true, key >= last);
			last = key;
			read++;
		}
		assertEquals(count, read);
		sorter.close();
		// close must remove every run file it wrote.
		assertEquals(0, sortDir.list().length);
	}

	@Test
	public void equalKeysKeepTheirOrderUnlessValuesAreSorted() throws ServerException {
		// 1000000 keeps all eight items in memory, 40 forces spilling; both must give the same
		// order.
		for (long memory : new long[] { 1000000, 40 }) {
			SortDynamicMemory byKey = sort(Sort.SortDirection.DESC, false, memory);
			SortDynamicMemory byKeyAndValue = sort(Sort.SortDirection.ASC, true, memory);
			String[] values = { "c", "a", "d", "b" };
			for (int i = 0; i < 8; i++) {
				// i = 0..7 gives key i % 2 with values c0, a1, d2, b3, c4, a5, d6, b7.
				SortItem item = new SortItem(XTCcalc.getBytes(i % 2), XTCcalc.getBytes(values[i % 4] + i));
				byKey.addItem(item);
				byKeyAndValue.addItem(item);
			}
			byKey.finalizeSort();
			byKeyAndValue.finalizeSort();
			StringBuilder keyOrder = new StringBuilder(), keyValueOrder = new StringBuilder();
			for (SortItem item = byKey.getNextItem(); item != null; item = byKey.getNextItem())
				keyOrder.append(XTCcalc.getString(item.getValue())).append(' ');
			for (SortItem item = byKeyAndValue.getNextItem(); item != null; item = byKeyAndValue.getNextItem())
				keyValueOrder.append(XTCcalc.getString(item.getValue())).append(' ');
			// Descending keys put key 1 first; within a key the order of insertion stays.
			assertEquals("a1 b3 a5 b7 c0 d2 c4 d6 ", keyOrder.toString());
			// With values sorted too, key 0 yields c0 c4 d2 d6 and key 1 yields a1 a5 b3 b7,
			// compared as strings.
			assertEquals("c0 c4 d2 d6 a1 a5 b3 b7 ", keyValueOrder.toString());
			byKey.close();
			byKeyAndValue.close();
		}
	}

	@Test
	public void longKeysAndValuesSurviveTheTempFiles() throws ServerException {
		// A memory of 1 spills right away, so each item goes through a temp file.
		SortDynamicMemory sorter = sort(FieldType.BYTEARRAY, Sort.SortDirection.ASC, false, 1);
		// Lengths lie on both sides of 255, the largest unsigned byte value, and a zero-length
		// value follows.
		byte[] value255 = new byte[255], value256 = new byte[256], key300 = new byte[300];
		new Random(1).nextBytes(value255);
		new Random(2).nextBytes(value256);
		// Starting with 2 places the 300-byte key between the keys {1} and {3} when bytes are
		// compared in order.
		key300[0] = 2;
		sorter.addItem(new SortItem(key300, value255));
		sorter.addItem(new SortItem(new byte[] { 1 }, value256));
		sorter.addItem(new SortItem(new byte[] { 3 }, new byte[0]));
		sorter.finalizeSort();
		SortItem first = sorter.getNextItem(), second = sorter.getNextItem(), third = sorter.getNextItem();
		assertArrayEquals(value256, first.getValue());
		assertArrayEquals(key300, second.getKey());
		assertArrayEquals(value255, second.getValue());
		assertArrayEquals(new byte[0], third.getValue());
		assertNull(sorter.getNextItem());
		sorter.close();
	}

	@Test
	public void aFailedWriteOfATempFileIsReported() throws Exception {
		sortDir.mkdirs();
		// The directory is created first, since no sorter has made it in this test.
		SortTempFile file = new SortTempFile("sort_", 0);
		// a closed file stands for one that takes no more bytes, e.g. on a full disk
		file.fout.close();
		// A write as large as the configured output buffer has to reach the closed stream and fail
		// there.
		int buffer = Config.getInteger("xtc.server.util.sort.outputBuffer");
		assertThrows(ServerException.class, () -> file.write(new byte[buffer]));
		// bytes held in the buffer fail when close writes them
		file.write(new byte[1]);
		assertThrows(ServerException.class, () -> file.close());
		file.remove();
	}
}
