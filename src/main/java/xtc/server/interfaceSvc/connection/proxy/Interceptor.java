package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * {@link Interceptor} is the super class of all {@link InvocationHandler InvocationHandlers}. When
 * subclassing {@link Interceptor} always implement interceptCall. In here is the actual method call
 * hijacked.
 *
 */
public abstract class Interceptor implements InvocationHandler {

	/** Logger. */
	protected final static Logger log = Logger.getLogger(Interceptor.class);

	/** The object to invoke a given method on. */
	protected final Object impl;

	/** Methods that are invoked directly on the implementation without interception. */
	protected final HashSet<Method> skip;

	/** Creates a new instance. */
	public Interceptor(final Object impl) {
		this.impl = impl;
		// Starts empty, so every call is intercepted until methods are added; lookup relies on
		// Method equality.
		this.skip = new HashSet<Method>();
	}

	/**
	 * Checks if the given method is forwarded directly to the implementation or intercepted
	 * (sub-class).
	 *
	 * @see InvocationHandler#invoke(Object, Method, Object[])
	 */
	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args)
			throws Throwable {
		// Calls to equals, hashCode and toString on the proxy also arrive here, so they are
		// intercepted too unless listed in skip.
		if (!this.skip.contains(method)) {
			return this.interceptCall(method, args);
		} else {
			// Runs on the calling thread; an exception from the target arrives wrapped in
			// InvocationTargetException.
			return method.invoke(this.impl, args);
		}
	}

	/** Method that all subclasses have to implement. This is where the actual interception happens. */
	public abstract Object interceptCall(final Method method, final Object[] args) throws Throwable;

}
