package xtc.driver.xquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

import xtc.driver.XTCnode;
import xtc.driver.dom.Node;

/**
 * Items live in an in-memory list. Once the sequence is closed, count, getItem, getAsStream and
 * add all throw.
 */
final class SequenceImpl implements Sequence {
	private ArrayList<Item> items = null;
	private boolean closed = false;
	private SequenceType sequenceType;
	private XMLStreamReader xmlReader;

	/**
	 * A null type is rejected, so every sequence has a SequenceType.
	 */
	SequenceImpl(SequenceType sequenceType) throws XQueryException {
		if (sequenceType == null) {
			throw new XQueryException("Cannot create untyped sequence");
		}
		items = new ArrayList<Item>();
		this.sequenceType = sequenceType;
	}

	/**
	 * Each node adds one item built from its value, an attribute item with its name for an
	 * attribute node and a string item for any other, and an empty collection gives an empty
	 * sequence. If one item fails, construction stops and the cause is attached.
	 */
	SequenceImpl(SequenceType sequenceType, Collection<XTCnode> nodes) throws XQueryException {
		this(sequenceType);
		// TODO: How to create an XMLStreamReader w.o. of the resultset???
		for (XTCnode node : nodes) {
			try {
				// TODO: Add node.getParent() etc.
				items.add(node.getType() == Node.NODETYPE_ATTRIBUTE
						? new ItemImpl(node.getName(), node.getValue(), ItemType.NODETYPE_ATTRIBUTE)
						: new ItemImpl(node.getValue(), ItemType.ANY_ATOMIC_TYPE_STRING));
			} catch (XQueryException e) {
				throw new XQueryException("Could not create sequence", e);
			}
		}
	}

	@Override
	public void close() throws XQueryException {
		// Closing is one-way. A second close throws instead of being ignored.
		if (!closed) {
			closed = true;
		} else {
			throw new XQueryException("Cannot close closed sequence");
		}
	}

	@Override
	public int count() throws XQueryException {
		if (!closed) {
			return items.size();
		} else {
			throw new XQueryException("Cannot get the number of elements in Sequence due to closed sequence");
		}
	}

	@Override
	public XMLStreamReader getAsStream() throws XQueryException {
		// The reader is checked first, so a closed sequence with no reader reports the missing
		// reader.
		if (xmlReader == null) {
			throw new XQueryException("Could not get XMLStreamReader");
		}
		if (!closed) {
			return xmlReader;
		} else {
			throw new XQueryException("Cannot get stream from closed sequence");
		}
	}
	
	void setXMLStreamReader(XMLStreamReader xmlReader) {
		this.xmlReader = xmlReader;
	}

	@Override
	public Item getItem(int position) throws XQueryException {
		if (!closed) {
			// Positions are zero-based. An out-of-range position raises the unchecked
			// IndexOutOfBoundsException, not XQueryException.
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			} else {
				throw new IndexOutOfBoundsException();
			}
		} else {
			throw new XQueryException("Cannot get Item " + position + " from closed sequence");
		}
	}

	@Override
	public Iterator<Item> iterator() {
		return new SequenceIterator<Item>();
	}
	
	void add(Item item) throws XQueryException {
		if (!closed) {
			items.add(item);
		} else {
			throw new XQueryException("Cannot add item to sequence because it is closed");
		}
	}
	
	private final class SequenceIterator<E> implements Iterator<E> {
		int count = 0;
		@Override
		public boolean hasNext() {
			if (count < items.size()) {
				return true;
			} else
				return false;
		}

		@Override
		@SuppressWarnings("unchecked")
		public E next() {
			E res = null;
			if (count < items.size()) {
				res = (E) items.get(count);
				count++;
				return res;
			} else
				return null;
		}

		@Override
		public void remove() {
			// removes the element last returned by next()
			if (count > 0 && count <= items.size()) {
				// count is one past the last element returned. Stepping it back makes the next
				// call return the element that shifted into the removed slot.
				items.remove(count - 1);
				count--;
			}
		}
	}
}
