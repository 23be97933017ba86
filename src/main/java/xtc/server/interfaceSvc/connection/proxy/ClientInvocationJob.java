package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import xtc.driver.XTCconnectionID;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.taSvc.thread.Job;
import xtc.server.util.ServerException;

/**
 * Job to be invoked by the thread pool. Invokes the given method on the given object with the given
 * arguments. It is intended that the result of the method invocation can be fetched from the job
 * instance or exceptions can be rethrown after schedule has returns control again.
 *
 */
public final class ClientInvocationJob extends Job {

	/** Manager that prepares and cleanups transactions. */
	private final ConnectionManager connectionManager;

	/** Object to invoke method on. */
	private final Object impl;

	/** Method to invoke. */
	private final Method method;

	/** Argument-vector for method. */
	private final Object[] args;

	/** Return value of method or <code>null</code> if the method is void. */
	private Object result;

	/** Creates a new instance. */
	public ClientInvocationJob(final ConnectionManager connectionManager, final Object impl,
			final Method method, final Object... args) {
		this.connectionManager = connectionManager;
		this.impl = impl;
		this.method = method;
		this.args = args;
	}

	@Override
	public void doWork() throws Throwable {
		// Stays null unless there are at least two arguments and the first is an XTCconnectionID;
		// then no transaction is prepared or cleaned up and the method is simply invoked.
		XTCconnectionID connectionID = null;
		boolean success = true;

		/*
		 * Proxied methods may take a connectionID as a first parameter. Scan the first parameter of
		 * the args-Vector for the ConnectionID we might need to set up the current transactionctx.
		 */
		if (this.args != null && this.args.length > 1 && this.args[0] instanceof XTCconnectionID) {
			/* Depending on the proxy this is the connectionID. */
			connectionID = (XTCconnectionID) this.args[0];
		}

		try {
			// Prepare runs before the invocation. An exception from prepare, or any reflection
			// error other than InvocationTargetException, leaves doWork without reaching cleanup.
			if (connectionID != null) {
				/* Set up TransactionCTX if connectionID != null. */
				this.connectionManager.prepare(connectionID);
			}
			this.result = this.method.invoke(this.impl, this.args);

		} catch (final InvocationTargetException e) {
			/*
			 * The initial exception is hidden in an InvocationTargetException. Unwrap and store it.
			 */
			final Throwable cause = e.getCause();
			// The unwrapped cause is stored and success is cleared, so cleanup is told the call
			// failed.
			if (cause != null) {
				cause.printStackTrace();
				this.setThrowable(cause);
				success = false;
			} else {
				throw new RuntimeException("An invocation error with unknown cause occured.");
			}
		}
		// Reached after a normal return and after a caught target exception, with success telling
		// cleanup which one happened.
		try {
			if (connectionID != null) {
				/* Clean up transactionctx. */
				this.connectionManager.cleanup(connectionID, success, false);
			}
		} catch (final ServerException e) {
			// This replaces any cause stored above, so the caller sees the cleanup failure instead
			// of the target's exception.
			this.setThrowable(e);
		}
	}

	/**
	 * Method returns the return-value of the invoked method. Only correct after the schedule method
	 * was called on {@link xtc.server.taSvc.thread.JobScheduler} with the itself as an argument.
	 *
	 * @return Result (if any) of the invoked method.
	 */
	public Object getResult() {
		// Stays null when the method is void or threw.
		return this.result;
	}

	@Override
	public String toString() {
		return String.format("%s#%s (%s)", this.impl.getClass().getName(), this.method.getName(),
				this.printArgs(this.args));
	}

	/** Creates a string presentation of the given argument-vector. */
	private String printArgs(final Object[] argArray) {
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
