package remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

import streaming.state.StreamingState;

/**
 * Every method may fail with RemoteException because the calls can cross the network through RMI.
 */
public interface IRemote extends Remote 
{
	/**
	 * Starts the streaming process
	 */
	public void startStreaming() throws RemoteException;
	
	/**
	 * Stops the streaming process
	 */
	public void stopStreaming() throws RemoteException;
	
	/**
	 * Resets all monitoring data.
	 */
	public void resetMonitoring() throws RemoteException;
	
	/**
	 * Returns the current {@link streaming.state.StreamingState StreamingState}
	 * @return The current state of streaming
	 */
	public StreamingState getStreamingState() throws RemoteException;
	
	/**
	 * Inserts a checkpoint into the stream.
	 * @return The number of the checkpoint.
	 */
	public int addCheckpoint() throws RemoteException;
	
	/**
	 * Returns the current checkpoint number.
	 * @return the current checkpoint number
	 */
	public int getCheckpoint() throws RemoteException;
}
