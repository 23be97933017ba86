package xtc.driver.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

import xtc.driver.DocID;
import xtc.driver.DocumentSource;
import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCxqueryResult;
import xtc.driver.transfer.stream.RMIInputStream;
import xtc.server.metaData.external.PSNode;

/**
 * The remote API of the XTC server. The server binds it in its RMI registry under this
 * interface's fully qualified name; the driver looks it up there. Every call but login,
 * getVersion and the auto index calls names the connection it belongs to.
 */
public interface XTCapiRmi extends Remote {

	/** Returns the server version. */
	public String getVersion() throws RemoteException;

	/** Opens a connection for the given user and returns its ID. */
	public XTCconnectionID login(String username, String password) throws RemoteException;

	/** Keeps the connection alive. */
	public void ping(XTCconnectionID connectionID) throws RemoteException;

	/** Closes the connection. */
	public void logout(XTCconnectionID connectionID) throws RemoteException;

	/** Begins a transaction (transaction type 1 = read-only, 2 = read-write). */
	public void beginWork(XTCconnectionID connectionID, int transactionType, String transactionName)
			throws RemoteException;

	/**
	 * No transaction handle is passed; like beginWork, this call is tied to the connection alone.
	 */
	public void commitWork(XTCconnectionID connectionID) throws RemoteException;

	public void rollbackWork(XTCconnectionID connectionID) throws RemoteException;

	/** Sets the isolation level (0 to 4) of the next transactions. */
	public void setIsolationLevel(XTCconnectionID connectionID, int isolationLevel) throws RemoteException;

	/**
	 * This applies to the connection, like setIsolationLevel; getLockDepth reads the value back.
	 */
	public void setLockDepth(XTCconnectionID connectionID, int lockDepth) throws RemoteException;

	public int getIsolationLevel(XTCconnectionID connectionID) throws RemoteException;

	public int getLockDepth(XTCconnectionID connectionID) throws RemoteException;

	/** Tells whether the connection runs a transaction. */
	public boolean inTransaction(XTCconnectionID connectionID) throws RemoteException;

	/** Stores a document; a null source makes the server read pio's source from its own disk. */
	public void putDocument(XTCconnectionID connectionID, PutInfoObject pio, DocumentSource source)
			throws RemoteException;

	/** Loads a document analyzed on the client. */
	public void loadDocument(XTCconnectionID connectionID, PutInfoObject pio, RMIInputStream in)
			throws RemoteException;

	/**
	 * Here the index is named by a document path and a definition string; deleteIndex names it by
	 * a document path and an int ID instead.
	 */
	public void createIndex(XTCconnectionID connectionID, String storedDocumentPath, String indexDefinition)
			throws RemoteException;

	public void deleteIndex(XTCconnectionID connectionID, String documentPath, int indexID)
			throws RemoteException;

	/**
	 * The blob content crosses RMI as an RMIInputStream rather than as one array; cntNo is passed
	 * through as given.
	 */
	public void putBlob(XTCconnectionID connectionID, RMIInputStream in, String destBlobPath, int cntNo)
			throws RemoteException;

	public DocID getDocID(XTCconnectionID connectionID, String storedDocumentPath) throws RemoteException;

	/**
	 * The blob is returned as an RMIInputStream, not as its bytes.
	 */
	public RMIInputStream getBlob(XTCconnectionID connectionID, String storedBlobPath) throws RemoteException;

	public void rename(XTCconnectionID connectionID, String oldNamePath, String newNamePath)
			throws RemoteException;

	public void delete(XTCconnectionID connectionID, String storedNamePath) throws RemoteException;

	public void createDirectory(XTCconnectionID connectionID, String newDirectoryPath) throws RemoteException;

	public void removeDirectory(XTCconnectionID connectionID, String directoryPath) throws RemoteException;

	public void renameDirectory(XTCconnectionID connectionID, String oldDirectoryPath, String newDirectoryPath)
			throws RemoteException;

	/** Changes the current directory; false if the directory does not exist. */
	public boolean changeDirectory(XTCconnectionID connectionID, String directory) throws RemoteException;

	public String getCurrentDirectory(XTCconnectionID connectionID) throws RemoteException;

	/**
	 * The result type and the explain flag travel with the query. As with every call here, the
	 * arguments and the result cross RMI, so they must be serializable or remote.
	 */
	public XTCxqueryResult executeXQuery(XTCconnectionID connectionID, String query,
			XTCxqueryResult.ResultType type, boolean explain) throws RemoteException;

	/** Executes the named procedure with the given parameters. */
	public XTCxqueryResult execute(XTCconnectionID connectionID, String procedureName, String... params)
			throws RemoteException;

	/**
	 * PSNode is returned over RMI, so it must be serializable or remote as well.
	 */
	public PSNode getPathSynopsis(XTCconnectionID connectionID, String documentName) throws RemoteException;

	/**
	 * The auto index calls take no connection ID, so the mode they read or change is not tied to
	 * any one connection.
	 */
	public String changeAutoIndexMode(String autoindexMode) throws RemoteException;

	public String getAutoIndexMode() throws RemoteException;
}
