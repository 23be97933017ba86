package xtc.server.taSvc.thread;

/**
 * A short-term latch with shared, update and exclusive mode. An update latch can be held together
 * with shared ones and can be upgraded to exclusive (once the shared ones are gone) or downgraded
 * to shared.
 */
public interface Latch {

	public void latchShared();

	public boolean latchSharedConditional();

	/**
	 * Waits until a shared latch could be taken, but does not keep it.
	 */
	public void latchSharedInstant();

	public void latchUpdate();

	public boolean latchUpdateConditional();

	public void latchExclusive();

	public boolean latchExclusiveConditional();

	/**
	 * Starts from an update latch and waits until the shared latches of others are gone.
	 */
	public void upgradeLatchExclusive();

	/**
	 * Turns an update latch into a shared one.
	 */
	public void downgradeLatchShared();

	public void unlatch();

	/**
	 * @return true if any latch is held
	 */
	public boolean isLatchedShared();

	public boolean isLatchedUpdate();

	public boolean isLatchedExclusive();

	/**
	 * @return none = 0, shared = 1, update = 2, exclusive = 3
	 */
	public int getMode();

	public String info();
}
