/*
 * Two SERIALIZABLE transactions of one TaMgrImpl compete for tree locks on a subtree of one
 * document. The fourth argument of each lock call chooses a conditional request, which fails at
 * once on conflict, or a waiting one, which fails after the transaction's lock timeout. The test
 * shows that t1's exclusive lock on b keeps t2 out of b's descendant c but not out of a sibling
 * subtree, and that t2's intention lock on the root then blocks t1's exclusive request there.
 * Finally t2 waits for c on a scheduler thread and is expected to get it once t1 commits.
 */
package xtc.server.taSvc.locking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.driver.DocID;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.locking.LockException;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.Job;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * Two SERIALIZABLE transactions of a TaMgrImpl that want the same subtree.
 */
public class MetaLockServiceImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DefaultLog log;
	private TaMgrImpl taMgr;
	/**
	 * The wildcard type lets the test hold the service without naming its lock modes.
	 */
	private MetaLockService<?> locks;

	private final DocID doc = new DocID(7);
	// /a[1]/b[2] and its descendant /a[1]/b[2]/c[1]
	private final XTCdeweyID b = new XTCdeweyID(doc, new int[] { 1, 5 });
	private final XTCdeweyID c = new XTCdeweyID(doc, new int[] { 1, 5, 3 });
	/**
	 * A sibling of b under the same parent, outside b's subtree.
	 */
	private final XTCdeweyID sibling = new XTCdeweyID(doc, new int[] { 1, 3 });

	@Before
	public void setUp() throws Exception {
		log = new DefaultLog(new File(tmp.getRoot(), "log").getPath(), "xtc", 64 * 1024);
		log.open();
		// The buffer mockup lets the manager run on the log alone, without a container.
		taMgr = new TaMgrImpl(log, new BufferManagerMockup(log), new JobScheduler());
		locks = new MetaLockServiceImpl();
	}

	@After
	public void tearDown() throws Exception {
		taMgr.shutdown();
		log.close();
	}

	@Test
	public void exclusiveTreeLockKeepsOthersOutUntilCommit() throws Exception {
		final XTCtransaction t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		final XTCtransaction t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		// t1 gets a long timeout; t2's 100 ms keeps its failing waits short.
		t1.getLockCB().setTimeout(5000);
		t2.getLockCB().setTimeout(100);
		// nodes down to level 2 are locked one by one
		t1.setLockDepth(2);
		t2.setLockDepth(2);
		// lockClass(true) selects the exclusive class; false as the last argument makes the
		// request wait.
		locks.lockTreeExclusive(t1, b, IsolationLevel.SERIALIZABLE.lockClass(true), false);

		// a node below the locked subtree: refused at once when conditional, after the timeout
		// when waiting
		try {
			locks.lockTreeShared(t2, c, IsolationLevel.SERIALIZABLE.lockClass(false), true);
			fail("shared lock granted inside an exclusively locked subtree");
		} catch (LockException expected) {
		}
		long start = System.currentTimeMillis();
		try {
			locks.lockTreeShared(t2, c, IsolationLevel.SERIALIZABLE.lockClass(false), false);
			fail("shared lock granted inside an exclusively locked subtree");
		} catch (LockException expected) {
		}
		// The waiting request fails only after at least t2's 100 ms timeout.
		assertTrue(System.currentTimeMillis() - start >= 100);
		// the sibling subtree is free; t1 may read its own subtree
		locks.lockTreeShared(t2, sibling, IsolationLevel.SERIALIZABLE.lockClass(false), true);
		// t1's shared request inside its own exclusively locked subtree is granted.
		locks.lockTreeShared(t1, c, IsolationLevel.SERIALIZABLE.lockClass(false), true);
		// an exclusive lock on the root element conflicts with t2's intention lock on it
		try {
			locks.lockTreeExclusive(t1, b.getAncestorDeweyID(0), IsolationLevel.SERIALIZABLE.lockClass(true), true);
			fail("exclusive lock granted over another transaction's shared lock");
		} catch (LockException expected) {
		}

		// t2 waits for c; t1's commit lets it in
		t2.getLockCB().setTimeout(5000);
		final CountDownLatch waiting = new CountDownLatch(1);
		// Runs on a scheduler thread; the latch is counted down just before the call that is
		// expected to block.
		Job reader = new Job() {
			@Override
			public void doWork() throws Throwable {
				waiting.countDown();
				locks.lockTreeShared(t2, c, IsolationLevel.SERIALIZABLE.lockClass(false), false);
			}
		};
		JobScheduler scheduler = taMgr.getScheduler();
		assertTrue(scheduler.schedule(reader, false));
		assertTrue(waiting.await(5, TimeUnit.SECONDS));
		// Gives the request time to queue; c should still list only t1's lock, the waiting request
		// is not among them.
		Thread.sleep(100);
		assertEquals(1, locks.getLocks(c).size());
		t1.commit();
		long deadline = System.currentTimeMillis() + 5000;
		// Polls until t2's lock is the only one on c, failing after 5 seconds.
		while (locks.getLocks(c).size() != 1 || locks.getLocks(c).get(0).getTaID() != t2.getID()) {
			assertTrue("t2 did not get the lock after t1's commit", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		t2.commit();
		// Committing t2 releases its locks, and t1's commit released the exclusive lock on b.
		assertTrue(locks.getLocks(c).isEmpty());
		assertTrue(locks.getLocks(b).isEmpty());
	}
}
