package xtc.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.store.StoreProperties;
import xtc.server.util.Config;

/**
 * A server as XTCdbMgr runs it, installed and started in a temporary folder on free ports, for the
 * tests of the client jobs: use it as a JUnit {@code @Rule} or {@code @ClassRule}. The settings it
 * changes are set back afterwards.
 */
public class ServerFixture extends ExternalResource {

	private static final String[] KEYS = { "dirTempFiles", "dirLogFiles", "xtc.server.taSvc.taMgr.logDirectory",
			StoreProperties.STORE_ROOT, ConnectionManager01.RMI_PORT, ConnectionManager01.HTTP_PORT };

	public final TemporaryFolder folder = new TemporaryFolder();

	public int rmiPort;

	public int httpPort;

	private XTCdbMgr server;

	private final String[] saved = new String[KEYS.length];

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Override
	protected void before() throws Throwable {
		folder.create();
		String dir = folder.getRoot().getAbsolutePath();
		rmiPort = freePort();
		httpPort = freePort();
		String[] values = { dir, dir + File.separator + "log", dir + File.separator + "log", dir,
				String.valueOf(rmiPort), String.valueOf(httpPort) };
		for (int i = 0; i < KEYS.length; i++) {
			saved[i] = Config.check(KEYS[i]);
			Config.set(KEYS[i], values[i]);
		}
		XTCdbMgr installer = new XTCdbMgr();
		installer.start(XTCdbMgr.STARTMODE_INSTALL);
		installer.shutdown();
		start();
	}

	/** Starts the installed server (STARTMODE_START). */
	public void start() throws Exception {
		server = new XTCdbMgr();
		server.start(XTCdbMgr.STARTMODE_START);
	}

	/** Shuts the server down; start() brings it up again on the same data. */
	public void shutdown() throws Exception {
		server.shutdown();
	}

	public XTCconnection connect() throws Exception {
		return XTCdriver.getConnection("localhost", rmiPort, "xtc", "xtc");
	}

	@Override
	protected void after() {
		try {
			server.shutdown();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			for (int i = 0; i < KEYS.length; i++) {
				Config.set(KEYS[i], saved[i]);
			}
			folder.delete();
		}
	}
}
