/*
 * Serves the remote client API on the server side. Most methods turn the caller's connection ID
 * into a Session through the ConnectionManager, take that session's transaction, and pass the work
 * to the MetaDataMgr (documents, blobs, directories, indexes, queries) or to the Session itself
 * (transaction control, isolation level, lock depth, current directory). Caught ServerException
 * and IOException failures become a RemoteException with the message "Internal server error" and
 * the original as its cause. Streams sent by the client are wrapped by RMIInputStreamFactory with
 * no compression and a 16384-byte buffer before they are parsed or stored. Session-based calls
 * need a connection ID that came from login.
 */
package xtc.server.interfaceSvc.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.DocumentSource;
import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCxqueryResult;
import xtc.driver.api.XTCapiRmi;
import xtc.driver.transfer.compression.Compression;
import xtc.driver.transfer.stream.RMIInputStream;
import xtc.driver.transfer.stream.RMIInputStreamFactory;
import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.interfaceSvc.connection.Session;
import xtc.server.metaData.Collection;
import xtc.server.metaData.external.PSNode;
import xtc.server.metaData.external.PSNodeBuilder;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * Holds only the two shared managers and a configured limit. Per-connection state, such as the
 * open transaction and the current directory, lives in the Session objects reached through
 * connectionManager.
 */
public class XTCapiRmi01 implements XTCapiRmi {
	static final long serialVersionUID = 1L;

	private MetaDataMgr metaDataMgr = null;
	private ConnectionManager connectionManager;
	
	int maxConnections;
		
	public XTCapiRmi01(MetaDataMgr metaDataMgr, ConnectionManager connectionManager) {
		this.metaDataMgr = metaDataMgr;
		this.connectionManager = connectionManager;
		maxConnections = Config.getInteger("xtc.server.interfaceSvc.connection.maxConnections");
	}

	@Override
	public String getVersion() throws RemoteException {
		// Returns a fixed string and never looks up a session, so a client can call it before
		// login.
		return "R0.12.4";
	}
	
	@Override
	public XTCconnectionID login(String username, String password)
			throws RemoteException {
		try {
			// The returned connection ID is what every later session-based call passes back to
			// find its Session.
			return connectionManager.login(username, password);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void ping(XTCconnectionID connectionID) throws RemoteException {
		connectionManager.ping(connectionID);
	}
	
	@Override
	public void logout(XTCconnectionID connectionID) throws RemoteException {
		connectionManager.logout(connectionID);
	}

	@Override
	public void beginWork(XTCconnectionID connectionID, int transactionType, String transactionName) throws RemoteException {
		try {
			// Only transactionType reaches the session: 1 gives begin(true) and any other value
			// gives begin(false).
			connectionManager.getSession(connectionID).begin(transactionType == 1);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void commitWork(XTCconnectionID connectionID) throws RemoteException {
		try {
			connectionManager.getSession(connectionID).commit();
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void rollbackWork(XTCconnectionID connectionID) throws RemoteException {
		try {
			connectionManager.getSession(connectionID).rollback();
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void setIsolationLevel(XTCconnectionID connectionID, int isolationLevel) throws RemoteException {
		try {
			// The client sends an integer ID, which IsolationLevel.fromID maps to a level.
			// getIsolationLevel returns getID() of the current level, so both directions use the
			// same numbering.
			connectionManager.getSession(connectionID).setIsolationLevel(IsolationLevel.fromID(isolationLevel));
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void setLockDepth(XTCconnectionID connectionID, int lockDepth) throws RemoteException {
		try {
			connectionManager.getSession(connectionID).setLockDepth(lockDepth);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public int getIsolationLevel(XTCconnectionID connectionID) throws RemoteException {
		try {
			return connectionManager.getSession(connectionID).getIsolationLevel().getID();
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public int getLockDepth(XTCconnectionID connectionID) throws RemoteException {
		try {
			return connectionManager.getSession(connectionID).getLockDepth();
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public boolean inTransaction(XTCconnectionID connectionID) throws RemoteException {
		try {
			// Tests checkTransaction() for null instead of calling getTransaction(), which the
			// other methods use to get the transaction they work in.
			return connectionManager.getSession(connectionID).checkTransaction() != null;
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	/**
	 * Older single-document upload. With a client stream, the parser reads the wrapped stream.
	 * Without one, pio.getSource() is opened as a file on the server.
	 */
	@Deprecated
	public void putDocument(XTCconnectionID connectionID, PutInfoObject pio, RMIInputStream in) throws RemoteException {
		try {
			SubtreeParser remoteIn = null;
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			
			if(in != null) {
				remoteIn = new DocumentParser(RMIInputStreamFactory.createInputStream(in, Compression.NONE, 16384));
			} else {
				remoteIn = new DocumentParser(new File(pio.getSource()));
			}
			
			metaDataMgr.putDocument(transaction, pio, remoteIn);
			
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		} catch (IOException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	/**
	 * Three paths. A client-supplied DocumentSource is parsed directly. Otherwise pio.getSource()
	 * is a server path: a directory has each of its .xml files stored, and a plain file is stored
	 * once.
	 */
	@Override
	public void putDocument(XTCconnectionID connectionID, PutInfoObject pio, DocumentSource source) throws RemoteException {
		try {
			SubtreeParser remoteIn = null;
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			
			if(source != null) {
				remoteIn = new DocumentParser(source);
				metaDataMgr.putDocument(transaction, pio, remoteIn);
			} else {
				File sourceFile = new File(pio.getSource());
				// java.rmi.RemoteException extends IOException. The exception thrown here
				// therefore reaches the IOException catch below and is rewrapped as "Internal
				// server error", with this message kept in the cause.
				if(!sourceFile.exists() || !sourceFile.canRead()) throw new RemoteException(getClass().getName() + " [put]: Server-side path unavailable: " + sourceFile.getAbsolutePath());
				if(sourceFile.isDirectory()) {
					// listFiles is not recursive, so subdirectories are not searched. The
					// endsWith(".xml") test is case-sensitive, so a file named "A.XML" is skipped.
					File[] files = sourceFile.listFiles();
					ArrayList<String> fileNames = new ArrayList<String>(files.length);
					for(int i=0; i<files.length; i++)
						if(files[i].getName().endsWith(".xml")) fileNames.add(files[i].getAbsolutePath());

					// An empty selection is rejected before any document is stored. Like the path
					// check above, it is rewrapped by the IOException catch.
					if(fileNames.size() == 0) throw new RemoteException(getClass().getName() + " [put]: no .xml files found.");
					// single documents go into the directory of the target, as the client's current directory
					String targetDirectory = pio.getTarget().substring(0, pio.getTarget().lastIndexOf('/') + 1);
					
					// targetDirectory is worked out once, before the loop, because SINGLE mode
					// overwrites pio's target on every pass. For target "/db/docs/a.xml",
					// lastIndexOf('/') is 8, so the prefix is "/db/docs/". A target without '/'
					// gives -1 + 1 = 0 and an empty prefix.
					for(String fileName : fileNames) {
						// One DocumentParser serves the whole directory: the first file creates
						// it, and later files are switched in with setNewSource.
						if(remoteIn == null) {
							remoteIn = new DocumentParser(new File(fileName));
						} else {
							((DocumentParser) remoteIn).setNewSource(new File(fileName));
						}
						
						// In SINGLE mode each file gets its own target, the prefix plus its file
						// name. For example, "/data/in/x.xml" with prefix "/db/docs/" becomes
						// "/db/docs/x.xml". In other modes every file is stored with the same
						// unchanged target.
						if(pio.getCollectionMode() == PutInfoObject.COLLECTION_MODE.SINGLE) {
							// The names come from getAbsolutePath. Where paths use '/', the
							// substring after the last '/' is taken. Otherwise File.getName()
							// extracts the name.
							if(fileName.contains("/")) {
								pio.setTarget(targetDirectory + fileName.substring(fileName.lastIndexOf("/") + 1));
							} else {
								pio.setTarget(targetDirectory + new File(fileName).getName());
							}
						}
						
						// All files are stored in the session's one transaction, each with the
						// same pio object.
						metaDataMgr.putDocument(transaction, pio, remoteIn);
					}
				} else {
					remoteIn = new DocumentParser(new File(pio.getSource()));
					metaDataMgr.putDocument(transaction, pio, remoteIn);
				}
			}
			
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		} catch (IOException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	@Override
	public void loadDocument(XTCconnectionID connectionID, PutInfoObject pio, RMIInputStream in) throws RemoteException {
		try {
			InputStream remoteIn = null;
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();

			if(in != null) {
				remoteIn = RMIInputStreamFactory.createInputStream(in, Compression.NONE, 16384);
			}
			
			metaDataMgr.loadDocument(transaction, remoteIn, pio.getTarget(), pio.getCntNo());
			
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		} catch (IOException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	

	@Override
	public void createIndex(XTCconnectionID connectionID, String storedDocumentPath, String indexDefinition) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			
			Collection<?> collection = metaDataMgr.getCollection(transaction, storedDocumentPath);
			collection.getIndexController().createIndex(transaction, indexDefinition);
			
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void deleteIndex(XTCconnectionID connectionID, String documentPath, int indexID) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			
			Collection<?> collection = metaDataMgr.getCollection(transaction, documentPath);
			
			// Scans the collection's index definitions in order, drops the first one whose ID
			// matches, and returns at once.
			for(SingleIdxDefinition indexDefinition : collection.get(transaction, Indexes.class).getIdxDefinitions()) {
				if(indexID == indexDefinition.getID()) {
					collection.getIndexController().dropIndex(transaction, indexDefinition);
					return;
				}
			}
			
			// Reached only when no definition has the requested ID. The message names the ID and
			// the document path.
			throw new RemoteException(String.format("Index %s for document '%s' not found.", indexID, documentPath));
			
		} catch (DocumentException e) {
			throw new RemoteException("Internal server error", e);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void putBlob(XTCconnectionID connectionID, RMIInputStream in, String destBlobPath, int cntNo) throws RemoteException {
		try {
			InputStream remoteIn = null;
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			
			if(in != null) {
				remoteIn = RMIInputStreamFactory.createInputStream(in, Compression.NONE, 16384);
			}
			
			metaDataMgr.putBlob(transaction, remoteIn, destBlobPath, cntNo);
			
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		} catch (IOException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public DocID getDocID(XTCconnectionID connectionID, String storedDocumentPath) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			// The DocID comes from the locator that MetaDataMgr resolves for the path within the
			// session's transaction.
			return metaDataMgr.getLocator(transaction, storedDocumentPath).getID();
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public RMIInputStream getBlob(XTCconnectionID connectionID, String storedBlobPath) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			
			// The blob is read inside the session's transaction, and its stream is wrapped into an
			// uncompressed RMIInputStream for the client to pull from.
			return RMIInputStreamFactory.createFromStream(metaDataMgr.getBlob(transaction, storedBlobPath).read(transaction), Compression.NONE);
			
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		} catch (IOException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	
	@Override
	public void rename(XTCconnectionID connectionID, String oldNamePath, String newNamePath) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();			
			metaDataMgr.rename(transaction, oldNamePath, newNamePath);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}

	@Override
	public void delete(XTCconnectionID connectionID, String storedNamePath) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();			
			metaDataMgr.delete(transaction, storedNamePath);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}

	@Override
	public void createDirectory(XTCconnectionID connectionID, String newDirectoryPath) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();			
			metaDataMgr.createDirectory(transaction, newDirectoryPath);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void removeDirectory(XTCconnectionID connectionID, String directoryPath) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();			
			// Uses the same MetaDataMgr.delete as delete(), so documents and directories are
			// removed by one code path.
			metaDataMgr.delete(transaction, directoryPath);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public void renameDirectory(XTCconnectionID connectionID, String oldDirectoryPath, String newDirectoryPath)
			throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();			
			// Uses the same MetaDataMgr.rename as rename().
			metaDataMgr.rename(transaction, oldDirectoryPath, newDirectoryPath);
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}

	@Override
	public boolean changeDirectory(XTCconnectionID connectionID, String directory) throws RemoteException {
		try {
			Session session = connectionManager.getSession(connectionID);
			XTCtransaction transaction = session.getTransaction();			
			
			// The session's current directory changes only when the path is a directory. Otherwise
			// false is returned and the previous value stays in place.
			if(!metaDataMgr.isDirectory(transaction, directory)) return false;
			
			// Stores the path exactly as the client gave it; this method does not normalize it.
			session.setCurrentDirectory(directory);
			return true;
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}

	@Override
	public String getCurrentDirectory(XTCconnectionID connectionID) throws RemoteException {
		try {
			return connectionManager.getSession(connectionID).getCurrentDirectory();
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public XTCxqueryResult executeXQuery(XTCconnectionID connectionID, String query, XTCxqueryResult.ResultType type, boolean explain) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			// Converts the driver's result type to the server's, runs the query, and converts the
			// server result back into a driver result, all within the same transaction.
			return InterfaceUtil.buildDriverXqueryResult(transaction, metaDataMgr.executeXQuery(
					transaction, query, 
					InterfaceUtil.buildServerResultType(type), explain));
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}
	
	@Override
	public XTCxqueryResult execute(XTCconnectionID connectionID, String procedureName, String... params) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			// The procedure name and its string parameters are passed unchanged. The result is
			// converted like an XQuery result.
			return InterfaceUtil.buildDriverXqueryResult(
					transaction,
					metaDataMgr.executeProcedure(transaction, procedureName, params));
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
	}

	@Override
	public PSNode getPathSynopsis(XTCconnectionID connectionID, String documentName) throws RemoteException {
		try {
			XTCtransaction transaction = connectionManager.getSession(connectionID).getTransaction();
			
			Collection<?> collection = metaDataMgr.getCollection(transaction, documentName);
			
			// Only elementless collections have a path synopsis. Any other collection is rejected
			// before a snapshot is attempted.
			if(!ElCollection.class.isInstance(collection)) throw new RemoteException(String.format("Document %s is not stored elementless.", documentName));
					
			PSNodeBuilder builder = new PSNodeBuilder();
			// The snapshot fills the builder, and the builder's root node becomes the result.
			ElCollection.class.cast(collection).getPathSynopsis().snapshot(transaction, builder);
			
			return builder.getRoot();
		} catch (ServerException e) {
			throw new RemoteException("Internal server error", e);
		}
		
	}
	

	@Override
	public String changeAutoIndexMode(String autoindexMode) throws RemoteException {
		
		// Takes no connection ID, so the change is not tied to a session. The returned string is
		// whatever the AutoIndexManager returns.
		return metaDataMgr.getAutoIndexMgr().changeAutoIndexMode(autoindexMode);
	}

	@Override
	public String getAutoIndexMode() throws RemoteException {
		metaDataMgr.getAutoIndexMgr();
		// The mode is read from the static AutoIndexManager.autoIndexMode field, so every
		// connection sees the same value.
		return AutoIndexManager.autoIndexMode.toString();
	}
}
