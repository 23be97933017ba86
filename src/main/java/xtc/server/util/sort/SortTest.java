package xtc.server.util.sort;

import java.util.Random;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.ServerException;

/**
 * Common tests of the sorts: a subclass creates the sorter in setup() (for BYTEARRAY keys and
 * values, ascending).
 */
public abstract class SortTest {

	/**
	 * Set by the subclass in setup. tearDown closes it after each test.
	 */
	protected Sort sorter;

	/**
	 * Carries no JUnit annotation, so a subclass must make it run before each test.
	 */
	public abstract void setup() throws ServerException;

	@After
	public void tearDown() {
		if (sorter != null)
			sorter.close();
	}

	/**
	 * Sorts more items than fit into the sort's memory and checks that all come back in order.
	 */
	@Test
	public void testSort() throws ServerException {
		// A fixed seed makes every run add the same keys.
		Random random = new Random(42);
		int count = 100000;
		for (int i = 0; i < count; i++) {
			byte[] key = new byte[16];
			random.nextBytes(key);
			// The value holds the low 8 bits of i and plays no part in the checks.
			sorter.addItem(new SortItem(key, new byte[] { (byte) i }));
		}
		sorter.finalizeSort();
		SortItem last = null;
		int read = 0;
		for (SortItem item = sorter.getNextItem(); item != null; item = sorter.getNextItem()) {
			if (last != null)
				Assert.assertTrue(FieldType.BYTEARRAY.compare(last.getKey(), item.getKey()) <= 0);
			last = item;
			read++;
		}
		Assert.assertEquals(count, read);
	}

	@Test
	public void testEmpty() throws ServerException {
		sorter.finalizeSort();
		Assert.assertNull(sorter.getNextItem());
	}
}
