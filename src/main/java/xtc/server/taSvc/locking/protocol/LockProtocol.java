package xtc.server.taSvc.locking.protocol;

import java.util.Collection;

/**
 * A lock protocol: the set of its modes.
 */
public interface LockProtocol<T extends LockMode<T>> {

	/**
	 * @return all modes of this protocol
	 */
	Collection<T> modes();
}
