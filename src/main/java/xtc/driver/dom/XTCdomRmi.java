package xtc.driver.dom;

import java.rmi.Remote;
import java.rmi.RemoteException;

import xtc.driver.XTCconnectionID;

/**
 * Remote interface through which clients access remote documents
 * stored in the XTC application server.
 */
public interface XTCdomRmi extends Remote {
	
	/**
	 * Returns a full remote reference to a remote document.
	 *
	 * @param connectionID the connection ID of the connected client
	 * @param document name of the document that should be open
	 * @return a full remote reference to a remote document
	 * @throws RemoteException
	 */
	public RemoteDocument getDocument(XTCconnectionID connectionID, String document)
	throws RemoteException;
	
}
