/*
 * Writes a schema and two mail documents into a temporary folder and runs TestParser there as a
 * separate Java process. The valid document must produce no output; the invalid one must report
 * both schema violations, and each run must exit with 0.
 */
package xtc.server.nodeSvc.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.ServerFixture;

/**
 * Runs the TestParser program (SAX validation against mail.xsd in the working directory) on a
 * valid and an invalid document.
 */
public class TestParserTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * mail must contain a string element to, followed by an element date of type xs:date.
	 */
	private static final String SCHEMA = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"mail\"><xs:complexType><xs:sequence><xs:element name=\"to\" type=\"xs:string\"/>"
			+ "<xs:element name=\"date\" type=\"xs:date\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";

	private void write(final String name, final String content) throws Exception {
		final FileWriter out = new FileWriter(new File(temp.getRoot(), name));
		out.write(content);
		out.close();
	}

	/** Runs the program in the temporary folder and returns what it printed. */
	private String run(final String file) throws Exception {
		// The temporary folder serves as the working directory, where TestParser looks for
		// mail.xsd.
		final Process process = ServerFixture.java(temp.getRoot(), TestParser.class.getName(), file);
		final String output = ServerFixture.output(process);
		// Exit code 0 is required even for the invalid document, so the errors show only in the
		// printed output.
		assertEquals(0, process.waitFor());
		return output;
	}

	@Test
	public void documentsAreValidated() throws Exception {
		write("mail.xsd", SCHEMA);
		write("valid.xml", "<mail><to>a@b</to><date>2009-03-02</date></mail>");
		// to is missing and yesterday is not an xs:date, so two different validation errors are
		// expected.
		write("invalid.xml", "<mail><date>yesterday</date></mail>");
		final String valid = run("valid.xml");
		// The output serves as the assertion message; it must be empty once trimmed.
		assertEquals(valid, "", valid.trim());
		final String invalid = run("invalid.xml");
		assertTrue(invalid, invalid.contains("cvc-complex-type.2.4.a"));
		assertTrue(invalid, invalid.contains("cvc-datatype-valid"));
	}
}
