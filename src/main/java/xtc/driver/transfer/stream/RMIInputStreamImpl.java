package xtc.driver.transfer.stream;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Default implementation of the RMI input stream. Simply reads the data from
 * the configured local input stream and returns the results in the result
 * object.
 */
public class RMIInputStreamImpl extends UnicastRemoteObject implements
		RMIInputStream {

	/** Input stream of the remote execution. */
	private final InputStream in;
	
	/** Counts the transfered data on the server side */
	private long transfered;

	/**
	 * Constructor
	 * 
	 * @param in
	 *            The input stream used (in a decorator form) to access the data
	 *            on the remote host. (e.g. wrapped in a compression stream)
	 * @throws RemoteException
	 */
	public RMIInputStreamImpl(final InputStream in) throws RemoteException {
		// The UnicastRemoteObject super constructor has already exported this object, which is why
		// it may throw RemoteException.
		this.in = in;
	}

	/* (non-Javadoc)
	 * @see xtc.driver.transfer.stream.RMIInputStream#getTransferedBytes()
	 */
	@Override
	public long getTransferedBytes() {
		return transfered;
	}

	@Override
	public int available() throws RemoteException {
		try {
			return in.available();
		} catch (IOException e) {
			// Only the message is passed on; the original exception type and stack trace do not
			// reach the caller.
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void close() throws RemoteException {
		try {
			in.close();
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void mark(final int readlimit) {
		in.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return in.markSupported();
	}

	@Override
	public int read() throws RemoteException {
		try {
			final int read = in.read();
			// Each single-byte call counts 4 bytes, the size of the returned int, even when it
			// returns -1 at end of stream.
			transfered += 4L; //int is 32 bits long -> 4 byte
			return read;
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public Data read(final int len) throws RemoteException {
		try {
			// Allocates len bytes per call; a negative len throws NegativeArraySizeException,
			// which is not wrapped.
			final byte[] b = new byte[len];
			final int length = in.read(b, 0, len);
			// Sampled after the read, so the reply shows how much more can be read without
			// blocking.
			final int available = in.available();
			final Data data = new Data(b, length, available);
			// end of stream (-1) must not reduce the counter
			if (length > 0) {
				transfered += length;
			}
			return data;
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void reset() throws RemoteException {
		try {
			in.reset();
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public long skip(final long n) throws RemoteException {
		try {
			return in.skip(n);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

}
