/*
 * Builds a B+ tree with string keys and integer values in a serializable transaction that stays
 * open for the whole test. testDuplicates stores 30 values under each of 100 keys, deletes one
 * entry per key by key and value, then scans from the middle key to the end. Each key must keep
 * its other 29 values in ascending order. testSameEntryTwice expects an IndexAccessException when
 * the same key and value are inserted twice.
 */
package xtc.server.accessSvc.index.impl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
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
 * Checks a B+ tree with duplicate keys: the entries of a key are ordered by value, single
 * entries (key and value) are deleted, and an entry cannot be inserted twice.
 */
public class BPlusIndexDuplicateTest {

	private static final int CONTAINER_NO = 0;
	private static final int KEYS = 100;
	private static final int DUPLICATES = 30;

	private BPlusIndex index;
	private XTCtransaction transaction;
	private PageID root;

	@Before
	public void setUp() throws ServerException {
		final XTCtaMgr taMgr = new TaMgrMockup();
		final BufferManager bufferManager = taMgr.getBufferManager();
		bufferManager.createBuffer(500, 2048, CONTAINER_NO, BPlusIndexDuplicateTest.class.getSimpleName() + ".cnt",
				20, 300);
		index = new BPlusIndex(bufferManager);
		transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		// The transaction is never committed, and each test runs inside it.
		root = index.createIndex(transaction, CONTAINER_NO, FieldType.STRING, FieldType.INTEGER, false, true, -1);
	}

	private static byte[] key(final int key) {
		// Zero padding makes string order match numeric order, e.g. 7 becomes "key00007", which
		// sorts before "key00010".
		return XTCcalc.getBytes(String.format("key%05d", key));
	}

	@Test
	public void testDuplicates() throws ServerException {
		// values inserted in descending order come back ascending
		for (int value = DUPLICATES - 1; value >= 0; value--)
			for (int key = 0; key < KEYS; key++)
				index.insert(transaction, root, key(key), XTCcalc.getBytes(value));
		// The deleted value is key % DUPLICATES, e.g. key 57 loses value 27.
		for (int key = 0; key < KEYS; key++)
			index.delete(transaction, root, key(key), XTCcalc.getBytes(key % DUPLICATES));

		// Without a high key, the scan runs from key(50) through key(99).
		final IndexIterator iterator = index.open(transaction, root, SearchMode.GREATER_OR_EQUAL, key(KEYS / 2), null,
				OpenMode.READ);
		for (int key = KEYS / 2; key < KEYS; key++) {
			final List<Integer> values = new ArrayList<Integer>();
			// The inner loop stops at the first entry of a different key, or at the end of the
			// tree where the key is null.
			while (iterator.getKey() != null && FieldType.STRING.compare(iterator.getKey(), key(key)) == 0) {
				values.add(XTCcalc.getInt(iterator.getValue()));
				iterator.next();
			}
			Assert.assertEquals(DUPLICATES - 1, values.size());
			// Skips the deleted value: for key 57 the expected values are 0 to 26, then 28 and 29.
			for (int i = 0, value = 0; i < values.size(); i++, value++) {
				if (value == key % DUPLICATES)
					value++;
				Assert.assertEquals(value, (int) values.get(i));
			}
		}
		// Nothing may follow the entries of key 99.
		Assert.assertNull(iterator.getKey());
		iterator.close();
	}

	@Test(expected = IndexAccessException.class)
	public void testSameEntryTwice() throws ServerException {
		index.insert(transaction, root, key(1), XTCcalc.getBytes(1));
		// Key 1 with value 1 is already in the tree, so this insert must throw.
		index.insert(transaction, root, key(1), XTCcalc.getBytes(1));
	}
}
