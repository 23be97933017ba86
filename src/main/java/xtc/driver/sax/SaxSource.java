package xtc.driver.sax;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import xtc.driver.XTCnode;

/**
 * Remotable interface exposing the iterator functionality of the XTC store to a
 * remote client.
 * 
 */
public interface SaxSource extends Remote {

	/**
	 * Property key for the sax transport size.
	 */
	public static final String SAX_TRANSPORT_SIZE = "xtc.server.interfaceSvc.sax.transportSize";

	/**
	 * Get the next chunk of nodes that a client will process.
	 */
	public List<XTCnode> next() throws RemoteException;

	/**
	 * Closes the stream.
	 */
	public void close() throws RemoteException;
}
