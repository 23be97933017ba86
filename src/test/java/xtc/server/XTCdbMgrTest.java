package xtc.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.Naming;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.driver.XTCconnection;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.api.XTCapiRmi;
import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.store.StoreProperties;
import xtc.server.util.Config;

/**
 * The server as XTCdbMgr starts it: install, start with the client interfaces, and what a client
 * sees through the driver (RMI) and the HTTP interface.
 */
public class XTCdbMgrTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static String get(URL url) throws IOException {
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		InputStream in = (http.getResponseCode() == 200) ? http.getInputStream() : http.getErrorStream();
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = http.getResponseCode() + " " + (scanner.hasNext() ? scanner.next() : "");
		in.close();
		return body;
	}

	/** The settings this test changes; they are set back afterwards for the other tests. */
	private static final String[] KEYS = { "dirTempFiles", "dirLogFiles", "xtc.server.taSvc.taMgr.logDirectory",
			StoreProperties.STORE_ROOT, ConnectionManager01.RMI_PORT, ConnectionManager01.HTTP_PORT };

	@Test
	public void servesClientsAfterInstall() throws Exception {
		String[] saved = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			saved[i] = Config.check(KEYS[i]);
		}
		String dir = folder.getRoot().getAbsolutePath();
		int rmiPort = freePort();
		int httpPort = freePort();
		String[] values = { dir, dir + File.separator + "log", dir + File.separator + "log", dir,
				String.valueOf(rmiPort), String.valueOf(httpPort) };
		for (int i = 0; i < KEYS.length; i++) {
			Config.set(KEYS[i], values[i]);
		}
		try {
			run(rmiPort, httpPort);
		} finally {
			for (int i = 0; i < KEYS.length; i++) {
				Config.set(KEYS[i], saved[i]);
			}
		}
	}

	private void run(int rmiPort, int httpPort) throws Exception {
		XTCdbMgr installer = new XTCdbMgr();
		installer.start(XTCdbMgr.STARTMODE_INSTALL);
		installer.shutdown();
		// install starts no client interfaces
		assertFalse(XTCdriver.ping("localhost", rmiPort));

		XTCdbMgr server = new XTCdbMgr();
		server.start(XTCdbMgr.STARTMODE_START);
		try {
			assertTrue(XTCdriver.ping("localhost", rmiPort));
			XTCconnection conn = XTCdriver.getConnection("localhost", rmiPort, "xtc", "xtc");

			// a transaction begun by the client lasts until its commit
			assertFalse(conn.inTransaction());
			conn.beginWork("t1");
			assertTrue(conn.inTransaction());
			try {
				conn.beginWork("t2");
				fail();
			} catch (XTCexception e) {
				// already running
			}
			conn.commitWork();
			assertFalse(conn.inTransaction());

			conn.setIsolationLevel(2);
			assertEquals(2, conn.getIsolationLevel());

			// procedures through RMI and HTTP, and their errors
			assertTrue(conn.executeProcedure("list").getStringResult().contains("ClearBuffers"));
			try {
				conn.executeProcedure("nosuchprocedure");
				fail();
			} catch (XTCexception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Unknown procedure 'nosuchprocedure'"));
			}
			String list = get(new URL("http://localhost:" + httpPort + "/rpc/execute/list"));
			assertTrue(list, list.startsWith("200 0. List: "));
			String missing = get(new URL("http://localhost:" + httpPort + "/rpc/execute/bufferinfo"));
			assertTrue(missing, missing.startsWith("500 ") && missing.contains("Wrong number of parameters: 0 given, 1 expected."));

			// a connection ID with the wrong key is refused
			XTCconnectionID forged = new XTCconnectionID(1, 0);
			XTCapiRmi api = (XTCapiRmi) Naming.lookup("rmi://localhost:" + rmiPort + "/" + XTCapiRmi.class.getName());
			try {
				api.getCurrentDirectory(forged);
				fail();
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Unknown connection"));
			}
			conn.close();
		} finally {
			server.shutdown();
		}
		assertFalse(XTCdriver.ping("localhost", rmiPort));
		try {
			XTCdriver.stop("localhost", freePort());
			fail();
		} catch (XTCexception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not stop the server"));
		}
	}
}
