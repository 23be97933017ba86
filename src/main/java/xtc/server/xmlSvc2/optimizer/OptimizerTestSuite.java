package xtc.server.xmlSvc2.optimizer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import xtc.server.xmlSvc2.optimizer.plans.SearchSpaceTest;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtilTest;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerTest;

/**
 * The Testsuite for the Optimizer test cases.
 * All test cases that need to be executed must be
 * listed here.
 */
public class OptimizerTestSuite {
	
	public static void main(String[] args) {
		// Only the classes listed here are run; add new optimizer test classes to this array.
		Class<?>[] cls = {
				TransformationUtilTest.class,
				TransformerTest.class,
				SearchSpaceTest.class
		};
		// Runs all listed classes, and a failure does not stop the run; the summary below reports
		// the counts.
		Result result = JUnitCore.runClasses(cls);
		
		System.out.println("Running all test cases for the query optimizer:\n" +
								"-----------------------------------------------\n" +
								"Tests were successful: " + result.wasSuccessful() + "\n" +
								"#Run:\t\t\t" + result.getRunCount() + "\n" +
								"#Failed:\t\t" + result.getFailureCount() + "\n" +
								"#Ignored:\t\t" + result.getIgnoreCount());
	}

}
