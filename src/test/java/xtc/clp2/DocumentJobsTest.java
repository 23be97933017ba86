/*
 * Runs the client's document, directory, blob and help jobs against one server shared by the whole
 * class. Each test gets a new client and a new temporary folder that holds its source files. Tests
 * use their own document and directory names, so documents left by one test do not change
 * another's results. Each line is run as a typed command, and the test compares the text answer.
 * Wrong input either raises CLPexception or returns an error or usage text, depending on the
 * command.
 */
package xtc.clp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;
import xtc.server.ServerFixture;

/**
 * The document, directory and blob jobs of the command line client, run as Clp runs a typed line
 * (split at white space into a command and its parameters) against a started server.
 */
public class DocumentJobsTest {

	/**
	 * One server runs for all tests in the class. Anything stored stays there until the class
	 * ends, which is why each test uses separate names.
	 */
	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String BOOKS = "<books><book id=\"1\" lang=\"en\"><title>Dune</title><price>9.99</price></book>"
			+ "<book id=\"2\"><title>Solaris</title><!-- note --><price>7.50</price></book></books>";

	private CommandUtil clp;

	/**
	 * The documentsDirectoriesAndBlobsSurviveRestart test calls this again after the restart, so
	 * its client points at the restarted server.
	 */
	@Before
	public void connect() throws Exception {
		clp = ServerFixture.client(folder.getRoot(), server.rmiPort);
	}

	private String run(String line) throws Exception {
		return ServerFixture.run(clp, line);
	}

	private String file(String name, String content) throws IOException {
		return ServerFixture.file(folder.getRoot(), name, content);
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void connectPingSetHelpMan() throws Exception {
		assertEquals("Connected to localhost.", run("connect localhost " + server.rmiPort + " xtc xtc"));
		assertEquals("", run("ping"));
		assertEquals("Switched 'usePipe' on.", run("set pipe on"));
		assertTrue(clp.getConfig().getBoolean(Config.USE_PIPE));
		// The property name is reported in lower case: X is set as 'x'.
		assertEquals("Set property 'x' to 'y'.", run("set X y"));
		String help = run("help");
		assertTrue(help, help.contains("PUT, STORE\t\tPuts the given document"));
		assertTrue(help, help.contains("GETBLOB\t\t\tRetrieve a BLOB"));
		assertTrue(run("? ls").contains("Synonyms: LISTDIR, LS"));
		assertTrue(run("man rmdir").startsWith("Info:\tRemoves the specified directory"));
		// The expected answer keeps two spaces before the quoted name.
		assertEquals("Unknown command:  \"nothing\"", run("man nothing"));
	}

	@Test
	public void setSwitchesBySwitchName() throws Exception {
		assertEquals("Switched 'usePipe' on.", run("set usePipe on"));
		assertTrue(clp.getConfig().getBoolean(Config.USE_PIPE));
	}

	@Test
	public void quitEndsTheClient() throws Exception {
		File commands = new File(file("quit.txt", "ping\nquit\nls\n"));
		// Clp runs in a separate JVM with -c for the config and -f for the command file, so quit
		// really ends a process.
		Process process = ServerFixture.java(null, Clp.class.getName(), "-c"
				+ ServerFixture.clientConfig(folder.getRoot(), server.rmiPort), "-f" + commands.getAbsolutePath());
		String output = ServerFixture.output(process);
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("Connecting to localhost... connected."));
		// the line after quit is not run
		assertFalse(output, output.contains("<ls"));
	}

	@Test
	public void putAndShowDocumentFromClient() throws Exception {
		String source = file("books.xml", BOOKS);
		// Without options, the client reads the file, stores it path-oriented in an automatic
		// container, and names it after the file, here /books.xml.
		assertEquals("Document(s) " + source + " (" + BOOKS.length() + "B) from CLIENT in PATH-ORIENTED mode without "
				+ "compression in AUTOMATIC container as /books.xml successfully stored.\n", run("put " + source));
		assertEquals("<?xml version=\"1.0\"?>\n" + BOOKS, run("show books.xml"));
		assertTrue(run("store " + source + " FULL AS /booksfull.xml").contains("FULLSTORAGE mode"));
		assertEquals("<?xml version=\"1.0\"?>\n" + BOOKS, run("show /booksfull.xml"));
	}

	@Test
	public void putDirectoryFromClientAndServer() throws Exception {
		String dir = new File(file("dir/a.xml", "<a x=\"1\"><b>one</b></a>")).getParent();
		file("dir/b.xml", "<r><s>two</s></r>");
		file("dir/c.txt", "no xml");
		run("mkdir pc");
		run("cd pc");
		run("put " + dir);
		String ls = run("ls");
		assertTrue(ls, ls.contains("<doc coll=\"false\" name=\"/pc/a.xml\""));
		assertTrue(ls, ls.contains("<doc coll=\"false\" name=\"/pc/b.xml\""));
		assertFalse(ls, ls.contains("c.txt"));
		run("cd /");
		run("mkdir ps");
		run("cd ps");
		// the server reads the directory; the documents go into the current directory too
		assertTrue(run("put " + dir + " SERVER").contains("from SERVER"));
		ls = run("ls");
		assertTrue(ls, ls.contains("name=\"/ps/a.xml\""));
		assertTrue(ls, ls.contains("name=\"/ps/b.xml\""));
		// The relative name b.xml resolves against the current directory /ps.
		assertEquals("<?xml version=\"1.0\"?>\n<r><s>two</s></r>", run("show b.xml"));
		run("put " + dir + "/a.xml S AS single.xml");
		assertEquals("<?xml version=\"1.0\"?>\n<a x=\"1\"><b>one</b></a>", run("show /ps/single.xml"));
		// COLLECTION INTO stores both files as one collection. Its show output contains both
		// documents.
		run("put " + dir + " SERVER COLLECTION INTO /scoll");
		String coll = run("show /scoll");
		assertTrue(coll, coll.contains("<a x=\"1\"><b>one</b></a>") && coll.contains("<r><s>two</s></r>"));
	}

	@Test
	public void loadDocumentAndDirectory() throws Exception {
		// white space between tags is left out
		String source = file("load.xml", "<a x=\"1\">\n  <b y=\"2\">some text</b><b/>mixed<c><d>deep</d></c>\n  <b>z</b>\n</a>");
		String answer = run("load " + source + " INTO loaded.xml");
		assertTrue(answer, answer.contains("into collection /loaded.xml successfully loaded"));
		// Whitespace-only text between tags is dropped, while the mixed text "mixed" stays.
		assertEquals("<?xml version=\"1.0\"?>\n<a x=\"1\"><b y=\"2\">some text</b><b/>mixed<c><d>deep</d></c><b>z</b></a>",
				run("show loaded.xml"));
		String dir = new File(file("ldir/a.xml", "<a><b>one</b></a>")).getParent();
		file("ldir/b.xml", "<r x=\"y\"/>");
		file("ldir/c.txt", "<z/>");
		run("ld " + dir + " INTO lcoll");
		assertTrue(run("ls").contains("<doc coll=\"true\" name=\"/lcoll\""));
		// Showing a collection concatenates its documents, each with its own XML declaration:
		// a.xml first, then b.xml. The content of c.txt is not loaded.
		assertEquals("<?xml version=\"1.0\"?>\n<a><b>one</b></a><?xml version=\"1.0\"?>\n<r x=\"y\"/>", run("show lcoll"));
	}

	@Test
	public void putBlobAndGetBlob() throws Exception {
		// more than one chunk (1024 bytes) of the blob
		byte[] bytes = new byte[3000];
		// The byte cast wraps, so values repeat the pattern without a range error; for example i =
		// 40 gives 280, stored as 24.
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		File blob = folder.newFile("data.bin");
		Files.write(blob.toPath(), bytes);
		assertEquals("BLOB " + blob.getPath() + " in AUTOMATIC container as data.bin successfully stored.\n",
				run("putblob " + blob.getPath()));
		String copy = new File(folder.getRoot(), "copy.bin").getPath();
		assertEquals("BLOB retrieved and saved under the name " + copy, run("getblob data.bin " + copy));
		// The copy must match byte for byte across all three chunks.
		assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));
		assertTrue(run("master").contains("<blob name=\"/data.bin\""));
	}

	@Test
	public void directoriesAreMadeListedRenamedAndRemoved() throws Exception {
		String source = file("d.xml", "<d/>");
		assertEquals("", run("mkdir dd"));
		assertEquals("", run("md /dd/sub"));
		assertEquals("", run("cd dd"));
		assertEquals("/dd", clp.getCurrentDirectoryPath());
		run("put " + source + " AS x.xml");
		assertEquals("<ls directory=\"/dd\"><dir name=\"/dd/sub\"/><doc coll=\"false\" name=\"/dd/x.xml\" id=\""
				, run("ls").replaceAll("id=\".*", "id=\""));
		assertTrue(run("ls").endsWith("size=\"\" indexes=\"0\"/></ls>"));
		assertEquals("<ls directory=\"/dd/sub\"/>", run("ls sub"));
		assertEquals("File successfully renamed!", run("rename x.xml y.xml"));
		assertTrue(run("ls").contains("name=\"/dd/y.xml\""));
		run("cd ..");
		assertEquals("Directory dd successfully renamed to ee", run("rndir dd ee"));
		assertTrue(run("ls /ee").contains("name=\"/ee/y.xml\""));
		assertEquals("<?xml version=\"1.0\"?>\n<d/>", run("show /ee/y.xml"));
		assertEquals("Successfully removed directory /ee/sub!", run("rmdir /ee/sub"));
		try {
			run("rd ee");
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Directory /ee is not empty."));
		}
		assertEquals("/ee/y.xml deleted.", run("delete /ee/y.xml"));
		run("rd ee");
		assertFalse(run("ls").contains("/ee"));
	}

	@Test
	public void getDocumentWithAndWithoutNodeIDs() throws Exception {
		String source = file("g.xml", "<g a=\"1\"><h>text</h></g>");
		run("put " + source + " AS /g.xml");
		String target = new File(folder.getRoot(), "got.xml").getPath();
		// get saves the document without the XML declaration that show prints.
		assertEquals("Document retrieved and saved under the name " + target, run("get g.xml " + target));
		assertEquals("<g a=\"1\"><h>text</h></g>", read(target));
		assertEquals("Switched Node IDs ON.", run("nodeid on"));
		run("g g.xml " + target);
		// With node IDs on, each element, attribute and text node gets a prefix made of digits, a
		// colon and a dotted label, as the regex requires.
		assertTrue(read(target), read(target).matches("<\\d+:1:g \\d+:1\\.1\\.3:a=\"1\"><\\d+:1\\.3:h>\\d+:1\\.3\\.3:text</\\d+:1\\.3:h></\\d+:1:g>"));
		assertEquals("Switched Node IDs OFF.", run("nodeid OFF"));
		// Without an argument, nodeid returns its usage text instead of switching.
		assertEquals("NODEID [ON | OFF]", run("nodeid"));
		String master = run("m");
		assertTrue(master, master.startsWith("<?xml version=\"1.0\"?>\n<xtc><users/><dir name=\"/\">"));
		assertTrue(master, master.contains("<doc name=\"/g.xml\""));
		assertEquals("/g.xml deleted.", run("del /g.xml"));
		assertFalse(run("master").contains("/g.xml"));
	}

	@Test
	public void commandWithMissingArgumentStoresNothing() throws Exception {
		String source = file("m.xml", "<m/>");
		try {
			run("put " + source + " AS");
			fail();
		} catch (CLPexception e) {
			assertEquals("Error: \nSyntax error in 'PUT' command at AS; nothing stored.\n", e.getMessage());
		}
		assertFalse(run("ls").contains("m.xml"));
		// Missing arguments here produce a usage text or a failure message, not an exception.
		assertEquals("SHOW <document name> ", run("show"));
		assertEquals("Could not rename the directory!", run("rndir onlyone"));
	}

	@Test
	public void documentsDirectoriesAndBlobsSurviveRestart() throws Exception {
		String source = file("r.xml", BOOKS);
		run("mkdir /rdir");
		run("put " + source + " AS /rdir/r.xml");
		run("put " + source + " FULL AS /rdir/rfull.xml");
		File blob = new File(file("r.bin", "blob content"));
		run("putblob " + blob.getPath() + " AS /rdir/r.bin");
		// The server stops and starts again. The connect call then builds a new client, because
		// the old one belonged to the stopped server.
		server.shutdown();
		server.start();
		connect();
		String ls = run("ls /rdir");
		assertTrue(ls, ls.contains("name=\"/rdir/r.xml\"") && ls.contains("name=\"/rdir/rfull.xml\""));
		assertEquals("<?xml version=\"1.0\"?>\n" + BOOKS, run("show /rdir/r.xml"));
		assertEquals("<?xml version=\"1.0\"?>\n" + BOOKS, run("show /rdir/rfull.xml"));
		String copy = new File(folder.getRoot(), "r2.bin").getPath();
		// The blob was written as text, so it is read back as UTF-8 and compared as a string.
		run("getblob /rdir/r.bin " + copy);
		assertEquals("blob content", read(copy));
	}
}
