package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xtc.server.taSvc.thread.Job;

/**
 * Job to be invoked by the thread pool. Invokes the given method on the given object with the given
 * arguments. It is intended that the result of the method invocation can be fetched from the job
 * instance or exceptions can be rethrown after schedule has returns control again.
 *
 */
public class DynamicInvocationJob extends Job {

	/** Object to invoke method on. */
	protected final Object impl;

	/** Method to invoke. */
	protected final Method method;

	/** Argument-vector for method. */
	protected final Object[] args;

	/** Return value of method or <code>null</code> if the method is void. */
	protected Object result;

	/** Creates a new instance. */
	public DynamicInvocationJob(final Object impl, final Method method, final Object... args) {
		this.impl = impl;
		this.method = method;
		this.args = args;
	}

	@Override
	public void doWork() throws Throwable {
		// No transaction handling here; only target exceptions are stored, and other reflection
		// errors propagate out of doWork.
		try {
			// If the target throws, its cause becomes the job's throwable and result keeps its
			// initial null.
			this.result = this.method.invoke(this.impl, this.args);
		} catch (final InvocationTargetException e) {
			/*
			 * The initial exception is hidden in an InvocationTargetException. Unwrap and store it.
			 */
			this.setThrowable(e.getCause());
		}

	}

	/**
	 * Method returns the return-value of the invoked method. Only correct after the schedule method
	 * was called on {@link xtc.server.taSvc.thread.JobScheduler} with the itself as an argument.
	 *
	 * @return Result (if any) of the invoked method.
	 */
	public Object getResult() {
		return this.result;
	}

	@Override
	public String toString() {
		// For an impl of class p.Foo, method bar and arguments 1 and "x" this gives "p.Foo#bar
		// ([1,x])".
		return String.format("%s#%s (%s)", this.impl.getClass().getName(), this.method.getName(),
				this.printArgs(this.args));
	}

	/** Creates a string presentation of the given argument-vector. */
	private String printArgs(final Object[] argArray) {
		// A proxied call to a no-argument method passes null args, which prints as "[]".
		final StringBuilder argsString = new StringBuilder("[");
		if (argArray != null) {
			for (int i = 0; i < argArray.length; i++) {
				argsString.append(argArray[i]);
				if (i < argArray.length - 1) {
					argsString.append(",");
				}
			}
		}
		argsString.append("]");
		return argsString.toString();
	}
}
