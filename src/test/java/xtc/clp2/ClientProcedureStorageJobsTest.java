/*
 * JUnit tests that type one command line at a time into a Clp client and check the text it
 * returns. Each test gets a new client from connect, runs its commands through run, and writes its
 * source documents into its own temporary folder with file. All tests share one server, so each
 * test stores its documents under its own server path. The first test also restarts the server to
 * check that stored documents can still be read afterwards.
 */
package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;
import xtc.server.ServerFixture;

/**
 * Client, procedure and storage jobs run as Clp runs a typed line against a started server: a
 * compressed PUT, PUT of a folder with one file, LS of a relative path, LISTINDEX and DELETEINDEX
 * in a subdirectory, and the TPoX updates.
 */
public class ClientProcedureStorageJobsTest {

	/**
	 * A class rule starts one server for all tests in the class, so documents stored by one test
	 * stay on the server for the others.
	 */
	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * A new temporary folder for each test, so files such as acc.xml written by different tests do
	 * not clash.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String BOOKS = "<books><book id=\"1\" lang=\"en\"><title>Dune</title><price>9.99</price></book>"
			+ "<book id=\"2\"><title>Solaris</title><price>7.50</price></book></books>";

	/**
	 * Account 501 holds a position in ABC with quantity 20 and a balance of 1000; the TPoX tests
	 * update it.
	 */
	private static final String ACCOUNT = "<Customer id=\"1001\"><Accounts><Account id=\"501\"><LastUpdate>x</LastUpdate>"
			+ "<Balance><OnlineActualBal>1000</OnlineActualBal></Balance><gValueDate><mValueDate><ValueDate>d</ValueDate>"
			+ "</mValueDate></gValueDate><Holdings><Position><Symbol>ABC</Symbol><Quantity>20</Quantity></Position>"
			+ "</Holdings></Account></Accounts></Customer>";

	/**
	 * Format with two slots: the symbol and then the name of the security.
	 */
	private static final String SECURITY = "<Security><Symbol>%s</Symbol><Name>%s</Name><SecurityType>Stock</SecurityType>"
			+ "<Price><PriceToday><Open>100</Open></PriceToday><LastTrade>99</LastTrade><Ask>10</Ask><Bid>98</Bid></Price></Security>";

	private CommandUtil clp;

	@Before
	public void connect() throws Exception {
		// Called again after a server restart, because the client made before it belonged to the
		// stopped server run.
		clp = ServerFixture.client(folder.getRoot(), server.rmiPort);
	}

	private String run(String line) throws Exception {
		return ServerFixture.run(clp, line);
	}

	private String file(String name, String content) throws IOException {
		return ServerFixture.file(folder.getRoot(), name, content);
	}

	@Test
	public void compressedDocumentsReadBackAfterRestart() throws Exception {
		String books = file("books.xml", BOOKS);
		run("put " + books + " AS huffman.xml WITH 0 TYPE huffman");
		run("put " + books + " FULL AS wordbook.xml WITH 0 TYPE wordbook");
		for (String type : new String[] { "huf01", "huf03", "huf04", "huf05" })
			run("put " + books + " AS " + type + ".xml WITH 0 TYPE " + type);
		// Shutting down and starting again means show must read the documents back from storage
		// rather than from the earlier run's memory.
		server.shutdown();
		server.start();
		connect();
		assertEquals("<?xml version=\"1.0\"?>\n" + BOOKS, run("show huffman.xml"));
		assertEquals("<?xml version=\"1.0\"?>\n" + BOOKS, run("show wordbook.xml"));
		for (String type : new String[] { "huf01", "huf03", "huf04", "huf05" })
			assertEquals(type, "<?xml version=\"1.0\"?>\n" + BOOKS, run("show " + type + ".xml"));
	}

	@Test
	public void putOfAFolderWithOneFile() throws Exception {
		file("one/single.xml", BOOKS);
		// An empty subdirectory beside the file; the test expects the single file to be stored by
		// its own name.
		new File(folder.getRoot(), "one/sub").mkdir();
		run("put " + new File(folder.getRoot(), "one").getAbsolutePath());
		assertEquals("<?xml version=\"1.0\"?>\n" + BOOKS, run("show single.xml"));
	}

	@Test
	public void lsOfARelativePathWithASlash() throws Exception {
		run("mkdir /l1");
		run("mkdir /l1/l2");
		run("put " + file("t.xml", "<t/>") + " AS /l1/l2/t.xml");
		// The relative path l1/l2 is expected to be listed under its absolute name, /l1/l2.
		assertTrue(run("ls l1/l2").contains("name=\"/l1/l2/t.xml\""));
	}

	@Test
	public void listAndDeleteIndexInASubdirectory() throws Exception {
		run("mkdir ix");
		run("cd ix");
		run("put " + file("q.xml", BOOKS) + " AS q.xml");
		run("on q.xml CREATE ELEMENT INDEX");
		// The first numeric id attribute in the listing is the id of the index that deleteindex is
		// given.
		Matcher id = Pattern.compile("id=\"(\\d+)\"").matcher(run("listindex q.xml"));
		assertTrue(id.find());
		assertEquals("Index successfully deleted", run("deleteindex q.xml " + id.group(1)));
		// Once the only index is deleted, the listing is expected to be empty.
		assertEquals("", run("listindex q.xml"));
	}

	@Test
	public void buySecurityOfANewSymbol() throws Exception {
		run("put " + file("acc.xml", ACCOUNT) + " AS /newacc.xml");
		run("put " + file("sec.xml", String.format(SECURITY, "QQQ", "Qqq Ltd")) + " AS /newsec.xml");
		run("ex tpox buysecurity /newacc.xml /newacc.xml /newsec.xml 501 QQQ 5 1.5 30");
		String account = run("show /newacc.xml");
		assertTrue(account, account.contains("<Symbol>QQQ</Symbol>\t<Name>Qqq Ltd</Name>\t<Type>Stock</Type>"));
	}

	@Test
	public void buySecurityAddsToAFractionalQuantity() throws Exception {
		// The quantity becomes 20.5, so buying 5 more is expected to give 25.5.
		run("put " + file("acc.xml", ACCOUNT.replace("<Quantity>20<", "<Quantity>20.5<")) + " AS /fracacc.xml");
		run("put " + file("sec.xml", String.format(SECURITY, "ABC", "Abc Inc")) + " AS /fracsec.xml");
		run("ex tpox buysecurity /fracacc.xml /fracacc.xml /fracsec.xml 501 ABC 5 1.5 30");
		assertTrue(run("show /fracacc.xml").contains("<Quantity>25.5</Quantity>"));
	}

	@Test
	public void tpoxUpdatesDocumentsStoredFull() throws Exception {
		run("put " + file("acc.xml", ACCOUNT) + " FULL AS /fullacc.xml");
		run("put " + file("sec.xml", String.format(SECURITY, "ABC", "Abc Inc")) + " FULL AS /fullsec.xml");
		String collections = " /fullacc.xml /fullacc.xml /fullsec.xml ";
		run("ex tpox securityprice" + collections + "ABC");
		// A LastTrade of 95.0 is expected, with Ask and Bid 1% above and below it: 95.95 and
		// 94.05.
		assertTrue(run("show /fullsec.xml").contains("<LastTrade>95.0</LastTrade><Ask>95.95</Ask><Bid>94.05</Bid>"));
		run("ex tpox buysecurity" + collections + "501 ABC 5 1.5 30");
		String account = run("show /fullacc.xml");
		// The ABC position of 20 plus the 5 bought gives the expected quantity of 25.
		assertTrue(account, account.contains("<OnlineActualBal>1479.75</OnlineActualBal>") && account.contains("<Quantity>25</Quantity>"));
	}
}
