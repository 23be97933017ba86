/*
 * Runs the four pattern test classes in one JUnitCore call and prints a summary of success and of
 * the run, failed and ignored counts; the arguments are not read.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class PatternEngineTestSuite {
	
	/**
	 * Runner for the pattern engine test environment
	 * @param args not used
	 */
	public static void main (String[] args){
		Class<?>[] classes = {
				PatternABCDTest.class,
				PatternABCTest.class,
				PatternABTest.class,
				PatternDescTest.class
		};
		
		// Test failures are collected in the Result rather than thrown, so the summary still
		// prints when tests fail.
		Result result = JUnitCore.runClasses(classes);
		
		System.out.println("\n\nRunning all test cases for the query optimizer:" +
				"\n-----------------------------------------------" +
				"\nTests were successful: " + result.wasSuccessful() +
				"\n#Run:\t\t\t" + result.getRunCount() + 
				"\n#Failed:\t\t" + result.getFailureCount() +
				"\n#Ignored:\t\t" + result.getIgnoreCount()
		);          
	}
}
