/*
 * JUnit 4 tests for DoublyLinkedList. Before each test, setUp builds a new empty list and two
 * unlinked nodes, so links from one test never carry into another.
 */
package xtc.server.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DoublyLinkedListTest
{
	/**
	 * The list and nodes are rebuilt by setUp and dropped by tearDown around every test.
	 */
	DoublyLinkedList l;

	DoublyLinkedList.NodeImpl n1;
	DoublyLinkedList.NodeImpl n2;

	@Before
	public void setUp() throws Exception
	{
		l = new DoublyLinkedList();
		n1 = new DoublyLinkedList.NodeImpl();
		n2 = new DoublyLinkedList.NodeImpl();
	}

	@After
	public void tearDown() throws Exception
	{
		l = null;
		n1 = null;
		n2 = null;
	}

	@Test
	public final void testAddFirst()
	{
		Assert.assertEquals(Integer.valueOf(l.size()), Integer.valueOf(0));
		l.addFirst(n1);

		// With one node, both of its links stay null and it is both the first and the last
		// element.
		Assert.assertEquals(Integer.valueOf(l.size()), Integer.valueOf(1));
		Assert.assertTrue(n1.getPrev() == null);
		Assert.assertTrue(n1.getNext() == null);
		Assert.assertTrue(l.peekFirst() == n1);
		Assert.assertTrue(l.peekLast() == n1);

		// Adding n2 in front makes it the head and leaves n1 as the tail. They link both ways
		// (n2.next is n1, n1.prev is n2), and the outer ends stay null.
		l.addFirst(n2);
		Assert.assertEquals(Integer.valueOf(l.size()), Integer.valueOf(2));
		Assert.assertTrue(n1.getPrev() == n2);
		Assert.assertTrue(n2.getNext() == n1);
		Assert.assertTrue(n2.getPrev() == null);
		Assert.assertTrue(n1.getNext() == null);
		Assert.assertTrue(l.peekFirst() == n2);
		Assert.assertTrue(l.peekLast() == n1);
	}

	@Test
	public final void testInsertBefore()
	{
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testAddLast()
	{
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testRemove()
	{
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testTouch()
	{
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testPeekFirst()
	{
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testPeekLast()
	{
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testSize()
	{
		Assert.fail("Not yet implemented");
	}

}
