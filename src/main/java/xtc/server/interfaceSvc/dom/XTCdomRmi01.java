/*
 * Resolves a named document for a client connection: it takes the transaction of the connection's
 * session, looks up the document's locator within that transaction, and wraps both in a new remote
 * document. Each call builds a separate remote document object; only the two managers passed to
 * the constructor are shared between calls.
 */
package xtc.server.interfaceSvc.dom;

import java.rmi.RemoteException;

import xtc.driver.XTCconnectionID;
import xtc.driver.dom.XTCdomRmi;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;

//--------------------------------------------------------------------------
/**
 * Hands out remote documents to clients. 
 * 
 */
public class XTCdomRmi01 implements XTCdomRmi {
	
	static final long serialVersionUID = 1L;
	
	//------------------------------------------------------------------------
	
	/** the meta data manager */
	private final MetaDataMgr metaDataMgr;
	
	/** the connection manager */
	private final ConnectionManager connectionManager;
	
	//------------------------------------------------------------------------
	
	/**
	 * Constructor.
	 * 
	 * @param metaDataMgr the meta data manager to use
	 * @param connectionManager the connection manager to use
	 */
	public XTCdomRmi01(MetaDataMgr metaDataMgr, ConnectionManager connectionManager) {
		this.metaDataMgr = metaDataMgr;
		this.connectionManager = connectionManager;
	}

	//------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 * @throws RemoteException 
	 */
	@Override
	public RemoteDocumentImpl getDocument(XTCconnectionID connectionID, String name) throws RemoteException {
	  try {
	    // The transaction comes first because the locator lookup runs inside it, and the remote
	    // document reuses it for all node access.
	    XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
	    Locator<?> locator = metaDataMgr.getLocator(transaction, name);
	    // Creating a UnicastRemoteObject subclass exports it for remote calls.
	    return new RemoteDocumentImpl(connectionID, transaction, locator);
	  } catch (ServerException e) {
	    // Only the message is carried over, not the cause.
	    throw new RemoteException(e.getMessage());
    }
	}
}
