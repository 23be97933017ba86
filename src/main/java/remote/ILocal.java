package remote;

import streaming.state.StreamingState;

/**
 * Local variant of {@link IRemote IRemote} whose methods do not throw
 * {@link java.rmi.RemoteException RemoteException}.
 */
public abstract class ILocal implements IRemote 
{	
	/**
	 * Narrowing the throws clause lets in-process callers, such as the sensors, call these methods
	 * without handling RemoteException.
	 */
	@Override public abstract void startStreaming();
	@Override public abstract void stopStreaming();
	@Override public abstract void resetMonitoring();
	@Override public abstract int addCheckpoint();	
	@Override public abstract streaming.state.StreamingState getStreamingState();
	@Override public abstract int getCheckpoint();
	public abstract MonitoringState getMonitoringState();
}
