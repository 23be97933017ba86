package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

import xtc.clp2.command.CommandUtil;
import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnection;
import xtc.server.ServerFixture;

/**
 * Two sessions of a started server, A holding its transaction open while B changes the document:
 * a read under isolation level COMMITTED keeps no lock once it is done, and the node locks follow
 * the lock depth.
 */
public class CommittedLockDepthJobsTest {

	/**
	 * One server serves all tests; each test uses its own document names so their locks and
	 * contents do not meet.
	 */
	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String DOC = "<Securities><Security><Name>Abc</Name></Security>"
			+ "<Security><Name>Xyz</Name></Security></Securities>";

	private void put(XTCconnection connection, String name) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), DOC.getBytes("UTF-8"));
		connection.put(new PutInfoObject(file.getAbsolutePath(), name, PutInfoObject.DOCUMENT_SOURCE.CLIENT));
	}

	/**
	 * Single thread: one background job runs at a time, in submit order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@After
	public void stop() {
		// Interrupts a job still waiting for a lock when a test fails.
		executor.shutdownNow();
	}

	/** Whether the job, run beside the test, waits for a lock (has not ended after two seconds). */
	private static boolean waits(Future<?> job) throws Exception {
		try {
			// A job not done after two seconds counts as waiting for a lock.
			job.get(2, TimeUnit.SECONDS);
			return false;
		} catch (TimeoutException e) {
			return true;
		}
	}

	private Future<String> run(final CommandUtil client, final String line) {
		return executor.submit(new Callable<String>() {
			public String call() throws Exception {
				return ServerFixture.run(client, line);
			}
		});
	}

	@Test
	public void committedReadLocksOnlyWhileReading() throws Exception {
		XTCconnection a = server.connect();
		XTCconnection b = server.connect();
		put(b, "/c.xml");
		CommandUtil clientA = ServerFixture.client(folder.getRoot(), server.rmiPort);
		// Each client sends its commands in the session of the given connection, so A and B are
		// separate transactions.
		clientA.setConnection(a);
		CommandUtil clientB = ServerFixture.client(folder.getRoot(), server.rmiPort);
		clientB.setConnection(b);
		ServerFixture.run(clientA, "isolationlevel committed");
		String shown = "<?xml version=\"1.0\"?>\n" + DOC;
		// a read waits for an uncommitted change
		ServerFixture.run(clientB, "begin");
		ServerFixture.run(clientB, "delete /c.xml");
		Future<String> read = run(clientA, "show /c.xml");
		// Checked before the rollback, which releases B's locks and lets A's read finish with the
		// unchanged document.
		assertTrue("A read B's uncommitted delete", waits(read));
		ServerFixture.run(clientB, "rollback");
		assertEquals(shown, read.get(10, TimeUnit.SECONDS));
		// a change does not wait for a read that is done
		ServerFixture.run(clientA, "begin");
		assertEquals(shown, ServerFixture.run(clientA, "show /c.xml"));
		Future<String> delete = run(clientB, "delete /c.xml");
		// Recorded before A commits, because the commit would release any lock and hide a wait.
		boolean waited = waits(delete);
		// A commits before the assertion so B's delete can end even if it waited.
		ServerFixture.run(clientA, "commit");
		assertFalse("B's delete waited for A's read", waited);
		assertEquals("/c.xml deleted.", delete.get(10, TimeUnit.SECONDS));
		a.close();
		b.close();
	}

	/** Whether B's change below the second Security waits while A holds a read of the first one's Name. */
	private boolean secondWaits(int lockDepth) throws Exception {
		XTCconnection a = server.connect();
		XTCconnection b = server.connect();
		String name = "/s" + lockDepth + ".xml";
		put(b, name);
		// Set before beginWork so the transaction uses this lock depth.
		a.setLockDepth(lockDepth);
		a.beginWork(null);
		// Reading down to the first Name's text puts A's read locks on that path.
		Node first = a.getDocument(name).getDocumentElement().getFirstChild();
		assertEquals("Abc", first.getFirstChild().getFirstChild().getNodeValue());
		return changeOfSecondWaits(a, b, name, lockDepth);
	}

	/** Whether B's change of the second Security's Name waits for A, which then commits. */
	private boolean changeOfSecondWaits(XTCconnection a, XTCconnection b, String name, int lockDepth) throws Exception {
		b.setLockDepth(lockDepth);
		b.beginWork(null);
		final Node second = b.getDocument(name).getDocumentElement().getLastChild().getFirstChild().getFirstChild();
		Future<Void> change = executor.submit(new Callable<Void>() {
			public Void call() throws Exception {
				// Runs in the background because it may block on A's locks.
				second.setNodeValue("Xyz Inc");
				return null;
			}
		});
		boolean waited = waits(change);
		// A commits only after the wait was measured; then the change can finish and B commits.
		a.commitWork();
		change.get(10, TimeUnit.SECONDS);
		b.commitWork();
		a.close();
		b.close();
		return waited;
	}

	@Test
	public void nodeLocksFollowTheLockDepth() throws Exception {
		// Depth 2 runs first; each call uses its own document and connections, which are closed at
		// the end.
		assertFalse("B waited at lock depth 2", secondWaits(2));
		assertTrue("B went on at lock depth 0", secondWaits(0));
	}

	/**
	 * Whether B's change below the second Security waits while A holds the query of the first one's
	 * Name (the document has an element index, so the plan does not scan the document).
	 */
	private boolean secondWaitsForQuery(int lockDepth) throws Exception {
		XTCconnection a = server.connect();
		XTCconnection b = server.connect();
		String name = "/q" + lockDepth + ".xml";
		put(b, name);
		CommandUtil clientA = ServerFixture.client(folder.getRoot(), server.rmiPort);
		clientA.setConnection(a);
		// The index is built before begin and before the lock depth is set, outside the
		// transaction being measured.
		ServerFixture.run(clientA, "on " + name + " CREATE ELEMENT INDEX");
		ServerFixture.run(clientA, "lockdepth " + lockDepth);
		ServerFixture.run(clientA, "begin");
		assertEquals("<Name>Abc</Name>",
				ServerFixture.run(clientA, "xquery doc(\"" + name + "\")/Securities/Security[1]/Name"));
		return changeOfSecondWaits(a, b, name, lockDepth);
	}

	@Test
	public void queryLocksFollowTheLockDepth() throws Exception {
		assertFalse("B waited for A's query at lock depth 2", secondWaitsForQuery(2));
		assertTrue("B went on beside A's query at lock depth 0", secondWaitsForQuery(0));
	}
}
