/*
 * JUnit test that builds a small plan tree and checks that cloning it copies the tree deeply. The
 * tree is a StructuralJoin with id 1 and two Access leaves with ids 2 and 3.
 */
package xtc.server.xmlSvc2.optimizer.plans;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.transformer.Transformer;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerFactory;

public class SearchSpaceTest {
	Transformer transformer;
	StructuralJoin complete;
	
	
	/**
	 * Runs before each test, so every test starts from a fresh, unshared tree.
	 */
	@Before
	public void setUp() throws Exception {
		
		transformer = TransformerFactory.newInstance(null,null);
		
		complete = new StructuralJoin(1);
		Access left   = new Access(2);
		Access right  = new Access(3);
		complete.addChild(left);
		complete.addChild(right);
		// Parent links are set here explicitly, because the test later checks that cloned children
		// point back to their new parent.
		left.setParent(complete);
		right.setParent(complete);
	}

	@After
	public void tearDown() throws Exception {
		transformer = null;
		complete = null;
	}

	/**
	 * Checks that a clone copies the children and re-parents them to the clone.
	 */
	@Test
	public final void testClone() {
		Plan o = complete;
		Plan s = complete.clone();
		
		Assert.assertNotNull(s);
		Assert.assertTrue(s != o);
		// The cloned root must be detached from any parent.
		Assert.assertTrue(s.getParent() == null);
		Assert.assertTrue(s.getChildren().size()==2);
		
		Assert.assertTrue(s.getChildren().get(0).getQgmID() == o.getChildren().get(0).getQgmID());
		Assert.assertTrue(s.getChildren().get(1).getQgmID() == o.getChildren().get(1).getQgmID());
		
		// Children must be new objects that keep their QGM ids, not references shared with the
		// original tree.
		Assert.assertTrue(s.getChildren().get(0) != o.getChildren().get(0));
		Assert.assertTrue(s.getChildren().get(1) != o.getChildren().get(1));
		
		Assert.assertTrue(s.getChildren().get(0).getParent() == s);
		Assert.assertTrue(s.getChildren().get(1).getParent() == s);
	}

}
