package xtc.server.taSvc.locking;

/**
 * Name of a lockable resource; two names lock the same resource when they are equal.
 */
public final class LockName {
	private final String name;

	/**
	 * The name is not checked; with null, hashCode throws NullPointerException.
	 */
	public LockName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof LockName) && ((LockName) obj).name.equals(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
