/*
 * Builds a small tree under root a1 and checks the match counts two patterns report when a
 * TranslationWalker walks it. setUp makes a new walker and tree before each test. Each test
 * registers its pattern, traverses from the root with null as the second argument, unregisters it
 * and asserts on the count.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABCPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.APattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.C;

/**
 * JUnitTestCase for testing the Pattern class.
 */
public class PatternABCTest {

    private A rootOfTree = null;
    private TranslationWalker walker = null;

    /*
     * Test setUp. Creates a bushy tree
     */
    @Before
    public void setUp() throws Exception {
        walker = new TranslationWalker();
        //root node
        rootOfTree = new A(null, "a1");
        // Each node gets its parent in the constructor and is then attached with addChild; a1 has
        // children b1 and c1, and b1 has a2 and a3.
        B b1 = new B(rootOfTree, "b1");
        rootOfTree.addChild(b1);
        C c1 = new C(rootOfTree, "c1");
        rootOfTree.addChild(c1);
        //second level
        A a2 = new A(b1, "a2");
        b1.addChild(a2);
        A a3 = new A(b1, "a3");
        b1.addChild(a3);
        //third level
        B b2 = new B(a3, "b2");
        a3.addChild(b2);
        C c2 = new C(a3, "c2");
        a3.addChild(c2);
    }

    @Test
    public void abcTest() {
        ABCPattern pattern = new ABCPattern();
        walker.register(pattern);
        walker.traverse(rootOfTree, null);
        walker.unregister(pattern);
        int matches = pattern.getMatchesCount();
        System.out.println(matches);
        //matches two times (a1/b1 and a3)
        Assert.assertTrue(matches == 2);
    }

    @Test
    public void aTest() {
        APattern pattern = new APattern();
        walker.register(pattern);
        walker.traverse(rootOfTree, null);
        walker.unregister(pattern);
        int matches = pattern.getMatchesCount();
        System.out.println(matches);
        //we should find 3 matches
        Assert.assertTrue(matches == 3);
    }

    @After
    public void tearDown() throws Exception {
        walker = null;
        rootOfTree = null;
    }

}
