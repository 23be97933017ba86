package xtc.driver.sax;

import java.rmi.RemoteException;
import java.util.List;

import xtc.driver.XTCexception;
import xtc.driver.XTCnode;

/**
 * Implementation of a SaxStream which gets the nodes via RMI
 * from a SaxSource.
 */
public class RemoteSaxStream implements SaxStream {

	/**
	 * The reference to the SaxSource object.
	 * 
	 */
	private final SaxSource source;

	/**
	 * The current buffer of nodes sent by the source.
	 */
	private List<XTCnode> buffer;

	/**
	 * The total size of the buffer.
	 */
	private int bufferSize;

	/**
	 * The current position in the buffer.
	 */
	private int currentPos;

	/**
	 * Constructor which calls the fill method to read the first nodes into the
	 * buffer.
	 * 
	 * @param source
	 *            the reference to the SaxSource object.
	 * @throws XTCexception
	 */
	public RemoteSaxStream(SaxSource source) throws XTCexception {
		this.source = source;
		// The first batch is fetched eagerly, so a failing source surfaces here rather than on the
		// first hasNext.
		fill();
	}

	/**
	 * Replaces the buffer with the next batch from the source and rewinds to its start. An empty
	 * batch ends iteration.
	 */
	private void fill() throws XTCexception {
		try {
			buffer = source.next();
			bufferSize = buffer.size();
			currentPos = 0;
		} catch (RemoteException e) {
			// Remote failures are wrapped so callers see only XTCexception.
			throw new XTCexception(e);
		}// try-catch-block
	}

	@Override
	public void close() {
		try {
			source.close();
		} catch (RemoteException e) {
			// Failures while closing are printed and not rethrown, so close never throws.
			e.printStackTrace();
		}// try-catch-block
	}

	@Override
	public boolean hasNext() throws XTCexception {
		// Once the current batch is used up, the next one is fetched. After the end, every further
		// call asks the source again.
		if (currentPos == bufferSize) {
			fill();
		}

		if (currentPos < bufferSize) {
			return true;
		}

		return false;
	}

	@Override
	public XTCnode next() throws XTCexception {
		if (hasNext())
			return buffer.get(currentPos++);
		throw new XTCexception("No more nodes left");
	}
}
