/*
 * Runs each call directly on the caller's thread by reflection and compares the thread's latch
 * count before and after. If the count rose, it prints a warning to standard error, both on return
 * and on a throw, then returns the result or rethrows the caught throwable.
 */
package xtc.server.interfaceSvc.connection.proxy;

import java.lang.reflect.Method;

import xtc.server.taSvc.thread.ThreadControlBlock;

/** Reports latches that are still held by the current thread after a call. */
public class LatchControlInterceptor extends Interceptor {

	public LatchControlInterceptor(final Object impl) {
		super(impl);
	}

	@Override
	public Object interceptCall(final Method method, final Object[] args) throws Throwable {

		// Read before the call so only latches gained during it are reported: for example, 2
		// before and 3 after warns, while 3 and 3 stays silent.
		final int latchedBefore = ThreadControlBlock.get().getLatchedCount();
		try {
			final Object obj = method.invoke(this.impl, args);
			final int latchedAfter = ThreadControlBlock.get().getLatchedCount();
			if (latchedAfter > latchedBefore) {
				System.err.println(String.format("%s Holding still %s latches after op '%s'.",
						this.getClass().getName(), latchedAfter, method.getName()));
			}
			return obj;
		} catch (final Throwable e) {
			// Re-read on failure too. The message gives the total held afterwards, not the
			// increase.
			final int latchedAfter = ThreadControlBlock.get().getLatchedCount();
			if (latchedAfter > latchedBefore) {
				System.err.println(String.format("Holding still %s latches after exception.",
						latchedAfter));
				e.printStackTrace();
			}
			throw e;
		}
	}

	private String printArgs(final Object[] args) {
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
