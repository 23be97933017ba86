/*
 * Exercises two utility lists. DoublyLinkedList is linked through node objects the caller creates:
 * nodes are inserted at either end or before a given node, touch moves a node to the front, and
 * removal clears the node's own links. TwinArrayList keeps two parallel lists and sorting by
 * either one reorders the other the same way, keeping equal entries in their insertion order.
 */
package xtc.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;

/**
 * The lists the buffer policies and the query operators build on.
 */
public class ListsTest {

	@Test
	public void doublyLinkedListKeepsItsOrderAndEnds() {
		DoublyLinkedList list = new DoublyLinkedList();
		DoublyLinkedList.NodeImpl a = new DoublyLinkedList.NodeImpl(), b = new DoublyLinkedList.NodeImpl(),
				c = new DoublyLinkedList.NodeImpl(), d = new DoublyLinkedList.NodeImpl();
		list.addFirst(a); // a
		list.addLast(b); // a b
		list.insertBefore(a, c); // c a b
		list.insertBefore(b, d); // c a d b
		assertSame(c, list.peekFirst());
		assertSame(b, list.peekLast());
		assertSame(d, a.getNext());
		assertSame(a, d.getPrev());
		assertEquals(4, list.size());

		// touch moves b from the end to the front, so d becomes the last node.
		list.touch(b); // b c a d
		assertSame(b, list.peekFirst());
		assertSame(d, list.peekLast());
		assertNull(b.getPrev());
		assertNull(d.getNext());

		list.remove(d); // b c a
		list.remove(b); // c a
		assertSame(c, list.peekFirst());
		assertSame(a, list.peekLast());
		assertNull(c.getPrev());
		assertNull(a.getNext());
		// A removed node's links are cleared, not left pointing into the list.
		assertNull(d.getPrev());
		assertEquals(2, list.size());
		list.remove(c);
		list.remove(a);
		// Removing every node leaves both ends null and the size zero.
		assertNull(list.peekFirst());
		assertNull(list.peekLast());
		assertEquals(0, list.size());
	}

	@Test
	public void twinArrayListSortsBothListsAlike() {
		TwinArrayList<Integer, String> twins = new TwinArrayList<Integer, String>();
		twins.add(3, "c");
		twins.add(1, "a1");
		twins.add(2, "b");
		twins.add(1, "a2");
		// Sorting on the first list moves each second-list entry with its partner.
		twins.sortBasedOnL1(Comparator.<Integer> naturalOrder());
		assertEquals(Arrays.asList(1, 1, 2, 3), twins.getL1());
		// equal entries keep their order
		assertEquals(Arrays.asList("a1", "a2", "b", "c"), twins.getL2());
		// The first 2 sits at index 2, after the two 1s.
		assertEquals(2, twins.indexOfL1(2));
		// Reverse order on the second list gives c, b, a2, a1, so a1 ends at index 3 and the first
		// list reads 3, 2, 1, 1.
		twins.sortBasedOnL2(Comparator.<String> reverseOrder());
		assertEquals(Arrays.asList(3, 2, 1, 1), twins.getL1());
		assertEquals("a1", twins.getL2(3));
	}
}
