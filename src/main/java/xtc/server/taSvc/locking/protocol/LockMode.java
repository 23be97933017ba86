package xtc.server.taSvc.locking.protocol;

/**
 * A lock mode of a lock protocol: T is the protocol's mode type itself.
 */
public interface LockMode<T> {

	/**
	 * @return the mode held after this (held) mode is converted with requestedMode
	 */
	T convert(T requestedMode);

	/**
	 * @return true, if requestedMode may be granted while this mode is held by another
	 *         transaction
	 */
	boolean isCompatible(T requestedMode);
}
