package xtc.server.accessSvc.index.impl;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs all the existing B+ index test classes as one suite.
 */
@RunWith(Suite.class)
@SuiteClasses({ BPlusIndexStandardTest.class, BPlusIndexDuplicateTest.class,
	BPlusIndexConcurrencyTest.class })
public class BPlusIndexTest {

    // this class remains intentionally empty
}
