package xtc.driver.xquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

import xtc.driver.XTCnode;

/**
 * This Impl implements the <code>Sequence</code> interface.
 */
final class SequenceImpl implements Sequence {

	/** The list representing this Sequence. */
	private ArrayList<Item> items = null;

	/** True only if this Sequence has been closed. */
	private boolean closed = false;

	/** The SequenceType of this Sequence. */
	private SequenceType sequenceType;

	/** The representation of this Sequence as an <code>XMLStreamReader</code>. */
	private XMLStreamReader xmlReader;

	/**
	 * Create a new <code>Sequence</code> for the specified
	 * <code>SequenceType</code>.
	 * 
	 * @param sequenceType
	 *            The specified <code>SequenceType</code>
	 * @throws XQueryException
	 *             If the specified SequenceType is null
	 */
	SequenceImpl(SequenceType sequenceType) throws XQueryException {
		if (sequenceType == null)
			throw new XQueryException("Cannot create untyped sequence");
		this.items = new ArrayList<Item>();
		this.sequenceType = sequenceType;
	}

	/**
	 * Creates a new <code>Sequence</code> for the specified
	 * <code>SequenceType</code> and add all the nodes in the collection to this
	 * sequence.
	 * 
	 * @param sequenceType
	 *            The specified <code>SequenceType</code>
	 * @param nodes
	 *            The nodes whose values become the items of this sequence
	 * @throws XQueryException
	 *             If the sequence or one of its items could not be created
	 */
	SequenceImpl(SequenceType sequenceType, Collection<XTCnode> nodes)
			throws XQueryException {
		// Runs the null check on sequenceType before any node is read, so a null type fails
		// without touching the nodes.
		this(sequenceType);
		for (XTCnode node : nodes) {
			try {
				this.items.add(new ItemImpl(node.getValue()));
			} catch (XQueryException e) {
				// Wraps the first failing item and stops; items added before it stay in the list
				// of a sequence that is never returned.
				throw new XQueryException("Could not create sequence", e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.driver.xquery.Sequence#close()
	 */
	public void close() throws XQueryException {
		// Closing twice is an error, not a no-op, so callers must close exactly once.
		if (!closed)
			closed = true;
		else
			throw new XQueryException("Cannot close closed sequence");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.driver.xquery.Sequence#count()
	 */
	public int count() throws XQueryException {
		if (!closed)
			return items.size();
		else
			throw new XQueryException(
					"Cannot get the number of elements in Sequence due to closed sequence");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.driver.xquery.Sequence#getAsStream()
	 */
	public XMLStreamReader getAsStream() throws XQueryException {
		// A missing reader is reported before the closed state, so a closed sequence without a
		// reader gets the "Could not get" message.
		if (xmlReader == null)
			throw new XQueryException("Could not get XMLStreamReader");
		else if (closed) {
			throw new XQueryException("Cannot get stream from closed sequence");
		} else
			return xmlReader;
	}

	/**
	 * Set the <code>XMLStreamReader</code> representation of this sequence.
	 * 
	 * @param xmlReader
	 *            The <code>XMLStreamReader</code> representation of this
	 *            sequence.
	 */
	void setXMLStreamReader(XMLStreamReader xmlReader) {
		// May be called at any time, even after close; getAsStream still refuses a closed
		// sequence.
		this.xmlReader = xmlReader;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.driver.xquery.Sequence#getItem(int)
	 */
	public Item getItem(int id) throws XQueryException {
		if (closed) {
			throw new XQueryException("Cannot get Item " + id
					+ " from closed sequence");
		}

		if (id >= 0 && id < items.size()) {
			return items.get(id);
		}

		// Reached for any negative id or one at or beyond the size; a closed sequence fails
		// earlier with XQueryException instead.
		throw new IndexOutOfBoundsException();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.driver.xquery.Sequence#iterator()
	 */
	public Iterator<Item> iterator() {
		return new SequenceIterator<Item>();
	}

	/**
	 * Add the item to this <code>Sequence</code>.
	 * 
	 * @param item
	 *            The item to add to this sequence.
	 */
	void add(Item item) throws XQueryException {
		if (!closed)
			items.add(item);
		else
			throw new XQueryException(
					"Cannot add item to sequence because it is closed");
	}

	private final class SequenceIterator<E> implements Iterator<E> {

		int count = 0;

		public boolean hasNext() {
			// The iterator never checks the closed flag, so a closed sequence can still be
			// iterated and modified through remove().
			return count < items.size();
		}

		@SuppressWarnings("unchecked")
		public E next() {

			if (count < items.size()) {
				E next = (E) items.get(count);
				count++;

				return next;
			}
			// Past the end this returns null rather than throwing NoSuchElementException, so
			// callers must rely on hasNext().
			return null;
		}

		// removes the item last returned by next()
		public void remove() {
			// Only acts after at least one next(); stepping count back keeps the following next()
			// on the item that moved into the removed slot.
			if (count > 0 && count <= items.size()) {
				items.remove(count - 1);
				count--;
			}
		}

	}
}
