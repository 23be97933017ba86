/*
 * Lets callers drive a streaming server through the IRemote operations by forwarding each call
 * unchanged to a server object. That object is either handed in or looked up by name in an RMI
 * registry. The main method reads host, port, registry name and function name from the command
 * line. It builds a client and runs that one call, and it reports failure through exit status -1.
 */
package remote;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;

import streaming.state.StreamingState;
import streaming.state.StreamingStateChangeEvent;
import streaming.state.StreamingStateChangeListener;

/**
 * Client that handles the connection to the server and implements likewise
 * the {@link IRemote IRemote}-interface and repeats all server calls.
 */
public class MonitoringClient implements IRemote, StreamingStateChangeListener 
{	
	private static final long serialVersionUID = -7887928668205107988L;
	
	/**
	 * The Remote Object that accepts the calls of the client.
	 */
	private IRemote serverObject;
	
	private List<StreamingStateChangeListener> stateChangeListeners;
	private final Object streamingStateSemaphore = new Object();
	
	/**
	 * Starts the streaming process on the remote server.
	 */
	@Override
	public void startStreaming()  throws RemoteException
	{
		serverObject.startStreaming();
	}

	/**
	 * Stops the streaming process on the remote server.
	 */
	@Override
	public void stopStreaming() throws RemoteException
	{
		serverObject.stopStreaming();
	}
	
	/**
	 * Returns the current {@link streaming.state.StreamingState StreamingState}
	 * from the remote server.
	 * @return The current state of streaming
	 */
	@Override
	public StreamingState getStreamingState() throws RemoteException
	{
		return serverObject.getStreamingState();
	}

	@Override
	public int getCheckpoint() throws RemoteException 
	{
		return serverObject.getCheckpoint();
	}

	@Override
	public int addCheckpoint() throws RemoteException {
		return serverObject.addCheckpoint();
	}
	
	@Override
	public void resetMonitoring() throws RemoteException {
		serverObject.resetMonitoring();
	}

	
	/**
	 * Each public constructor chains here first, so the listener list exists before serverObject
	 * is assigned.
	 */
	private MonitoringClient()
	{
		stateChangeListeners = new ArrayList<StreamingStateChangeListener>();
	}
	
	public MonitoringClient(IRemote serverObject) throws RemoteException
	{
		this();
		this.serverObject = serverObject;
	}
	
	/**
	 * Looks up the name in the registry at hostname:port. lookup throws NotBoundException if
	 * nothing is bound under that name. The cast fails with ClassCastException if the bound object
	 * is not an IRemote.
	 */
	public MonitoringClient(String hostname, int port, String name) throws RemoteException, NotBoundException
	{
		this();
		Registry registry = LocateRegistry.getRegistry(hostname, port);
		this.serverObject = (IRemote) registry.lookup(name);
	}
	
	/**
	 * Unlike the three-argument form, getRegistry(port) reaches a registry on the local host, so
	 * no hostname is taken.
	 */
	public MonitoringClient(String name, int port) throws RemoteException, NotBoundException
	{
		this();
		Registry registry = LocateRegistry.getRegistry(port);
		this.serverObject = (IRemote) registry.lookup(name);
	}
	
	
	@Override
	public void streamingStateChange(StreamingStateChangeEvent event) 
	{
	}
	
	public static void main(String[] args) 
	{
		String hostname = "";
		String rmiName = "";
		String rmiFunction = "";
		int rmiPort = 0;
		
		// With fewer than four arguments or a non-numeric port, the catch below prints the usage
		// text and exits with -1. For example, "host abc name start" fails in parseInt.
		try
		{
			hostname = args[0];
			rmiPort = Integer.parseInt(args[1]);
			rmiName = args[2];
			rmiFunction = args[3];
		}
		catch (Exception ex)
		{
			System.out.println("USAGE: java PROGRAMNAME rmiHost rmiPort rmiName functionName");
			System.out.println();
			System.out.println("Functions:");
			System.out.println("start");
			System.out.println("stop");
			System.out.println("setCheckpoint");
			System.out.println("getState");
			
			System.exit(-1);
		}
		
		
		try
		{
			MonitoringClient client;
			// Lookup failures land in the outer catch and exit with -1, and so do errors thrown by
			// the remote call itself.
			client = new MonitoringClient(hostname, rmiPort, rmiName);

			if (rmiFunction.equals("start"))
			{
				client.startStreaming();
			}
			else if (rmiFunction.equals("stop"))
			{
				client.stopStreaming();
			}
			else if (rmiFunction.equals("setCheckpoint"))
			{
				// The checkpoint number becomes the process exit status, so a calling script can
				// read it; a checkpoint of 3 exits with 3. The other functions do not call
				// System.exit on success.
				int checkpoint = client.addCheckpoint();
				System.out.println("Checkpoint: " + checkpoint);
				System.exit(checkpoint);
			}
			else if (rmiFunction.equals("getState"))
			{
				StreamingState state = client.getStreamingState();
				System.out.println("State: " + state);
			}
			else
			{
				// Only the four exact, case-sensitive names above are accepted; anything else
				// exits with -1.
				System.out.println("Unknown function name!");
				System.exit(-1);
			}
		} 
		catch (Exception ex) 
		{
			System.out.println("Connection failed!");
			System.out.println(ex.getMessage());
			ex.printStackTrace();
			System.exit(-1);
		}
	}
}
