package xtc.driver.xquery;

import java.util.Iterator;

import javax.xml.stream.XMLStreamReader;

/**
 * The result of a query: its items, also readable as one XML stream.
 */
public interface Sequence extends Iterable<Item> {

	/**
	 * Ends the use of the sequence; it can throw like the other calls.
	 */
	public void close() throws XQueryException;

	/** Returns the number of items. */
	public int count() throws XQueryException;

	/** Returns the result as XML stream. */
	public XMLStreamReader getAsStream() throws XQueryException;

	/** Returns the item at the given (zero-based) position. */
	public Item getItem(int position) throws XQueryException;

	/**
	 * Overridden only so that the declared iterator has Item elements; unlike the other methods it
	 * declares no XQueryException.
	 */
	@Override
	public Iterator<Item> iterator();
}
