package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * Factory class to generate proxy objects.
 *
 */
public class ProxyService {

	/** The scheduler to invoke jobs with. */
	private JobScheduler scheduler;

	/** The connection manager to prepare transactions. */
	private ConnectionManager connectionManager;

	/** Creates a new instance. */
	public ProxyService(final ConnectionManager connectionManager, final JobScheduler scheduler) {
		this.scheduler = scheduler;
		this.connectionManager = connectionManager;
	}

	/** Creates Proxy-objects based on the given class and the specified proxy-type. */
	@SuppressWarnings("unchecked")
	public <T> T createProxy(final ProxyType proxyType, final Object impl,
			final Class<T> interfaceClazz) {
		InvocationHandler handler = null;
		// Selecting timer or invocationCounter fails here, when the proxy is created, not on its
		// first call.
		switch (proxyType) {
		case jobworker:
			handler = new JobInterceptor(impl, this.scheduler);
			break;
		case clientInterceptor:
			handler = new ClientInterceptor(impl, this.connectionManager, this.scheduler);
			break;
		case timer:
			throw new RuntimeException("Not implemented yet");
		case invocationCounter:
			throw new RuntimeException("Not implemented yet");
		case callprinter:
			handler = new CallPrinterInterceptor(impl);
			break;
		default:
			break;
		}
		// The proxy implements only interfaceClazz and is defined in impl's class loader; the cast
		// is unchecked because newProxyInstance returns Object.
		return (T) Proxy.newProxyInstance(impl.getClass().getClassLoader(),
				new Class[] { interfaceClazz }, handler);
	}

}
