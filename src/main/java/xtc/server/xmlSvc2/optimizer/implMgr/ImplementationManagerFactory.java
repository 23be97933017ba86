package xtc.server.xmlSvc2.optimizer.implMgr;

/**
 * Hands out the {@link ImplementationManager}.
 */
public final class ImplementationManagerFactory {

	private ImplementationManagerFactory() {
	}

	/**
	 * @return an implementation manager
	 */
	public static ImplementationManager newInstance() {
		// Each call returns a new manager. The manager has no fields, so instances are
		// interchangeable.
		return new ImplementationManagerImpl();
	}
}
