package xtc.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.Clp;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.interfaceSvc.connection.ConnectionManager01;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.impl.MetaDataMgrImpl;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.store.StoreProperties;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * A server as XTCdbMgr runs it, installed and started in a temporary folder on free ports, for the
 * tests of the client jobs: use it as a JUnit {@code @Rule} or {@code @ClassRule}. The settings it
 * changes are set back afterwards. Made with {@code new ServerFixture(false)}, the server starts
 * without client interfaces, so that its metadata manager ({@link #mdm}) can be reached.
 */
public class ServerFixture extends ExternalResource {

	/**
	 * These are the settings the fixture changes and restores. The values in before() must be in
	 * this order.
	 */
	private static final String[] KEYS = { "dirTempFiles", "dirLogFiles", "xtc.server.taSvc.taMgr.logDirectory",
			StoreProperties.STORE_ROOT, ConnectionManager01.RMI_PORT, ConnectionManager01.HTTP_PORT,
			AutoIndexManager.AI_MODE };

	public final TemporaryFolder folder = new TemporaryFolder();

	public int rmiPort;

	public int httpPort;

	/** Without client interfaces: the managers of the started server. */
	public MetaDataMgr mdm;

	public XTCtaMgr taMgr;

	private final boolean interfaces;

	private XTCdbMgr server;

	private Log log;

	private BufferManager bufferManager;

	/**
	 * These hold the values before the run, null where a key was unset, for after() to restore.
	 */
	private final String[] saved = new String[KEYS.length];

	public ServerFixture() {
		this(true);
	}

	/** @param interfaces whether the client interfaces (RMI, HTTP) are started */
	public ServerFixture(boolean interfaces) {
		this.interfaces = interfaces;
	}

	/**
	 * Port 0 lets the system pick a free port. It is released at once, so another process could
	 * take it before the server binds it.
	 */
	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Override
	protected void before() throws Throwable {
		// The fixture is itself the rule, so it creates and deletes its own folder.
		folder.create();
		String dir = folder.getRoot().getAbsolutePath();
		rmiPort = freePort();
		httpPort = freePort();
		// These match KEYS in order: temporary files and store root in the folder, both log
		// settings in folder/log, the two ports, and "none" for the auto-index mode.
		String[] values = { dir, dir + File.separator + "log", dir + File.separator + "log", dir,
				String.valueOf(rmiPort), String.valueOf(httpPort), "none" };
		for (int i = 0; i < KEYS.length; i++) {
			// Each value is saved before it is set, so after() can restore it.
			saved[i] = Config.check(KEYS[i]);
			Config.set(KEYS[i], values[i]);
		}
		// Install once to create the store in the empty folder, shut down, then start in normal
		// mode on that data.
		XTCdbMgr installer = new XTCdbMgr();
		installer.start(XTCdbMgr.STARTMODE_INSTALL);
		installer.shutdown();
		start();
	}

	/** Starts the installed server (STARTMODE_START). */
	public void start() throws Exception {
		if (interfaces) {
			server = new XTCdbMgr();
			server.start(XTCdbMgr.STARTMODE_START);
			return;
		}
		// the chain that XTCdbMgr.start builds
		log = new DefaultLog(Config.getString("xtc.server.taSvc.taMgr.logDirectory"), Config
				.getString("xtc.server.taSvc.taMgr.logBasename"), Config.getLong("xtc.server.taSvc.taMgr.logSegmentSize") * 1024L);
		JobScheduler scheduler = new JobScheduler();
		bufferManager = new BufferManagerImpl(log, scheduler);
		taMgr = new TaMgrImpl(log, bufferManager, scheduler);
		mdm = new MetaDataMgrImpl(taMgr);
		String root = Config.getString(StoreProperties.STORE_ROOT) + File.separator;
		// The main container gets number 0. The containers cnt0 to cnt249 get 1 to 250, but only
		// those with a configured file name.
		bufferManager.startBuffer(Config.getInteger(SysProperties.SYS_CNT_BUF_SIZE), 0, root
				+ Config.getString(SysProperties.SYS_CNT_FILE_NAME));
		for (int i = 0; i < 250; i++) {
			if (Config.check("cnt" + i + "Filename") != null) {
				bufferManager.startBuffer(Config.getInteger("cnt" + i + "BufferSize"), i + 1, root
						+ Config.getString("cnt" + i + "Filename"));
			}
		}
		log.open();
		taMgr.recover();
		// The metadata manager is started inside a transaction that is committed at once.
		XTCtransaction transaction = begin();
		mdm.start(transaction, false);
		transaction.commit();
	}

	/** Shuts the server down; start() brings it up again on the same data. */
	public void shutdown() throws Exception {
		// Without interfaces, the parts stop in the reverse order of start(). mdm is nulled so a
		// second call does nothing.
		if (server != null) {
			server.shutdown();
		} else if (mdm != null) {
			mdm.shutdown();
			taMgr.shutdown();
			bufferManager.shutdown();
			log.close();
			mdm = null;
		}
	}

	public XTCtransaction begin() throws ServerException {
		return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
	}

	public XTCconnection connect() throws Exception {
		return XTCdriver.getConnection("localhost", rmiPort, "xtc", "xtc");
	}

	/** Writes a client.properties for the port into the folder. */
	public static File clientConfig(File dir, int port) throws IOException {
		File file = new File(dir, "client.properties");
		Files.write(file.toPath(), ("hostname=localhost\nport=" + port + "\nusername=xtc\npassword=xtc\n").getBytes("UTF-8"));
		return file;
	}

	/** Writes the content into a file of that name (folders made) in the folder; gives its path. */
	public static String file(File dir, String name, String content) throws IOException {
		File file = new File(dir, name);
		// Parent folders are made, so names like "a/b.xml" work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file.getAbsolutePath();
	}

	/** The command line client as Clp makes it from a client.properties (in the folder) for the port. */
	public static CommandUtil client(File dir, int port) throws Exception {
		return new CommandUtil(Clp.getConfig(new String[] { "-c" + clientConfig(dir, port).getAbsolutePath() }));
	}

	/** Runs one input line as Clp does (split at white space into command and parameters). */
	public static String run(CommandUtil clp, String line) throws Exception {
		// The line is split at any white space, so parameters cannot contain spaces. An empty line
		// gives an empty command name.
		String[] tokens = line.trim().split("\\s+");
		return clp.execute(tokens[0], Arrays.copyOfRange(tokens, 1, tokens.length)).getStringResult();
	}

	/** Starts java with this class path and the arguments in the folder (null: this one). */
	public static Process java(File dir, String... args) throws IOException {
		List<String> command = new ArrayList<String>();
		// The java of the running JVM is used. Class path entries are made absolute because the
		// process runs in dir, or in the current directory when dir is null.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.append(classPath.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
		}
		command.add(classPath.toString());
		command.addAll(Arrays.asList(args));
		// Error output is merged into standard output, so output() reads both from one stream.
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
	}

	/** What the process prints until its output ends. */
	public static String output(Process process) throws IOException {
		StringBuilder output = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		// This reads until the process closes its output.
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			output.append(line).append('\n');
		}
		return output.toString();
	}

	@Override
	protected void after() {
		// Settings are restored and the folder deleted even if shutdown fails. The failure is then
		// rethrown unchecked.
		try {
			shutdown();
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
