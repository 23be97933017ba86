/*
 * Builds a fixed four-level tree under root a1 and checks how many matches two patterns report
 * when a TranslationWalker walks it. Before each test, setUp makes a new walker and a new tree, so
 * no counts carry over between tests. Each test registers one pattern, traverses from the root
 * with null as the second argument, unregisters the pattern and then asserts on its match count.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABAPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABCPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.C;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.D;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.E;

/** 
 * JUnit Test Class for testing the Pattern class with serveral complex
 * matching processes.
 */
public class PatternABCDTest {
    
    TranslationWalker walker;
    private A rootOfTree = null;
    
    /**
     * Test case setUp. Creates bushy tree (with paths) where some of them
     * match and some do not match.
     */
    @Before
    public void setUp() throws Exception {
        walker = new TranslationWalker();
        //root node
        rootOfTree = new A(null, "a1");
        // Every node is linked both ways: its parent goes into the constructor and it is then
        // attached with addChild. The first level under a1 is b1, c1 and d1.
        B b1 = new B(rootOfTree, "b1");
        rootOfTree.addChild(b1);
        C c1 = new C(rootOfTree, "c1");
        rootOfTree.addChild(c1);
        D d1 = new D(rootOfTree, "d1");
        rootOfTree.addChild(d1);
        //second level 
        A a2 = new A(b1, "a2");
        b1.addChild(a2);
        E e1 = new E(b1, "e1");
        b1.addChild(e1);
        B b2 = new B(c1, "b2");
        c1.addChild(b2);
        D d2 = new D(c1, "d2");
        c1.addChild(d2);
        //third level
        B b3 = new B(a2, "b3");
        a2.addChild(b3);
        C c2 = new C(a2, "c2");
        a2.addChild(c2);
        E e2 = new E(b2, "e2");
        b2.addChild(e2);
        //fourth level
        A a3 = new A(d2, "a3");
        d2.addChild(a3);
    }

    @Test
    public void aTest() {
        ABCPattern pattern = new ABCPattern();
        walker.register(pattern);
        // The count is read only after the walk has finished and the pattern is unregistered.
        walker.traverse(rootOfTree, null);
        walker.unregister(pattern);
        int matches = pattern.getMatchesCount();
        System.out.println("matches were "+matches +" expected 2");
        //we should find 2 matches
        Assert.assertTrue(matches == 2);
    }
    
    @Test
    public void abaTest() {
        ABAPattern pattern = new ABAPattern();
        walker.register(pattern);
        walker.traverse(rootOfTree, null);
        walker.unregister(pattern);
        int matches = pattern.getMatchesCount();
        System.out.println("matches were "+matches +" expected 1");
        //we should find 1 match
        Assert.assertTrue(matches == 1);
    }

    @After
    public void tearDown() throws Exception {
        walker = null;
        rootOfTree = null;
    }

}
