package xtc.driver.sax;

import xtc.driver.XTCexception;
import xtc.driver.XTCnode;

/**
 * Client side node stream for the sax parser.
 * 
 */
public interface SaxStream {

	/**
	 * Check if more elements are left.
	 * 
	 * @throws XTCexception
	 */
	public boolean hasNext() throws XTCexception;

	/**
	 * Get the next element.
	 */
	public XTCnode next() throws XTCexception;

	/**
	 * Close the stream to signal that no further calls can be issued to hasNext
	 * or next.
	 */
	public void close();
}
