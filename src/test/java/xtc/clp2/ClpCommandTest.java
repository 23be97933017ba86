package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jline.Completor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;

/**
 * The command line client without a server: completion of command names, the rejection of a
 * wrong argument count, and the errors for a missing config file and a server that does not
 * answer.
 */
public class ClpCommandTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A client config pointing at a local port on which nothing listens. */
	private Config config() throws IOException, CLPexception {
		int port;
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		File file = folder.newFile("client.properties");
		FileWriter writer = new FileWriter(file);
		writer.write("hostname=localhost\nport=" + port + "\nusername=xtc\npassword=xtc\n");
		writer.close();
		return Clp.getConfig(new String[] { "-c" + file.getAbsolutePath() });
	}

	private List<String> complete(Completor completor, String buffer) {
		List<String> candidates = new ArrayList<String>();
		completor.complete(buffer, buffer.length(), candidates);
		return candidates;
	}

	@Test
	public void completesCommandNamesIgnoringCase() throws Exception {
		CommandUtil commandUtil = new CommandUtil(config());
		Completor xquery = commandUtil.getCommand("xquery").getCompletor();
		assertEquals("[XQuery ]", complete(xquery, "xq").toString());
		assertEquals("[Query ]", complete(xquery, "QU").toString());
		assertEquals("[]", complete(xquery, "put").toString());
		// several matches are all offered, without the trailing blank
		Completor put = commandUtil.getCommand("PUT").getCompletor();
		assertEquals(2, complete(put, "").size());
	}

	@Test
	public void rejectsWrongArgumentCountBeforeConnecting() throws Exception {
		CommandUtil commandUtil = new CommandUtil(config());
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
		CommandUtil commandUtil = new CommandUtil(config());
		try {
			commandUtil.execute("ls");
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Connect failed: Could not establish a connection"));
		}
		try {
			commandUtil.execute("nosuchcommand");
			fail();
		} catch (CLPexception e) {
			assertEquals("Unknown command: nosuchcommand", e.getMessage());
		}
	}

	@Test
	public void reportsMissingConfigFile() {
		try {
			Clp.getConfig(new String[] { "-c" + new File(folder.getRoot(), "missing.properties").getPath() });
			fail();
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not found"));
		}
	}
}
