package remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import sensor.Sensor;
import sensor.remote.CheckpointSensor;
import sensor.remote.MonitoringStateSensor;
import sensor.remote.StreamingStateSensor;
import streaming.state.StreamingState;

/**
 * The monitored side: holds the streaming state, the monitoring state and the checkpoint counter,
 * and is bound in an RMI registry on localhost, where a {@link MonitoringClient} finds it. After
 * every call it prints the values of its sensors.
 */
public class MonitoringServer extends ILocal
{
	/**
	 * The initial values match what a reset while stopped produces: STOPPED streaming, RESET
	 * monitoring, checkpoint 0.
	 */
	private StreamingState streamingState = StreamingState.STOPPED;
	private MonitoringState monitoringState = MonitoringState.RESET;
	private int checkpoint = 0;
	
	/**
	 * The sensors receive this server during field initialization; report prints them in this
	 * array order.
	 */
	private final Sensor[] sensors = { new CheckpointSensor(this), new StreamingStateSensor(this),
			new MonitoringStateSensor(this) };
	
	private Registry registry;
	
	@Override
	public synchronized void startStreaming()
	{
		streamingState = StreamingState.STARTED;
		monitoringState = MonitoringState.RUNNING;
		report("start");
	}
	
	@Override
	public synchronized void stopStreaming()
	{
		streamingState = StreamingState.STOPPED;
		// Only RUNNING turns into STOPPED; stopping while RESET keeps RESET, so a state without
		// data never claims to keep data.
		if (monitoringState == MonitoringState.RUNNING)
		{
			monitoringState = MonitoringState.STOPPED;
		}
		report("stop");
	}
	
	/**
	 * Drops the checkpoints; while streaming, recording goes on from scratch.
	 */
	@Override
	public synchronized void resetMonitoring()
	{
		checkpoint = 0;
		// A reset while STARTED goes straight back to RUNNING, because data keep arriving; while
		// STOPPED it goes to RESET.
		monitoringState = (streamingState == StreamingState.STARTED) ? MonitoringState.RUNNING
				: MonitoringState.RESET;
		report("reset");
	}
	
	@Override
	public synchronized int addCheckpoint()
	{
		// A plain int counter; only resetMonitoring sets it back to 0.
		checkpoint++;
		report("checkpoint");
		return checkpoint;
	}
	
	@Override
	public synchronized StreamingState getStreamingState()
	{
		return streamingState;
	}
	
	@Override
	public synchronized int getCheckpoint()
	{
		return checkpoint;
	}
	
	@Override
	public synchronized MonitoringState getMonitoringState()
	{
		return monitoringState;
	}
	
	/**
	 * @return the sensors of checkpoint, streaming state and monitoring state
	 */
	public Sensor[] getSensors()
	{
		return sensors;
	}
	
	/**
	 * Called only from the synchronized mutators, so the lock is held while the sensors are read
	 * and the line is printed.
	 */
	private void report(String call)
	{
		StringBuilder line = new StringBuilder(call).append(':');
		for (Sensor sensor : sensors)
		{
			line.append(' ').append(sensor.getClass().getSimpleName()).append('=')
					.append(sensor.getValue()).append(" [").append(sensor.getMinValue())
					.append("..").append(sensor.getMaxValue()).append(']');
		}
		System.out.println(line);
	}
	
	/**
	 * Creates a registry on localhost:port and binds this object in it under name.
	 */
	public void bind(int port, String name) throws RemoteException
	{
		// The registry and the exported object both listen only on the loopback address, so other
		// hosts cannot connect.
		RMIServerSocketFactory localhostOnly = new RMIServerSocketFactory()
		{
			@Override
			public ServerSocket createServerSocket(int port) throws IOException
			{
				return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
			}
		};
		registry = LocateRegistry.createRegistry(port, null, localhostOnly);
		// Port 0 lets RMI pick a free port for the object; rebind replaces any earlier binding
		// under the same name.
		registry.rebind(name, UnicastRemoteObject.exportObject(this, 0, null, localhostOnly));
	}
	
	/**
	 * Unbinds this object and shuts its registry down.
	 */
	public void unbind() throws RemoteException
	{
		// force=true unexports the object even while calls are in progress.
		UnicastRemoteObject.unexportObject(this, true);
		if (registry != null)
		{
			UnicastRemoteObject.unexportObject(registry, true);
			registry = null;
		}
	}
	
	public static void main(String[] args) throws RemoteException
	{
		if (args.length < 2)
		{
			System.out.println("USAGE: java PROGRAMNAME rmiPort rmiName");
			System.exit(-1);
		}
		// Set before bind, so the stubs handed to clients carry "localhost" as their host.
		System.setProperty("java.rmi.server.hostname", "localhost");
		MonitoringServer server = new MonitoringServer();
		// A port that is not a number throws NumberFormatException here, before anything is bound.
		server.bind(Integer.parseInt(args[0]), args[1]);
		System.out.println("Bound '" + args[1] + "' at localhost:" + args[0]);
	}
}
