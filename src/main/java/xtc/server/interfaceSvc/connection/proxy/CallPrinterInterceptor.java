package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Prints every call with its arguments before it is invoked directly on the implementation. */
public class CallPrinterInterceptor extends Interceptor {

	public CallPrinterInterceptor(final Object impl) {
		super(impl);
	}

	@Override
	public Object interceptCall(final Method method, final Object[] args) throws Throwable {
		// This goes to standard output, not to a log; null arguments print as null.
		System.out.println(String.format("%s#%s (%s)", this.impl.getClass().getName(), method.getName(),
				this.printArgs(args)));
		try {
			return method.invoke(this.impl, args);
		} catch (final InvocationTargetException e) {
			// the caller gets the exception of the implementation itself
			throw e.getCause();
		}
	}

	private String printArgs(final Object[] args) {
		// Reflection passes null for a method without parameters, and the call then prints empty
		// parentheses.
		if (args == null) {
			return "";
		}
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			builder.append(args[i]);
			if (i < args.length - 1) {
				builder.append(", ");
			}
		}
		return builder.toString();
	}
}
