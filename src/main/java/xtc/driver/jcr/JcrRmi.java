package xtc.driver.jcr;

import java.rmi.Remote;
import java.rmi.RemoteException;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

/**
 * Remote interface for node access by Dewey ID and subtree appends. The server binds it in its
 * RMI registry under this interface's fully qualified name.
 */
public interface JcrRmi extends Remote {

	/** Parses the fragment and appends it under the given node. */
	public void appendSubtree(XTCconnectionID connectionID, XTCnode refNode, String fragment)
			throws RemoteException;

	/** Returns the root path of the given node. */
	public String getRootPath(XTCconnectionID connectionID, XTCnode refNode) throws RemoteException;

	/** Returns the node with the given Dewey ID (string form). */
	public XTCnode getNodeByDeweyID(XTCconnectionID connectionID, String deweyID) throws RemoteException;
}
