/*
 * Runs three optimizer test classes with JUnitCore inside one test, and fails with their failure
 * list unless all of them pass.
 */
package xtc.server.xmlSvc2.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import xtc.server.xmlSvc2.optimizer.plans.SearchSpaceTest;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtilTest;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerTest;

/**
 * The optimizer test suite of the main source (OptimizerTestSuite) passes.
 */
public class OptimizerSuiteTest {

	@Test
	public void optimizerTestSuitePasses() {
		Result result = JUnitCore.runClasses(TransformationUtilTest.class, TransformerTest.class,
				SearchSpaceTest.class);
		assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
		// Eighteen is the total run count of the three classes, so a test that is dropped or
		// ignored also fails this check.
		assertEquals(18, result.getRunCount());
	}
}
