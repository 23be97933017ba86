package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.AAPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;

/**
 * Simple JUnit Test class for the Pattern class using simple matches.
 * This test checks only for pattern AA and not for other patterns
 * to test if the reduction to the pattern AA preserves the pattern 
 * and does not mask matches. 
 */
public class PatternABTest {
    
    A rootOfTree = null;
    TranslationWalker walker = null;

    /**
     * Test case setUp creates a simple example of a linear access path 
     * with an simple additional one.
     */
    @Before
    public  void setUp() throws Exception {    
        walker = new TranslationWalker();
        //root node
        rootOfTree = new A(null, "a1");
        B b1 = new B(rootOfTree, "b1");
        rootOfTree.addChild(b1);
        A a2 = new A(rootOfTree, "a2");
        rootOfTree.addChild(a2);
        //second level
        A a3 = new A(b1, "a3");
        b1.addChild(a3);
        B b2 = new B(b1, "b2");
        b1.addChild(b2);
        //third level
        A a4 = new A(a3, "a4");
        a3.addChild(a4);
    }
    
    @After
    public void tearDown() throws Exception{
        rootOfTree = null;
        walker = null;
    }
    
    @Test
    public void aaTest(){
        AAPattern pattern = new AAPattern();
        walker.register(pattern);
        walker.traverse(rootOfTree, null);
        walker.unregister(pattern);
        // The direct A-to-A links are a1/a2 and a3/a4. a3 below b1 does not count, because its
        // parent is a B.
        Assert.assertTrue(pattern.getMatchesCount() == 2);
    }

}
