package xtc.server.util;

/**
 * An intrusive doubly linked list: the elements carry their own links (see {@link Node}), so
 * removing or moving an element takes constant time. The first element is the head (most
 * recently added by {@link #addFirst(Node)} or touched), the last one the tail; getNext() leads
 * from the head towards the tail, getPrev() back. A node is in at most one list at a time.
 */
public class DoublyLinkedList {

	/**
	 * An element of a {@link DoublyLinkedList}.
	 */
	public interface Node {
		public Node getNext();

		public Node getPrev();

		public void setNext(Node next);

		public void setPrev(Node prev);
	}

	/**
	 * A plain node, to be extended by classes that need nothing else from their supertype.
	 */
	public static class NodeImpl implements Node {
		private Node next;

		private Node prev;

		public Node getNext() {
			return next;
		}

		public Node getPrev() {
			return prev;
		}

		public void setNext(Node next) {
			this.next = next;
		}

		public void setPrev(Node prev) {
			this.prev = prev;
		}
	}

	private Node first;

	private Node last;

	private int size;

	public void addFirst(Node node) {
		// The node must not be in a list; its old links are overwritten, not unlinked.
		node.setPrev(null);
		node.setNext(first);
		// An empty list has first and last both null; the first node added becomes both.
		if (first != null)
			first.setPrev(node);
		else
			last = node;
		first = node;
		size++;
	}

	public void addLast(Node node) {
		node.setNext(null);
		node.setPrev(last);
		if (last != null)
			last.setNext(node);
		else
			first = node;
		last = node;
		size++;
	}

	/**
	 * Inserts node right before (on the head side of) position, which is in this list.
	 */
	public void insertBefore(Node position, Node node) {
		Node prev = position.getPrev();
		node.setPrev(prev);
		node.setNext(position);
		position.setPrev(node);
		if (prev != null)
			prev.setNext(node);
		else
			first = node;
		// last never changes here, because position stays after node.
		size++;
	}

	/**
	 * Removes node, which is in this list, and clears its links.
	 */
	public void remove(Node node) {
		Node prev = node.getPrev();
		Node next = node.getNext();
		if (prev != null)
			prev.setNext(next);
		else
			first = next;
		if (next != null)
			next.setPrev(prev);
		else
			last = prev;
		// Cleared so the node can be added to a list again and holds no references into this one.
		node.setPrev(null);
		node.setNext(null);
		size--;
	}

	/**
	 * Moves node, which is in this list, to the head.
	 */
	public void touch(Node node) {
		// For the head, removing and re-adding would leave the list unchanged; the check saves the
		// relinking.
		if (node == first)
			return;
		remove(node);
		addFirst(node);
	}

	/**
	 * @return the head, or null if the list is empty
	 */
	public Node peekFirst() {
		return first;
	}

	/**
	 * @return the tail, or null if the list is empty
	 */
	public Node peekLast() {
		return last;
	}

	public int size() {
		return size;
	}
}
