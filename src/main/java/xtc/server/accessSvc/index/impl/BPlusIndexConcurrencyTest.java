/*
 * Four threads each open a read-committed transaction on one shared B+ tree and insert 1000
 * integer entries, reading each entry back right after inserting it. Keys are interleaved so that
 * no two threads share a key, and each thread stores its own number as the value. Any throwable
 * from a worker goes into a shared list. After all threads join, a serializable scan from the
 * first entry must find every key from 0 to 3999 in order, each with value key modulo 4, and then
 * nothing more.
 */
package xtc.server.accessSvc.index.impl;

import java.util.ArrayList;
import java.util.List;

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
 * Lets several transactions insert into and read from one B+ tree at the same time, each in
 * its own thread and on its own keys, and checks that no entry is lost.
 */
public class BPlusIndexConcurrencyTest {

	private static final int CONTAINER_NO = 0;
	private static final int THREADS = 4;
	private static final int ENTRIES = 1000;

	private XTCtaMgr taMgr;
	private BPlusIndex index;
	private PageID root;

	@Before
	public void setUp() throws ServerException {
		taMgr = new TaMgrMockup();
		final BufferManager bufferManager = taMgr.getBufferManager();
		bufferManager.createBuffer(500, 2048, CONTAINER_NO, BPlusIndexConcurrencyTest.class.getSimpleName()
				+ ".cnt", 20, 300);
		index = new BPlusIndex(bufferManager);
		final XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		root = index.createIndex(transaction, CONTAINER_NO, FieldType.INTEGER, FieldType.INTEGER, true, true, -1);
		// The index is created and committed in its own transaction before any worker starts.
		transaction.commit();
	}

	@Test
	public void testConcurrentInserts() throws Exception {
		final List<Throwable> failures = new ArrayList<Throwable>();
		final List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < THREADS; t++) {
			final int thread = t;
			threads.add(new Thread() {
				@Override
				public void run() {
					try {
						final XTCtransaction transaction = taMgr.begin(IsolationLevel.COMMITTED, null, false);
						for (int i = 0; i < ENTRIES; i++) {
							// With THREADS = 4, thread 2 writes 2, 6, 10, ..., 3998, so the four
							// threads together cover 0 to 3999 exactly once.
							final int key = i * THREADS + thread;
							index.insert(transaction, root, XTCcalc.getBytes(key), XTCcalc.getBytes(thread));
							// The read happens in the writer's own transaction while other threads
							// are changing the tree.
							if (index.read(transaction, root, XTCcalc.getBytes(key)) == null)
								throw new AssertionError("Entry " + key + " not found.");
						}
						transaction.commit();
					} catch (final Throwable e) {
						// Several workers may fail at once, and ArrayList is not synchronized.
						synchronized (failures) {
							failures.add(e);
						}
					}
				}
			});
		}
		for (final Thread thread : threads)
			thread.start();
		for (final Thread thread : threads)
			thread.join();
		// Throwables in worker threads do not fail the test by themselves, so they are collected
		// and reported here with all their messages.
		Assert.assertTrue(failures.toString(), failures.isEmpty());

		final XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		final IndexIterator iterator = index.open(transaction, root, SearchMode.FIRST, null, null, OpenMode.READ);
		for (int key = 0; key < THREADS * ENTRIES; key++) {
			Assert.assertEquals(key, XTCcalc.getInt(iterator.getKey()));
			// key % THREADS gives the writing thread, e.g. key 7 came from thread 3.
			Assert.assertEquals(key % THREADS, XTCcalc.getInt(iterator.getValue()));
			iterator.next();
		}
		// After 4000 steps the iterator must stand behind the last entry, where the key is null.
		Assert.assertNull(iterator.getKey());
		iterator.close();
		transaction.commit();
	}
}
