package xtc.server.interfaceSvc.connection;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import xtc.driver.XTCconnectionID;
import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.driver.jcr.JcrRmi;
import xtc.server.interfaceSvc.api.XTCapiRmi01;
import xtc.server.interfaceSvc.connection.proxy.ProxyService;
import xtc.server.interfaceSvc.connection.proxy.ProxyType;
import xtc.server.interfaceSvc.dom.XTCdomRmi01;
import xtc.server.interfaceSvc.http.rpc.ProcedureServlet;
import xtc.server.interfaceSvc.jcr.JcrRmiImpl;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * The connection manager the server starts with. The remote interfaces are bound in an RMI
 * registry on the configured port, each under the fully qualified name of its interface, where
 * the driver looks them up: XTCapiRmi and JcrRmi run each call as a job of the transaction
 * manager's scheduler with the session prepared and cleaned up around it; XTCdomRmi runs its
 * calls as jobs only, so that a document handed out keeps the transaction it was read in until
 * the connection's next call ends it. The HTTP interface (procedures under /rpc/execute/) runs
 * in a Jetty server on its own port.
 */
public class ConnectionManager01 implements ConnectionManager {

	private static final Logger log = Logger.getLogger(ConnectionManager01.class);

	/** Port of the RMI registry. */
	public static final String RMI_PORT = "xtc.server.interfaceSvc.rmi.port";

	/** Port of the HTTP interface. */
	public static final String HTTP_PORT = "xtc.server.interfaceSvc.http.port";

	/** Maximum number of open connections. */
	public static final String MAX_CONNECTIONS = "xtc.server.interfaceSvc.connection.maxConnections";

	private final XTCtaMgr taMgr;

	private final MetaDataMgr metaDataMgr;

	private final int maxConnections;

	/**
	 * The sessions by connection number; find checks the key too.
	 */
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();

	private final SecureRandom random = new SecureRandom();

	/** Number of the next connection. */
	private int nextConnectionNo = 1;

	private Registry registry;

	/** The objects exported for RMI. */
	private final List<Remote> exported = new ArrayList<Remote>();

	private Server httpServer;

	public ConnectionManager01(XTCtaMgr taMgr, MetaDataMgr metaDataMgr) {
		this.taMgr = taMgr;
		this.metaDataMgr = metaDataMgr;
		// The limit is read once, when the manager is built; login compares against this copy.
		this.maxConnections = Config.getInteger(MAX_CONNECTIONS);
	}

	@Override
	public synchronized XTCconnectionID login(String username, String password) throws ServerException {
		// Only open sessions count, so a logout frees a place. With a limit of 10 and 10 sessions
		// open, the 11th login fails; a limit of 0 or less refuses every login.
		if (sessions.size() >= maxConnections) {
			throw new ServerException("Maximum number of %s connections reached.", maxConnections);
		}
		// Numbers are handed out from 1 upward under the monitor, so two logins never get the same
		// number. The random key sets the full ID apart from others, and find rejects an ID whose
		// key does not match.
		XTCconnectionID connectionID = new XTCconnectionID(nextConnectionNo++, random.nextInt());
		Session session = new Session(connectionID, taMgr);
		sessions.put(connectionID.ID, session);
		log.info(String.format("Connection %s opened for user %s.", connectionID, username));
		return connectionID;
	}

	/**
	 * Takes the monitor and nothing else; an unknown or closed connection raises no error here.
	 */
	@Override
	public synchronized void ping(XTCconnectionID connectionID) {
	}

	@Override
	public void logout(XTCconnectionID connectionID) {
		Session session;
		// Only the map change is made under the manager's monitor. The rollback below runs outside
		// it, so logins and lookups of other connections do not wait for it.
		synchronized (this) {
			session = find(connectionID);
			if (session != null) {
				sessions.remove(connectionID.ID);
			}
		}
		// A second logout of the same ID, or one with a wrong key, finds no session and does
		// nothing.
		if (session != null) {
			try {
				// terminate is set, so a transaction begun by the client is rolled back too. A
				// failure is only logged, and the session is gone either way.
				session.cleanup(false, true);
			} catch (ServerException e) {
				log.error(String.format("Rollback at the logout of connection %s failed.", connectionID), e);
			}
			log.info(String.format("Connection %s closed.", connectionID));
		}
	}

	@Override
	public synchronized Session getSession(XTCconnectionID connectionID) throws ServerException {
		Session session = find(connectionID);
		if (session == null) {
			throw new ServerException("Unknown connection %s; please connect again.", connectionID);
		}
		return session;
	}

	/** Returns the session of the connection, or null; the key must match too. */
	private Session find(XTCconnectionID connectionID) {
		// A null ID counts as unknown. The whole ID is compared, so the right number with another
		// key gives null as well.
		Session session = (connectionID == null) ? null : sessions.get(connectionID.ID);
		return (session != null && session.getConnectionID().equals(connectionID)) ? session : null;
	}

	@Override
	public synchronized void prepare(XTCconnectionID connectionID) throws ServerException {
		// Only checks that the connection is known, and throws otherwise.
		getSession(connectionID);
	}

	@Override
	public void cleanup(XTCconnectionID connectionID, boolean success, boolean terminate) throws ServerException {
		Session session;
		synchronized (this) {
			// The session is ended outside the monitor, for the same reason as in logout.
			session = find(connectionID);
		}
		// a logout during the call has ended the session already
		if (session != null) {
			session.cleanup(success, terminate);
		}
	}

	@Override
	public synchronized void startClientInterfaces() throws ServerException {
		ProxyService proxyService = new ProxyService(this, taMgr.getScheduler());
		XTCapiRmi api = proxyService.createProxy(ProxyType.clientInterceptor, new XTCapiRmi01(metaDataMgr,
				this), XTCapiRmi.class);
		XTCdomRmi dom = proxyService.createProxy(ProxyType.jobworker, new XTCdomRmi01(metaDataMgr, this),
				XTCdomRmi.class);
		JcrRmi jcr = proxyService.createProxy(ProxyType.clientInterceptor, new JcrRmiImpl(taMgr,
				metaDataMgr, this), JcrRmi.class);

		int rmiPort = Config.getInteger(RMI_PORT);
		try {
			// A port that is already in use fails here, and the catch then unexports whatever was
			// exported so far.
			registry = LocateRegistry.createRegistry(rmiPort);
			bind(XTCapiRmi.class, api);
			bind(XTCdomRmi.class, dom);
			bind(JcrRmi.class, jcr);
		} catch (RemoteException e) {
			// The monitor is reentrant, so calling the synchronized stop from here is allowed.
			stopClientInterfaces();
			throw new ServerException(e, "Starting the RMI interface on port %s failed.", rmiPort);
		}
		log.info(String.format("RMI interface listening on port %s.", rmiPort));

		int httpPort = Config.getInteger(HTTP_PORT);
		httpServer = new Server(httpPort);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		// The servlet finds its collaborators as context attributes, keyed by class name.
		context.setAttribute(MetaDataMgr.class.getName(), metaDataMgr);
		context.setAttribute(ConnectionManager.class.getName(), this);
		context.setAttribute(XTCtaMgr.class.getName(), taMgr);
		context.addServlet(new ServletHolder(new ProcedureServlet()), "/rpc/execute/*");
		httpServer.setHandler(context);
		try {
			httpServer.start();
		} catch (Exception e) {
			// The RMI interface is already up and is stopped too, so a failed start leaves nothing
			// listening.
			stopClientInterfaces();
			throw new ServerException(e, "Starting the HTTP interface on port %s failed.", httpPort);
		}
		log.info(String.format("HTTP interface listening on port %s.", httpPort));
	}

	private void bind(Class<? extends Remote> interfaceClass, Remote object) throws RemoteException {
		// Port 0 lets the RMI runtime pick the port of each object. The object is recorded before
		// rebind, so it is still unexported if rebind fails.
		Remote stub = UnicastRemoteObject.exportObject(object, 0);
		exported.add(object);
		registry.rebind(interfaceClass.getName(), stub);
	}

	@Override
	public synchronized void stopClientInterfaces() throws ServerException {
		// Each step checks what was started, so this works after a partial start and when called
		// twice.
		if (httpServer != null) {
			try {
				httpServer.stop();
			} catch (Exception e) {
				log.error("Stopping the HTTP interface failed.", e);
			}
			httpServer = null;
		}
		for (Remote object : exported) {
			try {
				// force is true, so the object is unexported even while calls to it are running.
				UnicastRemoteObject.unexportObject(object, true);
			} catch (NoSuchObjectException e) {
				// not exported any more
			}
		}
		exported.clear();
		if (registry != null) {
			try {
				// Unexporting the registry releases its port, so a later start can create one on
				// the same port.
				UnicastRemoteObject.unexportObject(registry, true);
			} catch (NoSuchObjectException e) {
				// not exported any more
			}
			registry = null;
		}
	}

	@Override
	public void shutdown() throws ServerException {
		// The IDs are copied under the monitor and logged out afterwards. logout takes the monitor
		// itself and removes from the map, which would break an iteration over sessions.
		List<XTCconnectionID> connectionIDs = new ArrayList<XTCconnectionID>();
		synchronized (this) {
			for (Session session : sessions.values()) {
				connectionIDs.add(session.getConnectionID());
			}
		}
		for (XTCconnectionID connectionID : connectionIDs) {
			logout(connectionID);
		}
	}
}
