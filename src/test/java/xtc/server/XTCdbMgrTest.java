package xtc.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.Naming;

import org.junit.Rule;
import org.junit.Test;

import xtc.driver.XTCconnection;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.api.XTCapiRmi;

/**
 * The server as XTCdbMgr starts it: install, start with the client interfaces, and what a client
 * sees through the driver (RMI).
 */
public class XTCdbMgrTest {

	@Rule
	public ServerFixture server = new ServerFixture();

	@Test
	public void servesClientsAfterInstall() throws Exception {
		int rmiPort = server.rmiPort;
		assertTrue(XTCdriver.ping("localhost", rmiPort));
		XTCconnection conn = server.connect();

		// a transaction begun by the client lasts until its commit
		assertFalse(conn.inTransaction());
		conn.beginWork("t1");
		assertTrue(conn.inTransaction());
		try {
			// A second beginWork while one transaction is running is rejected.
			conn.beginWork("t2");
			fail();
		} catch (XTCexception e) {
			// already running
		}
		conn.commitWork();
		assertFalse(conn.inTransaction());

		try {
			conn.executeProcedure("nosuchprocedure");
			fail();
		} catch (XTCexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown procedure 'nosuchprocedure'"));
		}

		// a connection ID with the wrong key is refused
		XTCconnectionID forged = new XTCconnectionID(1, 0);
		// The ID goes to the server straight through the RMI registry, past the driver's own
		// connection handling.
		XTCapiRmi api = (XTCapiRmi) Naming.lookup("rmi://localhost:" + rmiPort + "/" + XTCapiRmi.class.getName());
		try {
			api.getCurrentDirectory(forged);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unknown connection"));
		}
		conn.close();

		server.shutdown();
		assertFalse(XTCdriver.ping("localhost", rmiPort));
		try {
			// Nothing listens on a freshly found free port, so stop must fail with this message.
			XTCdriver.stop("localhost", ServerFixture.freePort());
			fail();
		} catch (XTCexception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not stop the server"));
		}
		// install starts no client interfaces
		XTCdbMgr installer = new XTCdbMgr();
		// Install runs with the fixture's settings still in place. The finally shuts it down
		// before the fixture's after() runs.
		installer.start(XTCdbMgr.STARTMODE_INSTALL);
		try {
			assertFalse(XTCdriver.ping("localhost", rmiPort));
		} finally {
			installer.shutdown();
		}
	}
}
