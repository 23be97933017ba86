package xtc.driver;

import java.rmi.Naming;
import java.rmi.RemoteException;

import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.driver.jcr.JcrRmi;

/**
 * Base for driver connections. Every server call passes connectionID, and close() sets it to null,
 * so calls made after close() send a null ID.
 */
public abstract class AbstractConnection implements Connection {

	/**
	 * Current transaction type (1 = read-only, 2 = read-write).
	 */
	protected int transactionType = 2;

	/**
	 * Host of the connection.
	 */
	protected String host = null;

	/**
	 * Port of the connection.
	 */
	protected int port = 0;

	/**
	 * ID of the connection.
	 */
	protected XTCconnectionID connectionID = null;

	/**
	 * Current directory path.
	 */
	protected String currentDirectoryPath = "/";

	/**
	 * Reference to the xtcApiRmi service.
	 */
	protected XTCapiRmi xtcApiRmi = null;
	
	/**
	 * Reference to the xtcDomRmi service.
	 */
	protected XTCdomRmi xtcDomRmi = null;
	
	/**
	 * Reference to the JCR RMI service.
	 */
	protected JcrRmi jcrRmi = null;
	
	/**
	 * Indicates whether updating statements are autocommitted.
	 */
	protected boolean singleStatementCommit;
	
	/**
	 * Response thread for polling.
	 */
	protected XTCconnection.ResponseThread responseThread = null;

	/**
	 * Maximal number of results which a query returns at once.
	 */
	protected int maxQueryTokens = 10;
	
	/*********************	
	 * Methods
	 *********************/
	/**
	 * Constructor.
	 * 
	 * @param host host where server listens.
	 * @param port port where server listens.
	 * @param connectionID ID of the connection.
	 * @param xtcApiRmi the RMI service. 
	 * @throws XTCexception
	 */
	protected AbstractConnection(String host, int port, XTCconnectionID connectionID, XTCapiRmi xtcApiRmi)
	throws XTCexception {
		// Check arguments.
		if (host == null || host.isEmpty() || port <= 0 || connectionID == null || xtcApiRmi == null)
			throw new XTCexception("Please provide valid arguments for the method getConnection");
		
		// Initialize.
		this.host = host;
		this.port = port;
		this.connectionID = connectionID;
		this.xtcApiRmi = xtcApiRmi;	
		
		// Get RMI references.
		try {
			// Both services are looked up on the same host and port, under the fully qualified
			// interface name. Any failure, including a failed cast, becomes one XTCexception and
			// the cause is dropped.
			this.xtcDomRmi = (XTCdomRmi) Naming.lookup("rmi://"+host+":"+port+"/"+XTCdomRmi.class.getName());			
			this.jcrRmi = (JcrRmi) Naming.lookup("rmi://"+host+":"+port+"/"+JcrRmi.class.getName());			
		} catch(Exception e) {
			throw new XTCexception("Could not establish a connection to the XTC server. " +
			"Make sure that the server is running and the connection parameters provided as input are correct.");		
		}
	}
	
	public void beginWork(String message) throws XTCexception {
		try {
			// transactionType is read when the transaction begins, so setReadonly only affects
			// transactions begun later.
			xtcApiRmi.beginWork(connectionID, transactionType, message);
		} catch (RemoteException re) {
			// Only the message text of the RemoteException is carried over.
			throw new XTCexception(re.getMessage());
		}
	}
	
	public void commitWork() throws XTCexception {
		try {
			xtcApiRmi.commitWork(connectionID);
		} catch (RemoteException re) {
			throw new XTCexception(re.getMessage());
		}
	}

	public void rollbackWork() throws XTCexception {
		try {
			xtcApiRmi.rollbackWork(connectionID);
		} catch (RemoteException re) {
			throw new XTCexception(re.getMessage());
		}
	}

	public void close() {
		try {
			// Logout failures are ignored so close() never throws. The ID is cleared even when
			// logout failed.
			xtcApiRmi.logout(connectionID);
		} catch (Exception e) {
		}
		
		// Close connection.
		connectionID = null;
	}
	
	public void setIsolationLevel(int isolationLevel) throws XTCexception {
		// Only levels 0 to 4 are accepted. Others are rejected here, before any remote call.
		if (isolationLevel != 0
			&& isolationLevel != 1
			&& isolationLevel != 2 
			&&	isolationLevel != 3 
			&& isolationLevel != 4)
			
			throw new XTCexception("Invalid isolation level.");
		
		try {
            xtcApiRmi.setIsolationLevel(connectionID,isolationLevel);
        } catch (RemoteException re) {
            throw new XTCexception(re);
        }        
	}
	
	public int getIsolationLevel() throws XTCexception {
		try {
			return xtcApiRmi.getIsolationLevel(connectionID);
        } catch (RemoteException re) {
            throw new XTCexception(re);
        }        
	}

	public void setReadonly(boolean on) {
		if (on) {
			// 1 means read-only and 2 means read-write; the default is read-write.
			transactionType = 1;
		} else {
			transactionType = 2;
		}
	}

	public boolean isReadonly() {
		return transactionType == 1;
	}

	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	/**********************************
	 * Internal methods
	 **********************************/	
	/**
	 * Constructor.
	 * 
	 */
	protected AbstractConnection() {	
	}
	
}
