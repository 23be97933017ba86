/*
 * Pulls nodes from a remote SaxSource in chunks and hands them out one at a time. The constructor
 * fetches the first chunk, and hasNext fetches again once the current chunk is used up, so a fetch
 * that returns an empty list ends iteration. RemoteException from fetching becomes XTCexception.
 */
package xtc.driver.sax;

import java.rmi.RemoteException;
import java.util.List;

import xtc.driver.XTCexception;
import xtc.driver.XTCnode;

/**
 * Remote client stub for the sax handler.
 * 
 */
public class RemoteSaxStream implements SaxStream {

	private final SaxSource source;
	private List<XTCnode> buffer;
	private int bufferSize;
	private int currentPos;

	public RemoteSaxStream(SaxSource source) throws XTCexception {
		this.source = source;
		fill();
	}

	private void fill() throws XTCexception {
		try {
			buffer = source.next();
			bufferSize = buffer.size();
			currentPos = 0;
		} catch (RemoteException e) {
			throw new XTCexception(e);
		}
	}

	@Override
	public void close() {
		try {
			source.close();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasNext() throws XTCexception {
		// A used-up chunk triggers one more fetch; an empty result resets both counters to zero,
		// so false is returned.
		if (currentPos == bufferSize) {
			fill();
		}

		return currentPos < bufferSize;
	}

	@Override
	public XTCnode next() throws XTCexception {
		// Going through hasNext makes next refill across chunk boundaries.
		if (!hasNext()) {
			throw new XTCexception("No more nodes left");
		}
		return buffer.get(currentPos++);
	}

}
