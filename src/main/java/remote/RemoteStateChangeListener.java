/*
 * Callback for RemoteStateChangeEvent that is Serializable, and whose single method may throw
 * RemoteException.
 */
package remote;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.EventListener;

public interface RemoteStateChangeListener extends EventListener, Serializable
{
	public void remoteStateChanged(RemoteStateChangeEvent event) throws RemoteException;
}
