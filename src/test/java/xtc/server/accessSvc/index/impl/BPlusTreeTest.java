/*
 * Builds a BPlusIndex on a fresh buffer from a TaMgrMockup and drives it by key bytes, both
 * directly and through IndexIterator objects opened in a SearchMode and an OpenMode. An iterator
 * stands on one entry at a time. getKey returns null past the end, and next and previous report
 * whether they moved. PageContextFactory.type is static and picks the page format, so
 * resetPageFormat puts it back to 0 after each test.
 */
package xtc.server.accessSvc.index.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.page.PageContextFactory;
import xtc.server.accessSvc.index.impl.visitor.SizeCounterVisitor;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.ServerException;
import xtc.server.util.XTCcalc;

public class BPlusTreeTest {

	private XTCtransaction transaction;
	private BPlusIndex index;

	@After
	public void resetPageFormat() {
		PageContextFactory.type = 0;
	}

	/**
	 * Replaces the index and transaction fields with those of a new manager, buffer, index and
	 * SERIALIZABLE transaction, and returns the root of an empty tree.
	 */
	private PageID create(final int bufferPages, final int pageSize, final FieldType keyType,
			final FieldType valueType, final boolean unique, final boolean compression) throws ServerException {
		final XTCtaMgr taMgr = new TaMgrMockup();
		final BufferManager bufferManager = taMgr.getBufferManager();
		bufferManager.createBuffer(bufferPages, pageSize, 0, "tree.cnt", 20, 300);
		index = new BPlusIndex(bufferManager);
		transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		return index.createIndex(transaction, 0, keyType, valueType, unique, compression, -1);
	}

	private static byte[] id(final String divisions) throws ServerException {
		return new XTCdeweyID(null, divisions).toBytes();
	}

	/**
	 * Returns the key the iterator stands on right after opening, decoded as divisions, or null
	 * when the mode finds no entry; a null key opens with no search key.
	 */
	private String find(final PageID root, final SearchMode mode, final String key) throws ServerException {
		final IndexIterator iterator = index.open(transaction, root, mode, (key != null) ? id(key) : null, null,
				OpenMode.READ);
		try {
			final byte[] found = iterator.getKey();
			return (found != null) ? new XTCdeweyID(null, found).toString() : null;
		} finally {
			iterator.close();
		}
	}

	/** Every search mode on the keys of a document (DeweyIDs, prefix: a subtree). */
	@Test
	public void searchModesOnDeweyIDs() throws ServerException {
		final PageID root = create(50, 1024, FieldType.DEWEYID, FieldType.BYTEARRAY, true, true);
		// Keys sort in document order, with a parent before its descendants, which is the order
		// they are listed in.
		for (final String key : new String[] { "1", "1.3", "1.3.1.3", "1.3.3", "1.3.3.3", "1.5", "1.5.3", "1.7" })
			index.insert(transaction, root, id(key), XTCcalc.getBytes(key));
		assertEquals("1", find(root, SearchMode.FIRST, null));
		assertEquals("1.7", find(root, SearchMode.LAST, null));
		assertEquals("1.3.3", find(root, SearchMode.LESS, "1.3.3.3"));
		assertNull(find(root, SearchMode.LESS, "1"));
		assertEquals("1.3.3.3", find(root, SearchMode.GREATER, "1.3.3"));
		// 1.4.3 is not stored, so the next key, 1.5, is found.
		assertEquals("1.5", find(root, SearchMode.GREATER_OR_EQUAL, "1.4.3"));
		assertNull(find(root, SearchMode.GREATER, "1.7"));
		assertEquals("1.3.1.3", find(root, SearchMode.LEAST_HAVING_PREFIX, "1.3.1"));
		assertNull(find(root, SearchMode.LEAST_HAVING_PREFIX, "1.5.1"));
		assertEquals("1.3.3.3", find(root, SearchMode.LEAST_HAVING_PREFIX_LEFT, "1.5"));
		assertEquals("1.3.3.3", find(root, SearchMode.GREATEST_HAVING_PREFIX, "1.3"));
		assertNull(find(root, SearchMode.GREATEST_HAVING_PREFIX, "1.4"));
		// The RIGHT variant gives the first key after the prefix's whole subtree: 1.3.3 after
		// 1.3.1, 1.5 after 1.3, and none after 1, whose subtree holds every key.
		assertEquals("1.3.3", find(root, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, "1.3.1"));
		assertEquals("1.5", find(root, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, "1.3"));
		assertNull(find(root, SearchMode.GREATEST_HAVING_PREFIX_RIGHT, "1"));
	}

	/**
	 * Each page format, with and without key compression: many entries in a small buffer (so
	 * that pages are written and read again), inserted, changed and deleted at random, then read
	 * forward and backward.
	 */
	@Test
	public void pageFormatsKeepEntriesThroughEviction() throws ServerException {
		for (int format = 0; format <= 2; format++) {
			for (final boolean compression : new boolean[] { false, true }) {
				PageContextFactory.type = format;
				// Twelve 1024-byte buffer pages cannot hold thousands of entries, so pages leave
				// the buffer and are read back.
				final PageID root = create(12, 1024, FieldType.STRING, FieldType.BYTEARRAY, true, compression);
				final TreeMap<String, byte[]> expected = new TreeMap<String, byte[]>();
				// The seed, 0 to 5, is fixed for each format and compression pair, so each run
				// repeats exactly and differs from the others.
				final Random random = new Random(format * 2 + (compression ? 1 : 0));
				for (int i = 0; i < 3000; i++) {
					// Zero-padded digits make the byte order and the TreeMap's String order agree,
					// e.g. key/000042/3 sorts before key/000420/0.
					final String key = String.format("key/%06d/%s", random.nextInt(100000), i % 7);
					final byte[] value = new byte[random.nextInt(40)];
					random.nextBytes(value);
					// A repeated key is skipped because the unique tree would reject it, and that
					// round's delete is skipped with it.
					if (expected.containsKey(key))
						continue;
					expected.put(key, value);
					index.insert(transaction, root, XTCcalc.getBytes(key), value);
					if (i % 5 == 0) {
						final String old = expected.firstKey();
						index.delete(transaction, root, XTCcalc.getBytes(old), null);
						expected.remove(old);
					}
				}
				final String changed = expected.lastKey();
				index.update(transaction, root, XTCcalc.getBytes(changed), expected.get(changed), new byte[] { 1, 2 });
				expected.put(changed, new byte[] { 1, 2 });

				final IndexIterator iterator = index.open(transaction, root, SearchMode.FIRST, null, null,
						OpenMode.READ);
				for (final Map.Entry<String, byte[]> entry : expected.entrySet()) {
					assertEquals(entry.getKey(), XTCcalc.getString(iterator.getKey()));
					assertArrayEquals(entry.getValue(), iterator.getValue());
					iterator.next();
				}
				// Past the last entry the key is null, yet previous from there steps back over
				// every key in descending order and then returns false.
				assertNull(iterator.getKey());
				for (final String key : expected.descendingKeySet()) {
					assertTrue(iterator.previous());
					assertEquals(key, XTCcalc.getString(iterator.getKey()));
				}
				assertFalse(iterator.previous());
				iterator.close();
			}
		}
	}

	/** Where the iterator stands after changes and at a range's high key, and values too large for a page. */
	@Test
	public void iteratorChangesAndLargeValues() throws ServerException {
		final PageID root = create(50, 1024, FieldType.INTEGER, FieldType.BYTEARRAY, true, false);
		for (int key = 10; key <= 50; key += 10)
			index.insert(transaction, root, XTCcalc.getBytes(key), XTCcalc.getBytes(key));
		// The high key 30 is included: the iterator moves from 20 to 30 once, then next returns
		// false.
		final IndexIterator range = index.open(transaction, root, SearchMode.GREATER_OR_EQUAL, XTCcalc.getBytes(20),
				XTCcalc.getBytes(30), OpenMode.READ);
		assertEquals(20, XTCcalc.getInt(range.getKey()));
		assertTrue(range.next());
		assertFalse(range.next());
		range.close();
		final IndexIterator iterator = index.open(transaction, root, SearchMode.GREATER_OR_EQUAL, XTCcalc.getBytes(25),
				null, OpenMode.UPDATE);
		assertEquals(30, XTCcalc.getInt(iterator.getKey()));
		// The iterator starts at 30 because 25 is not stored; insert leaves it on 35 and delete
		// moves it on to 40.
		iterator.insert(XTCcalc.getBytes(35), XTCcalc.getBytes(35));
		assertEquals(35, XTCcalc.getInt(iterator.getKey()));
		iterator.delete();
		assertEquals(40, XTCcalc.getInt(iterator.getKey()));
		// 5000 bytes exceed a 1024-byte page, yet update, getValue and the later read all hand
		// back the whole value.
		final byte[] large = new byte[5000];
		new Random(1).nextBytes(large);
		iterator.update(large);
		assertArrayEquals(large, iterator.getValue());
		assertTrue(iterator.next());
		assertFalse(iterator.next());
		assertNull(iterator.getKey());
		iterator.close();
		assertArrayEquals(large, index.read(transaction, root, XTCcalc.getBytes(40)));
		index.update(transaction, root, XTCcalc.getBytes(40), large, XTCcalc.getBytes(40));
		assertArrayEquals(XTCcalc.getBytes(40), index.read(transaction, root, XTCcalc.getBytes(40)));
		try {
			index.insert(transaction, root, XTCcalc.getBytes(40), XTCcalc.getBytes(1));
			assertTrue("key inserted twice into a unique index", false);
		} catch (final IndexAccessException expected) {
			// the key exists
		}
		final IndexIterator reading = index.open(transaction, root, SearchMode.FIRST, null, null, OpenMode.READ);
		try {
			reading.insert(XTCcalc.getBytes(1), XTCcalc.getBytes(1));
			assertTrue("inserted through an iterator opened for reading", false);
		} catch (final IndexAccessException expected) {
			// read only
		}
		reading.close();
	}

	/** Entries with equal keys are kept in value order and removed one by one. */
	@Test
	public void duplicateKeys() throws ServerException {
		// In this non-unique tree, keys k0, k1 and k2 each get a hundred integer values, inserted
		// from 300 down.
		final PageID root = create(50, 1024, FieldType.STRING, FieldType.INTEGER, false, true);
		for (int value = 300; value > 0; value--)
			index.insert(transaction, root, XTCcalc.getBytes("k" + (value % 3)), XTCcalc.getBytes(value));
		// k1 holds 1, 4, ..., 298, and deleting the pair k1 and 100 removes only that entry.
		index.delete(transaction, root, XTCcalc.getBytes("k1"), XTCcalc.getBytes(100));
		final IndexIterator iterator = index.open(transaction, root, SearchMode.GREATER_OR_EQUAL, XTCcalc
				.getBytes("k1"), null, OpenMode.READ);
		final List<Integer> values = new ArrayList<Integer>();
		while (iterator.getKey() != null && XTCcalc.getString(iterator.getKey()).equals("k1")) {
			values.add(XTCcalc.getInt(iterator.getValue()));
			iterator.next();
		}
		iterator.close();
		assertEquals(99, values.size());
		// Values come back ascending whatever the insert order. Position 32 holds 1 + 3 * 32 = 97,
		// and since 100 is gone, position 33 holds 103.
		assertEquals(Arrays.asList(1, 4, 7), values.subList(0, 3));
		assertEquals(97, (int) values.get(32));
		assertEquals(103, (int) values.get(33));
	}

	/** Loading keys in order (LOAD, BULK) fills the pages, inserting one by one half fills them. */
	@Test
	public void loadKeepsPagesFull() throws ServerException {
		final long[] leaves = new long[2];
		for (int run = 0; run < 2; run++) {
			final PageID root = create(50, 1024, FieldType.INTEGER, FieldType.BYTEARRAY, true, false);
			// Run 0 uses LOAD and run 1 UPDATE. Both insert 2000 ascending keys with 20-byte
			// values, stepping past each new entry.
			final IndexIterator iterator = index.open(transaction, root, SearchMode.FIRST, null, null,
					(run == 0) ? OpenMode.LOAD : OpenMode.UPDATE);
			for (int key = 0; key < 2000; key++) {
				iterator.insert(XTCcalc.getBytes(key), new byte[20]);
				iterator.next();
			}
			iterator.close();
			final SizeCounterVisitor visitor = new SizeCounterVisitor();
			index.traverse(transaction, root, visitor);
			assertEquals(2000, visitor.getIndexTuples());
			leaves[run] = visitor.getIndexLeaveCount();
		}
		// LOAD must use fewer than two thirds of the leaves that single inserts use: with 90 from
		// UPDATE, LOAD may use at most 59.
		assertTrue(Arrays.toString(leaves), leaves[0] * 3 < leaves[1] * 2);
	}
}
