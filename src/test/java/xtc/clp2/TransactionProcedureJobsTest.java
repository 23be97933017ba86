package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.server.ServerFixture;
import xtc.server.XTCdbMgr;

/**
 * The transaction jobs (ISOLATIONLEVEL, LOCKDEPTH, BEGIN, COMMIT, ROLLBACK), EXECUTE of the
 * server's procedures and SHUTDOWN, run as Clp runs a typed line against a started server; each
 * client has a connection of its own.
 */
public class TransactionProcedureJobsTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String DOC = "<r><a id=\"1\">x</a><a id=\"2\">y</a></r>";

	private static final String SITE = "<site><regions><australia><item id=\"i0\"><incategory category=\"category432\"/>"
			+ "<incategory category=\"category7\"/></item></australia><europe><item id=\"i1\"><incategory "
			+ "category=\"category432\"/></item></europe></regions><closed_auctions><closed_auction><price>40.18</price>"
			+ "</closed_auction><closed_auction><price>12.50</price></closed_auction></closed_auctions></site>";

	/** A command line client with a connection of its own. */
	private final class Client {
		final XTCconnection connection;
		final CommandUtil clp;

		Client() throws Exception {
			connection = server.connect();
			clp = ServerFixture.client(folder.getRoot(), server.rmiPort);
			clp.setConnection(connection);
		}

		String run(String line) throws Exception {
			return ServerFixture.run(clp, line);
		}
	}

	private String file(String name, String content) throws IOException {
		return ServerFixture.file(folder.getRoot(), name, content);
	}

	private static String id(String listing, String name) {
		Matcher matcher = Pattern.compile("name=\"" + name + "\" id=\"(\\d+)\"").matcher(listing);
		assertTrue(listing, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void rollbackUndoesPutAndDeleteCommitKeepsThem() throws Exception {
		Client client = new Client();
		String source = file("t.xml", DOC);
		assertEquals("Begin", client.run("begin t1"));
		client.run("put " + source + " AS /tx1.xml");
		assertTrue(client.run("ls").contains("\"/tx1.xml\""));
		assertEquals("Rollback", client.run("rollback"));
		assertFalse(client.run("ls").contains("\"/tx1.xml\""));

		client.run("begin");
		client.run("put " + source + " AS /tx2.xml");
		assertEquals("Commit", client.run("commit"));
		assertEquals("<?xml version=\"1.0\"?>\n" + DOC, client.run("show /tx2.xml"));

		// a deletion rolled back leaves the document readable
		client.run("begin");
		assertEquals("/tx2.xml deleted.", client.run("del /tx2.xml"));
		assertFalse(client.run("ls").contains("\"/tx2.xml\""));
		client.run("rollback");
		assertEquals("<?xml version=\"1.0\"?>\n" + DOC, client.run("show /tx2.xml"));

		client.run("begin");
		client.run("del /tx2.xml");
		client.run("commit");
		assertFalse(client.run("ls").contains("\"/tx2.xml\""));

		assertEquals("Invalid number of parameters.", client.run("begin a b"));
		assertEquals("Invalid number of parameters.", client.run("commit now"));
		client.connection.close();
	}

	@Test
	public void isolationLevelKeepsConflictingTransactionsApart() throws Exception {
		final Client writer = new Client();
		final Client dirty = new Client();
		final Client serializable = new Client();
		assertEquals("Set isolation level UNCOMMITTED.\n", dirty.run("isolationlevel uncommitted"));
		assertEquals(1, dirty.connection.getIsolationLevel());
		assertEquals("Set isolation level SERIALIZABLE.\n", serializable.run("isolationlevel serializable"));
		assertEquals("Unknown isolation level read.\n", serializable.run("isolationlevel read"));
		assertEquals(4, serializable.connection.getIsolationLevel());
		assertEquals("No isolation level provided \n\nISOLATIONLEVEL <isolation level>", serializable.run("isolationlevel"));

		writer.run("begin");
		writer.run("put " + file("iso.xml", DOC) + " AS /iso.xml");
		// a dirty read sees the uncommitted document at once
		dirty.run("begin");
		assertTrue(dirty.run("ls").contains("\"/iso.xml\""));
		dirty.run("commit");
		// a serializable reader waits until the writer has ended
		serializable.run("begin");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<String> listing = executor.submit(new Callable<String>() {
				public String call() throws Exception {
					return serializable.run("ls");
				}
			});
			try {
				listing.get(500, TimeUnit.MILLISECONDS);
				fail("the serializable reader did not wait for the writer");
			} catch (TimeoutException e) {
				// waits
			}
			writer.run("rollback");
			assertFalse(listing.get(9, TimeUnit.SECONDS).contains("\"/iso.xml\""));
		} finally {
			executor.shutdownNow();
		}
		serializable.run("commit");
		writer.connection.close();
		dirty.connection.close();
		serializable.connection.close();
	}

	@Test
	public void lockDepthIsSetForTheNextTransactions() throws Exception {
		Client client = new Client();
		assertEquals("set lock depth '2'", client.run("lockdepth 2"));
		assertEquals(2, client.connection.getLockDepth());
		assertEquals("Invalid lock depth 'two'", client.run("lockdepth two"));
		assertEquals(2, client.connection.getLockDepth());
		assertEquals("No lock depth provided \n\nLOCKDEPTH <lock depth>", client.run("lockdepth"));
		client.connection.close();
	}

	@Test
	public void executeRunsTheDocumentProcedures() throws Exception {
		Client client = new Client();
		String list = client.run("ex list");
		for (String name : new String[] { "List", "ListTemp", "DumpIndex", "GetPcrs", "STC", "ShowPathSynopsis", "AI",
				"IdxDefinitionsReadTest", "BufferInfo", "BufferSelfTuning", "BufferUtil", "ClearBuffers", "ListBuffer",
				"ListBuffers", "ListMem", "ListVocabulary", "ListWaitForGraph", "Runstats", "TPoX", "InternalDomWalker",
				"XPathScan", "XMIS" }) {
			assertTrue(name, list.contains(". " + name + ": "));
		}
		client.run("put " + file("site.xml", SITE) + " AS /site.xml");
		client.run("put " + file("walk.xml", DOC) + " AS /walk.xml");
		assertTrue(client.run("ex listvocabulary /site.xml").contains(": incategory\n"));
		String synopsis = client.run("ex showpathsynopsis /site.xml");
		Matcher price = Pattern.compile("<price [^>]*PCR=\"(\\d+)\"").matcher(synopsis);
		assertTrue(synopsis, price.find());
		assertTrue(client.run("ex getpcrs /site.xml //closed_auction/price").endsWith(": [" + price.group(1) + "]"));
		// each execution reads its own parameters
		assertTrue(client.run("ex xpathscan /site.xml //closed_auction/price>20").endsWith(" for 1 matches"));
		assertTrue(client.run("ex xpathscan /site.xml //incategory/@category=\"category432\"").endsWith(" for 2 matches"));
		assertEquals("8 bad steps", client.run("ex internaldomwalker /walk.xml pre -1"));
		assertEquals("Created statistics on document /site.xml", client.run("ex runstats /site.xml"));
		String dump = client.run("ex dumpindex " + id(client.run("ls"), "/walk.xml"));
		assertTrue(dump, dump.contains("value=x\n") && dump.contains("value=y\n"));

		assertEquals("no index!!!", client.run("ex xmis 1 /site.xml"));
		client.run("on /site.xml CREATE PATH INDEX PATHS //australia//incategory/@category");
		assertTrue(client.run("ex idxdefinitionsreadtest /site.xml").contains("//australia//incategory/@category"));
		assertTrue(client.run("ex xmis 1 /site.xml").startsWith("resultSize=2 "));
		assertTrue(client.run("ex xmis 2 /site.xml").startsWith("resultSize=1 "));
		client.connection.close();
	}

	@Test
	public void executeRunsTheServerProcedures() throws Exception {
		Client client = new Client();
		assertEquals("2 buffers cleared.", client.run("ex clearbuffers"));
		assertTrue(client.run("ex listbuffers").contains(" #1, "));
		assertTrue(client.run("ex listbuffer 1").startsWith("#1, "));
		assertEquals("Buffer 7 not open.\n", client.run("ex listbuffer 7"));
		assertTrue(client.run("ex listmem").startsWith("JVM: used "));
		assertEquals("FIXME", client.run("ex listwaitforgraph"));
		assertEquals("", client.run("ex listtemp"));
		assertEquals("AI  disabled.", client.run("ex stc disable AI"));
		assertTrue(client.run("ex stc status").contains("AI:disabled"));
		client.run("ex stc enable AI");
		assertTrue(client.run("ex ai prunelevel").startsWith("Pruning level is: "));
		client.connection.close();
	}

	@Test
	public void executeRunsTheTPoXUpdates() throws Exception {
		Client client = new Client();
		client.run("put " + file("acc.xml", "<Customer id=\"1001\"><Accounts><Account id=\"501\"><LastUpdate>x</LastUpdate>"
				+ "<Balance><OnlineActualBal>1000</OnlineActualBal><OnlineClearedBal>900</OnlineClearedBal>"
				+ "<WorkingBalance>800</WorkingBalance></Balance><gValueDate><mValueDate><ValueDate>2001-08-21</ValueDate>"
				+ "</mValueDate></gValueDate><Holdings><Position><Symbol>ABC</Symbol><Quantity>20</Quantity></Position>"
				+ "</Holdings></Account></Accounts></Customer>") + " AS /acc.xml");
		client.run("put " + file("ord.xml", "<FIXML><Order ID=\"o1\"><Instrmt Src=\"A\"/></Order></FIXML>") + " AS /ord.xml");
		client.run("put " + file("sec.xml", "<Security><Symbol>ABC</Symbol><Price><PriceToday><Open>100</Open></PriceToday>"
				+ "<LastTrade>99</LastTrade><Ask>10</Ask><Bid>98</Bid></Price></Security>") + " AS /sec.xml");
		String collections = " /acc.xml /ord.xml /sec.xml ";

		assertEquals("Success", client.run("ex tpox securityprice" + collections + "ABC"));
		assertTrue(client.run("show /sec.xml").contains("<LastTrade>95.0</LastTrade><Ask>95.95</Ask><Bid>94.05</Bid>"));
		assertEquals("Success", client.run("ex tpox orderstatus" + collections + "o1"));
		assertTrue(client.run("show /ord.xml").contains("<Order ID=\"o1\" SolFlag=\"N\"><Instrmt Src=\"C\"/></Order>"));
		client.run("ex tpox buysecurity" + collections + "501 ABC 5 1.5 30");
		String account = client.run("show /acc.xml");
		assertTrue(account, account.contains("<Quantity>25</Quantity>") && account.contains("<OnlineActualBal>1479.75<"));
		assertTrue(account, account.contains("<CreditMovement>1.5</CreditMovement><ValueDatedBal>30</ValueDatedBal>"));
		client.run("ex tpox sellsecurity" + collections + "501 5 2.5 40");
		assertTrue(client.run("show /acc.xml").contains("<Quantity>20.0</Quantity>"));
		client.run("ex tpox closeaccount" + collections + "1001");
		assertTrue(client.run("show /acc.xml").endsWith("<Customer id=\"1001\"><Accounts/></Customer>"));
		client.connection.close();
	}

	@Test
	public void executeReportsMissingParameters() throws Exception {
		Client client = new Client();
		assertEquals("EXECUTE <PROCEDURE> [PARAMS]*", client.run("ex"));
		try {
			client.run("ex xpathscan /sample.xml");
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Wrong number of parameters: 1 given, 2 to 5 expected."));
		}
		try {
			client.run("ex tpox orderstatus /nothing.xml /nothing.xml /nothing.xml 1");
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Collection /nothing.xml cannot be found."));
		}
		client.connection.close();
	}

	/**
	 * SHUTDOWN sends its stop request to port 24201 of the connected host, the default stop port of
	 * a server started by XTCdbMgr's main.
	 */
	@Test
	public void shutdownStopsTheServerAtItsStopPort() throws Exception {
		Assume.assumeTrue("port 24201 is in use", free(24201));
		File dir = folder.newFolder("server");
		int rmiPort = ServerFixture.freePort();
		Files.write(new File(dir, "config.properties").toPath(), ("xtc.server.interfaceSvc.rmi.port=" + rmiPort
				+ "\nxtc.server.interfaceSvc.http.port=" + ServerFixture.freePort() + "\n").getBytes("UTF-8"));
		Process install = ServerFixture.java(dir, XTCdbMgr.class.getName(), "install");
		String installed = ServerFixture.output(install);
		assertTrue(installed, installed.contains("XTC database installed."));
		assertEquals(0, install.waitFor());
		Process process = ServerFixture.java(dir, XTCdbMgr.class.getName(), "start");
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		try {
			String line = reader.readLine();
			while (line != null && !line.equals("XTC server started.")) {
				line = reader.readLine();
			}
			assertTrue(process.isAlive());
			CommandUtil clp = ServerFixture.client(folder.getRoot(), rmiPort);
			assertEquals("Server stopped.", clp.execute("shutdown").getStringResult());
			while (line != null && !line.equals("XTC server stopped.")) {
				line = reader.readLine();
			}
			assertEquals("XTC server stopped.", line);
			assertTrue(process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			process.destroy();
		}
	}

	private static boolean free(int port) {
		try {
			new ServerSocket(port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
