package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jline.Completor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;
import xtc.server.ServerFixture;

/**
 * The command line client without a server: completion of command names, the rejection of a
 * wrong argument count, and the errors for a missing config file and a server that does not
 * answer.
 */
public class ClpCommandTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A client for a local port on which nothing listens. */
	private CommandUtil client() throws Exception {
		// Nothing listens on this port, so any command that needs a server fails at connecting.
		return ServerFixture.client(folder.getRoot(), ServerFixture.freePort());
	}

	private List<String> complete(Completor completor, String buffer) {
		List<String> candidates = new ArrayList<String>();
		// The cursor sits at the end of the buffer.
		completor.complete(buffer, buffer.length(), candidates);
		return candidates;
	}

	@Test
	public void completesCommandNamesIgnoringCase() throws Exception {
		CommandUtil commandUtil = client();
		Completor xquery = commandUtil.getCommand("xquery").getCompletor();
		// Matching ignores case. A single match comes back as the command's own name plus a blank.
		// This completor also answers "QU" with "Query".
		assertEquals("[XQuery ]", complete(xquery, "xq").toString());
		assertEquals("[Query ]", complete(xquery, "QU").toString());
		// Another command's name gives no candidates.
		assertEquals("[]", complete(xquery, "put").toString());
		// several matches are all offered, without the trailing blank
		Completor put = commandUtil.getCommand("PUT").getCompletor();
		assertEquals(2, complete(put, "").size());
	}

	@Test
	public void rejectsWrongArgumentCountBeforeConnecting() throws Exception {
		CommandUtil commandUtil = client();
		try {
			// a user name without a password
			commandUtil.execute("connect", "localhost", "24203", "xtc");
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error: Invalid number of parameters."));
			assertTrue(e.getMessage(), e.getMessage().contains("Connect [<HOST>] [<PORT>] [<USERNAME> <PASSWORD>]"));
		}
	}

	@Test
	public void reportsUnreachableServerAndUnknownCommand() throws Exception {
		CommandUtil commandUtil = client();
		try {
			commandUtil.execute("ls");
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Connect failed: Could not establish a connection"));
		}
		try {
			// Unknown names are rejected with their own message, not a connection error.
			commandUtil.execute("nosuchcommand");
			fail();
		} catch (CLPexception e) {
			assertEquals("Unknown command: nosuchcommand", e.getMessage());
		}
	}

	@Test
	public void reportsMissingConfigFile() {
		try {
			// The path follows "-c" directly, in the same argument.
			Clp.getConfig(new String[] { "-c" + new File(folder.getRoot(), "missing.properties").getPath() });
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}
}
