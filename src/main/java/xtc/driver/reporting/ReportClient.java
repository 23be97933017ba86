package xtc.driver.reporting;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for the reporting client to access the running XTC driver.
 * 
 */
public interface ReportClient extends Remote {

	/**
	 * Sends a metadata string to the remote reporting client.
	 */
	public void sendString(String stringValue) throws RemoteException;

	/**
	 * Sends a generic report event.
	 */
	public void sendEvent(Reportable<?> event, long index)
			throws RemoteException;
}
