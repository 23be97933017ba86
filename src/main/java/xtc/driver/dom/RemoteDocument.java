package xtc.driver.dom;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import xtc.driver.DocID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;
import xtc.driver.sax.SaxSource;

/**
 * Represents the remote document interface of the XTC DOM.
 */
public interface RemoteDocument extends Remote {
	
	/**
	 * Returns this document as a SaxSource.
	 * @return the sax source
	 * @throws RemoteException
	 */
	public SaxSource getSaxSource() throws RemoteException;
	
	/**
	 * Returns a node of this remote document whose DeweyID is represented
	 * by the specified string.
	 * @param deweyID DeweyID as a string
	 * @return node whose DeweyID is represented by the string
	 * @throws RemoteException
	 */
	public XTCnode getNode(String deweyID) throws RemoteException;
	
	/**
	 * Returns a node of this remote document whose DeweyID is specified.
	 * @param deweyID DeweyID specifying the node
	 * @return node whose DeweyID is specified
	 * @throws RemoteException
	 */
	public XTCnode getNode(XTCdeweyID deweyID) throws RemoteException;
	
	/**
	 * Returns the root node of this remote document.
	 * @return root node of this document
	 * @throws RemoteException
	 */
	public XTCnode getRoot() throws RemoteException;
	
	/**
	 * Appends a new node to this remote document whose nodetype is
	 * specified by the type argument and whose parent node is the node
	 * whose <code>deweyID</code> is specified.
	 * @param deweyID determines the parent node of a new node
	 * @param type determines the nodetype of a new node
	 * @param value determines the value of a new node
	 * @return a new node
	 * @throws RemoteException
	 */
	public XTCnode appendChild(XTCdeweyID deweyID, byte type, String value) throws RemoteException;
	
	/**
	 * Inserts a new node of the given type and value as the preceding sibling of the node with
	 * this Dewey ID.
	 */
	public XTCnode insertBefore(XTCdeweyID deweyID, byte type, String value) throws RemoteException;
	
	/**
	 * Returns the direct children of the node with this Dewey ID; callers wrap each one via
	 * createDomNode.
	 */
	public List<XTCnode> getChildren(XTCdeweyID deweyID) throws RemoteException;
	
	public List<XTCnode> getSubtree(XTCdeweyID deweyID) throws RemoteException;
	
	/**
	 * Sibling, parent and child lookups return null when no such node exists, which callers pass
	 * through as a null DOM node.
	 */
	public XTCnode getParent(XTCdeweyID deweyID) throws RemoteException;
	
	public XTCnode getNextSibling(XTCdeweyID deweyID) throws RemoteException;
	
	public XTCnode getPrevSibling(XTCdeweyID deweyID) throws RemoteException;
	
	public XTCnode getFirstChild(XTCdeweyID deweyID) throws RemoteException;
	
	public XTCnode getLastChild(XTCdeweyID deweyID) throws RemoteException;
	
	public void setAttribute(XTCdeweyID deweyID, String name, String value) throws RemoteException;
	
	public List<XTCnode> getAttributes(XTCdeweyID deweyID) throws RemoteException;
	
	public XTCnode getAttribute(XTCdeweyID deweyID, String name) throws RemoteException;
	
	/**
	 * Changes the stored value in place; callers holding an XTCnode copy must refetch it to see
	 * the change.
	 */
	public void setValue(XTCdeweyID deweyID, String value) throws RemoteException;
	
	public void setName(XTCdeweyID deweyID, String name) throws RemoteException;
	
	/**
	 * Deletes the node specified by the given <code>deweyID</code> from
	 * the underlying document.
	 * @param deweyID DeweyID specifying the node which has to be deleted
	 * @throws RemoteException
	 */
	public void delete(XTCdeweyID deweyID) throws RemoteException;
	
	public DocID getDocID() throws RemoteException;
	
}
