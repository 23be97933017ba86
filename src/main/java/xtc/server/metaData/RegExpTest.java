/*
 * Tests the conversion that PathRegExpProcessor performs from its readable path pattern syntax
 * into a matching pattern. Each test sets a readable pattern on a fresh processor, created in
 * setUp, and then checks either the generated pattern string or a match.
 */
package xtc.server.metaData;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;

import xtc.server.util.PathRegExpProcessor;

public class RegExpTest extends TestCase {

	PathRegExpProcessor regexp;
	
	/**
	 * JUnit4TestAdapter runs the JUnit 4 annotated methods even though the class extends the JUnit
	 * 3 TestCase.
	 */
	public static Test suite() {
		return new JUnit4TestAdapter(RegExpTest.class);
	}

	public RegExpTest(String name) {
		super(name);
	}

	@Before
	public void setUp() {
		regexp = new PathRegExpProcessor();
	}
	@org.junit.Test
	public void testConvertReadFriendly2PatternChild() {
		// Child-only steps are expected to convert unchanged, so the output equals the input.
		String input_s = "c1c2c3c4c4";
		String output_s = "c1c2c3c4c4";
		regexp.setReadFriendlyPattern(input_s);
		assertTrue(regexp.getPatternString().equals(output_s));
	}
	
	@org.junit.Test
	public void testConvertReadFriendly2PatternDescendent() {
		String input_s = "c1c2d*";
		// The test expects the pattern built from c1c2d* to match c1c2c4c5c6c3, a path that
		// continues past c1c2.
		String output_s = "c1c2c4c5c6c3";
		regexp.setReadFriendlyPattern(input_s);
		// Both strings are only printed for inspection; the assertion checks the match and does
		// not compare them.
		System.out.println(output_s);
		System.out.println(regexp.getPatternString());
		assertEquals(true, regexp.match(output_s));
	}

	@After
	public void tearDown() {
		regexp = null;
	}
}
