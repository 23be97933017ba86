/*
 * Tests a unique-key B+ tree index, with a fresh buffer, index and serializable transaction built
 * before each test. A TreeMap mirrors the expected contents. After random inserts, updates and
 * deletes, the index's point reads and its FIRST-mode iteration are compared against the map's
 * sorted key order. Other tests probe the search modes on a fixed key grid and store a 10000-byte
 * value next to a short one.
 */
package xtc.server.accessSvc.index.impl;

import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;

/**
 * Inserts, reads, updates and deletes entries of a B+ tree with unique keys, in random order and
 * with enough entries for several levels, and checks the order of the entries.
 */
public class BPlusIndexStandardTest {

	private static final int CONTAINER_NO = 0;
	private static final int ENTRIES = 5000;

	private BPlusIndex index;
	private XTCtransaction transaction;
	private PageID root;

	@Before
	public void setUp() throws ServerException {
		final XTCtaMgr taMgr = new TaMgrMockup();
		final BufferManager bufferManager = taMgr.getBufferManager();
		bufferManager.createBuffer(500, 2048, CONTAINER_NO, BPlusIndexStandardTest.class.getSimpleName() + ".cnt",
				20, 300);
		index = new BPlusIndex(bufferManager);
		transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		root = index.createIndex(transaction, CONTAINER_NO, FieldType.INTEGER, FieldType.STRING, true, true, -1);
	}

	private static byte[] value(final int key, final String suffix) {
		return XTCcalc.getBytes("value " + key + suffix);
	}

	@Test
	public void testInsertReadUpdateDelete() throws ServerException {
		final TreeMap<Integer, byte[]> expected = new TreeMap<Integer, byte[]>();
		// The fixed seed makes the key sequence, and so any failure, repeat from run to run.
		final Random random = new Random(4711);
		while (expected.size() < ENTRIES) {
			final int key = random.nextInt(1000000);
			// Keys already drawn are skipped because the index is unique, so the loop ends with
			// exactly ENTRIES distinct keys.
			if (!expected.containsKey(key)) {
				expected.put(key, value(key, ""));
				index.insert(transaction, root, XTCcalc.getBytes(key), value(key, ""));
			}
		}
		for (final int key : expected.keySet())
			Assert.assertArrayEquals(expected.get(key), index.read(transaction, root, XTCcalc.getBytes(key)));
		// nextInt(1000000) yields only 0 to 999999, so key -1 is never inserted and the read must
		// find nothing.
		Assert.assertNull(index.read(transaction, root, XTCcalc.getBytes(-1)));

		// every second entry gets a new (longer) value, every third is deleted
		int i = 0;
		// Iterates over a copy because the loop removes keys from the map, which would break an
		// iterator over the live keySet. A key at a position divisible by 6, such as 0 or 6, is
		// updated first and then deleted.
		for (final int key : expected.keySet().toArray(new Integer[0])) {
			if (i % 2 == 0) {
				// The current value is passed as the old value, so this runs before the map is
				// overwritten.
				index.update(transaction, root, XTCcalc.getBytes(key), expected.get(key), value(key, " updated"));
				expected.put(key, value(key, " updated"));
			}
			if (i % 3 == 0) {
				index.delete(transaction, root, XTCcalc.getBytes(key), null);
				expected.remove(key);
			}
			i++;
		}

		// FIRST ignores the search key, so null starts the scan at the smallest key.
		final IndexIterator iterator = index.open(transaction, root, SearchMode.FIRST, null, null, OpenMode.READ);
		for (final int key : expected.keySet()) {
			Assert.assertEquals(key, XTCcalc.getInt(iterator.getKey()));
			Assert.assertTrue(Arrays.equals(expected.get(key), iterator.getValue()));
			iterator.next();
		}
		Assert.assertNull(iterator.getKey());
		iterator.close();
	}

	@Test
	public void testSearchModes() throws ServerException {
		// Inserts the 100 keys 10, 20, ..., 1000, leaving gaps so that inexact searches can be
		// checked.
		for (int key = 10; key <= 1000; key += 10)
			index.insert(transaction, root, XTCcalc.getBytes(key), value(key, ""));
		Assert.assertEquals(10, key(SearchMode.FIRST, 0));
		Assert.assertEquals(1000, key(SearchMode.LAST, 0));
		Assert.assertEquals(500, key(SearchMode.GREATER_OR_EQUAL, 500));
		// 501 is absent, so the search moves on to the next larger key, 510.
		Assert.assertEquals(510, key(SearchMode.GREATER_OR_EQUAL, 501));
		Assert.assertEquals(510, key(SearchMode.GREATER, 500));
		Assert.assertEquals(490, key(SearchMode.LESS, 500));
		// -1 is the helper's marker for no match, and it cannot clash with an inserted key.
		Assert.assertEquals(-1, key(SearchMode.GREATER, 1000));
		Assert.assertEquals(-1, key(SearchMode.LESS, 10));
	}

	/**
	 * Opens an iterator positioned by the mode and key and returns the first key it lands on. The
	 * finally block closes the iterator on both return paths.
	 */
	private int key(final SearchMode mode, final int key) throws ServerException {
		final IndexIterator iterator = index.open(transaction, root, mode, XTCcalc.getBytes(key), null, OpenMode.READ);
		try {
			final byte[] found = iterator.getKey();
			return (found != null) ? XTCcalc.getInt(found) : -1;
		} finally {
			iterator.close();
		}
	}

	@Test
	public void testLargeValues() throws ServerException {
		final byte[] large = new byte[10000];
		new Random(1).nextBytes(large);
		index.insert(transaction, root, XTCcalc.getBytes(1), large);
		// The short entry after the large one shows that deleting key 1 leaves key 2 readable.
		index.insert(transaction, root, XTCcalc.getBytes(2), value(2, ""));
		Assert.assertArrayEquals(large, index.read(transaction, root, XTCcalc.getBytes(1)));
		index.delete(transaction, root, XTCcalc.getBytes(1), null);
		Assert.assertNull(index.read(transaction, root, XTCcalc.getBytes(1)));
		Assert.assertArrayEquals(value(2, ""), index.read(transaction, root, XTCcalc.getBytes(2)));
	}
}
