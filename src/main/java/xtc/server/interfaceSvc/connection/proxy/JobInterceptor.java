package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.Method;

import xtc.server.taSvc.thread.JobScheduler;

/**
 * The given object is executed by an worker thread taken from the thread pool.
 *
 */
public class JobInterceptor extends Interceptor {

	/** The scheduler to invoke jobs with. */
	protected final JobScheduler scheduler;

	/** Creates an new JobInterceptor. */
	public JobInterceptor(final Object impl, final JobScheduler scheduler) {
		super(impl);
		this.scheduler = scheduler;
	}

	/**
	 * Forwards the given call with the given arguments to the scheduler as a job and returns its
	 * result, or rethrows the throwable of the job if it was not successful.
	 */
	@Override
	public Object interceptCall(final Method method, final Object[] args) throws Throwable {
		// Like ClientInterceptor but without connection handling: no transaction is prepared
		// around the call.
		final DynamicInvocationJob job = new DynamicInvocationJob(this.impl, method, args);
		// On true the return value is handed back, otherwise the job's stored throwable is
		// rethrown.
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
