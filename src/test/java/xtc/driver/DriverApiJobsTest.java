/*
 * Stores one small document twice before any test runs, as /r.xml and in full storage mode as
 * /rfull.xml, on a server that all tests of the class share. The tests then check what remote DOM
 * navigation, document position flags, node removal and SAX parsing give for it, and what the HTTP
 * procedure endpoint answers with and without parameters. The walk helper flattens a DOM subtree
 * into one string, so a whole tree is checked in one assertion. The answer helper joins an HTTP
 * reply's status and body.
 */
package xtc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import xtc.server.ServerFixture;

/**
 * A caller of the driver API reading stored documents through the remote DOM (xtc.driver.dom)
 * and SAX (xtc.driver.sax), and a caller of the HTTP interface running procedures.
 */
public class DriverApiJobsTest {

	/**
	 * A class rule, so one server is up before store() runs and stays up for every test, each of
	 * which opens and closes its own connection.
	 */
	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	/**
	 * Holds the source file written in store(); the per-test folder below only takes the exported
	 * copy in saxStreamsStoredDocument.
	 */
	@ClassRule
	public static final TemporaryFolder files = new TemporaryFolder();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The second a has mixed content, text y then an empty b; the expected strings of walk and of
	 * the SAX handler follow from this text.
	 */
	private static final String DOC = "<r><a id=\"1\">x</a><a id=\"2\">y<b/></a></r>";

	@BeforeClass
	public static void store() throws Exception {
		File source = files.newFile("r.xml");
		Files.write(source.toPath(), DOC.getBytes("UTF-8"));
		XTCconnection connection = server.connect();
		connection.put(new PutInfoObject(source.getAbsolutePath(), "/r.xml", PutInfoObject.DOCUMENT_SOURCE.CLIENT));
		// The same source is stored a second time under another name in FULL mode, so tests can
		// run one check over both storage modes.
		PutInfoObject full = new PutInfoObject(source.getAbsolutePath(), "/rfull.xml", PutInfoObject.DOCUMENT_SOURCE.CLIENT);
		full.setStorageMode(PutInfoObject.STORAGE_MODE.FULL);
		connection.put(full);
		connection.close();
	}

	/** The tree below the node as text: elements with their attributes, text values. */
	private static String walk(Node node) {
		// A text node gives its value alone, with no name or parentheses.
		if (node.getNodeType() == Node.TEXT_NODE) {
			return node.getNodeValue();
		}
		StringBuilder tree = new StringBuilder(node.getNodeName());
		// Non-element nodes can have null attributes, so the loop only runs when a map is present.
		if (node.getAttributes() != null) {
			for (int i = 0; i < node.getAttributes().getLength(); i++) {
				tree.append(" @").append(node.getAttributes().item(i).getNodeName()).append('=')
						.append(node.getAttributes().item(i).getNodeValue());
			}
		}
		tree.append('(');
		// Each child is followed by a space, so the first a gives "a @id=1(x )" and the empty b
		// gives "b()".
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			tree.append(walk(child)).append(' ');
		}
		return tree.append(')').toString();
	}

	@Test
	public void remoteDomReadsStoredDocuments() throws Exception {
		XTCconnection connection = server.connect();
		// Both storage modes must give the same tree and the same sibling, parent and child
		// navigation.
		for (String name : new String[] { "/r.xml", "/rfull.xml" }) {
			Document document = connection.getDocument(name);
			Element root = document.getDocumentElement();
			assertEquals(name, "r(a @id=1(x ) a @id=2(y b() ) )", walk(root));
			Element second = (Element) root.getLastChild();
			assertEquals("2", second.getAttribute("id"));
			assertEquals("a", second.getPreviousSibling().getNodeName());
			assertEquals("r", second.getParentNode().getNodeName());
			// The last child of the second a is b, which has no children.
			assertNull(second.getLastChild().getFirstChild());
			connection.commitWork();
		}
		connection.close();
	}

	@Test
	public void itemPastTheEndOfAChildListIsNull() throws Exception {
		XTCconnection connection = server.connect();
		// The root has two children at indexes 0 and 1, so index 2 lies past the end and must give
		// null, not an exception.
		assertNull(connection.getDocument("/r.xml").getDocumentElement().getChildNodes().item(2));
		connection.close();
	}

	@Test
	public void documentPositionGivesTheDomFlags() throws Exception {
		XTCconnection connection = server.connect();
		Element root = connection.getDocument("/r.xml").getDocumentElement();
		Node first = root.getFirstChild(), second = root.getLastChild();
		assertEquals(Node.DOCUMENT_POSITION_FOLLOWING, first.compareDocumentPosition(second));
		assertEquals(Node.DOCUMENT_POSITION_PRECEDING, second.compareDocumentPosition(first));
		// The root both contains the second a and comes before it, so both flags are set together.
		assertEquals(Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING,
				root.compareDocumentPosition(second));
		connection.close();
	}

	@Test
	public void deletedNodeIsNotReturnedAgain() throws Exception {
		XTCconnection connection = server.connect();
		try {
			Element second = (Element) connection.getDocument("/r.xml").getDocumentElement().getLastChild();
			Node b = second.getLastChild();
			// Once b is removed, asking it for its parent must throw a DOMException; reaching fail
			// means the node was still found.
			second.removeChild(b);
			b.getParentNode();
			fail("the deleted node was found");
		} catch (DOMException e) {
			// the node is gone
		} finally {
			connection.close();
		}
	}

	@Test
	public void saxStreamsStoredDocument() throws Exception {
		XTCconnection connection = server.connect();
		final StringBuilder events = new StringBuilder();
		// Attributes are written without quotes and the end of the document adds a dot, so the
		// expected string also shows that the empty b arrives as a start and an end event.
		connection.saxParse(connection.getDocument("/r.xml"), new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				events.append('<').append(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					events.append(' ').append(attributes.getQName(i)).append('=').append(attributes.getValue(i));
				}
				events.append('>');
			}

			public void endElement(String uri, String localName, String qName) {
				events.append("</").append(qName).append('>');
			}

			public void characters(char[] ch, int start, int length) {
				events.append(ch, start, length);
			}

			public void endDocument() {
				events.append('.');
			}
		});
		assertEquals("<r><a id=1>x</a><a id=2>y<b></b></a></r>.", events.toString());
		File copy = new File(folder.getRoot(), "copy.xml");
		// Given a local path, getDocument writes the stored document to that file; the trimmed
		// text must equal DOC exactly.
		connection.getDocument("/rfull.xml", copy.getAbsolutePath());
		assertEquals(DOC, new String(Files.readAllBytes(copy.toPath()), "UTF-8").trim());
		connection.close();
	}

	@Test
	public void missingDocumentIsReported() throws Exception {
		XTCconnection connection = server.connect();
		try {
			connection.getDocument("/nothing.xml");
			fail();
		} catch (XTCexception e) {
			// The message must name the document that was asked for.
			assertTrue(e.getMessage(), e.getMessage().contains("/nothing.xml"));
		}
		connection.close();
	}

	private static String answer(HttpURLConnection http) throws IOException {
		// For an error status, getInputStream throws, so the body of a non-200 reply is read from
		// the error stream.
		InputStream in = (http.getResponseCode() == 200) ? http.getInputStream() : http.getErrorStream();
		// The \A delimiter makes the scanner return the whole stream as one token; an empty body
		// leaves only the status and a space.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = http.getResponseCode() + " " + (scanner.hasNext() ? scanner.next() : "");
		in.close();
		return body;
	}

	@Test
	public void httpRunsProceduresWithParameters() throws Exception {
		String base = "http://localhost:" + server.httpPort + "/rpc/execute/";
		String vocabulary = answer((HttpURLConnection) new URL(base + "listvocabulary?param1=/r.xml").openConnection());
		// The vocabulary listing has lines of the form "number: name", starting with entry 0, xtc,
		// and it must include the element name a.
		assertTrue(vocabulary, vocabulary.startsWith("200 0: xtc\n") && vocabulary.contains(": a\n"));

		HttpURLConnection post = (HttpURLConnection) new URL(base + "xpathscan").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		// The form body is URL-encoded: %3D is = and %22 is a double quote, so param2 is
		// //a/@id="2", which matches exactly one node.
		out.write("param2=//a/@id%3D%222%22&param1=/r.xml".getBytes("UTF-8"));
		out.close();
		String scan = answer(post);
		assertTrue(scan, scan.startsWith("200 Required ") && scan.endsWith(" for 1 matches"));

		// With no procedure name after execute/, the server answers 500.
		String missing = answer((HttpURLConnection) new URL(base).openConnection());
		assertTrue(missing, missing.startsWith("500 ") && missing.contains("Missing URL appendix"));
		String noParameter = answer((HttpURLConnection) new URL(base + "bufferinfo").openConnection());
		assertTrue(noParameter, noParameter.startsWith("500 ")
				&& noParameter.contains("Wrong number of parameters: 0 given, 1 expected."));
	}
}
