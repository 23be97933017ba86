package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.Method;

import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * A subclass of {@link Interceptor} that treats method calls as transactions. Each call is run as a
 * {@link ClientInvocationJob}, which prepares the transaction of the connection passed as the first
 * argument and cleans it up after the method call.
 *
 */
public final class ClientInterceptor extends Interceptor {

	/** The scheduler to invoke jobs with. */
	private final JobScheduler scheduler;

	/** The connection manager to prepare transactions. */
	private final ConnectionManager connectionManager;

	/** Creates a new instance. */
	public ClientInterceptor(final Object impl, final ConnectionManager connectionManager,
			final JobScheduler scheduler) {
		super(impl);
		this.scheduler = scheduler;
		this.connectionManager = connectionManager;
	}

	@Override
	public Object interceptCall(final Method method, final Object[] args) throws Throwable {
		// Each proxied call gets its own job, so the result and throwable of concurrent calls stay
		// separate.
		final ClientInvocationJob job = new ClientInvocationJob(this.connectionManager, this.impl,
				method, args);
		// The boolean from schedule decides the outcome: on true the invoked method's return value
		// is handed back, otherwise the throwable stored in the job is rethrown to the proxy
		// caller.
		final boolean successful = this.scheduler.schedule(job, true);
		if (successful) {
			job.getResult();
			return job.getResult();
		} else {
			job.getThrowable().printStackTrace();
			throw job.getThrowable();
		}
	}

}
