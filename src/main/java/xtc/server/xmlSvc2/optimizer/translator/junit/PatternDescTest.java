package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;

/**
 * Test for testing the desc axis evaluation for pattern matches
 * on the ab pattern.
 */
public class PatternDescTest {
    
    private A rootOfTree = null;
    private TranslationWalker walker = null;
    
    /** 
     * Test setUp. Creates the tree the pattern is matched against.
     */
    @Before
    public void setUp() throws Exception {
        walker = new TranslationWalker();
        //root node
        rootOfTree = new A(null, "a1");
        B b1 = new B(rootOfTree, "b1");
        rootOfTree.addChild(b1);
        //level two
        A a2 = new A(rootOfTree, "a2");
        rootOfTree.addChild(a2);
        A a3 = new A(b1, "a3");
        b1.addChild(a3);
        B b2 = new B(b1, "b2");
        b1.addChild(b2);
        //level three
        B b3 = new B(a3, "b3");
        a3.addChild(b3);
    }
    
    @Test
    public void aBDescTest(){
        ABPattern pattern = new ABPattern();
        walker.register(pattern);
        walker.traverse(rootOfTree, null);
        System.out.println("ABDescPattern found "
                + pattern.getMatchesCount() + " matches" );
        // The direct A-to-B parent links in this tree are a1/b1 and a3/b3.
        Assert.assertTrue(pattern.getMatchesCount()==2);
    }
    
    public void tearDown() throws Exception {
        rootOfTree = null;
        walker = null;
    }

}
