package xtc.server.xmlSvc2.optimizer.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import xtc.server.xmlSvc2.optimizer.translator.junit.PatternABCDTest;
import xtc.server.xmlSvc2.optimizer.translator.junit.PatternABCTest;
import xtc.server.xmlSvc2.optimizer.translator.junit.PatternABTest;
import xtc.server.xmlSvc2.optimizer.translator.junit.PatternDescTest;

/**
 * The pattern engine test suite of the main source (PatternEngineTestSuite) passes.
 */
public class PatternEngineTest {

	@Test
	public void patternEngineTestSuitePasses() {
		Result result = JUnitCore.runClasses(PatternABCDTest.class, PatternABCTest.class,
				PatternABTest.class, PatternDescTest.class);
		// The failures form the message, so a broken pattern test shows its cause here.
		assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
		// This pins the total number of tests in the four classes: adding or removing one there
		// means updating the 6.
		assertEquals(6, result.getRunCount());
	}
}
