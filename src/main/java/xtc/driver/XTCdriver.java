package xtc.driver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.Naming;

import xtc.driver.api.XTCapiRmi;

/**
 * Entry point of the driver: opens connections to an XTC server, which binds its remote API in
 * the RMI registry at host:port under the API's interface name, checks whether a server is
 * reachable, and asks a server to stop.
 */
public final class XTCdriver {

	/** What a client sends to the stop port of the server to stop it. */
	public static final String STOP_REQUEST = "STOP";

	/** What the server answers once it has stopped. */
	public static final String STOP_REPLY = "STOPPED";

	/**
	 * Only static methods; instances are never made.
	 */
	private XTCdriver() {
	}

	/**
	 * Logs in at the server and returns a new connection.
	 * 
	 * @throws XTCexception if the server cannot be reached or refuses the login
	 */
	public static XTCconnection getConnection(String host, int port, String username, String password)
			throws XTCexception {
		// The port must be positive. No upper bound is checked here.
		if (host == null || host.isEmpty() || port <= 0) {
			throw new XTCexception("Please provide valid arguments for the method getConnection");
		}
		XTCapiRmi xtcApiRmi = lookup(host, port);
		XTCconnectionID connectionID;
		try {
			// Any failure of the remote call, a refused login included, is wrapped with its cause.
			connectionID = xtcApiRmi.login(username, password);
		} catch (Exception e) {
			throw new XTCexception("Login at the XTC server failed.", e);
		}
		return new XTCconnection(host, port, connectionID, xtcApiRmi);
	}

	/**
	 * Checks whether a server answers at host:port.
	 * 
	 * @return true if the server answered, false if it cannot be reached
	 * @throws XTCexception for an invalid host or port
	 */
	public static boolean ping(String host, int port) throws XTCexception {
		if (host == null || host.isEmpty() || port <= 0) {
			throw new XTCexception("Please provide a valid host and port.");
		}
		try {
			// The version is fetched only as a round trip. Any failure, a lookup failure included,
			// means unreachable.
			lookup(host, port).getVersion();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Asks the server listening for stop requests at host:port to stop, and waits until it has.
	 * 
	 * @throws XTCexception if no server listens there or it did not confirm the stop
	 */
	public static void stop(String host, int port) throws XTCexception {
		// No connect or read timeout is set, so a server that accepts but never answers blocks
		// this call.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port));
			// Autoflush on println sends the request before the read below starts waiting.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out.println(STOP_REQUEST);
			// readLine gives null when the server closes without a line, and that null then
			// appears in the message.
			String reply = in.readLine();
			if (!STOP_REPLY.equals(reply)) {
				throw new XTCexception(String.format("The server at %s:%s did not stop: %s", host, port, reply));
			}
		} catch (IOException e) {
			// Only the message of the I/O error is kept, not the exception as cause.
			throw new XTCexception(String.format("Could not stop the server at %s:%s: %s", host, port, e.getMessage()));
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	private static XTCapiRmi lookup(String host, int port) throws XTCexception {
		try {
			return (XTCapiRmi) Naming.lookup("rmi://" + host + ":" + port + "/" + XTCapiRmi.class.getName());
		} catch (Exception e) {
			throw new XTCexception("Could not establish a connection to the XTC server. "
					+ "Make sure that the server is running and the connection parameters provided as input are correct.");
		}
	}
}
