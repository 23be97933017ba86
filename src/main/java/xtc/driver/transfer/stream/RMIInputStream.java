package xtc.driver.transfer.stream;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * An input stream that is read through RMI: the side holding the data exports it, the other side
 * reads it chunk by chunk (see {@link RMIInputStreamFactory#createInputStream}).
 */
public interface RMIInputStream extends Remote {

	/** Returns the number of bytes read from the stream so far. */
	public long getTransferedBytes() throws RemoteException;

	/**
	 * Every method here is a remote call and may fail with RemoteException.
	 */
	public int available() throws RemoteException;

	public void close() throws RemoteException;

	/**
	 * mark and reset act on the stream held by the exporting side.
	 */
	public void mark(int readlimit) throws RemoteException;

	public boolean markSupported() throws RemoteException;

	/** Reads one byte; -1 at the end of the stream. */
	public int read() throws RemoteException;

	/** Reads up to len bytes. */
	public Data read(int len) throws RemoteException;

	public void reset() throws RemoteException;

	public long skip(long n) throws RemoteException;
}
