/*
 * Implements a shared/update/exclusive latch on the object's own monitor. One mode value and a
 * hold count are guarded by synchronized methods. Blocking acquires loop on the conditional
 * variants and wait() until those succeed. Each release or downgrade calls notifyAll so that
 * waiters retry.
 */
package xtc.server.taSvc.thread;

import xtc.server.util.Config;

public class SynchronizedLatch implements Latch {

	/**
	 * Read once at class load from configuration. When false, every acquire and release returns at
	 * once, and conditional acquires report success.
	 */
	private static boolean enabled = true;
	static {
		enabled = Config.getBoolean("xtc.server.taSvc.latch.enable");
	}

	/**
	 * none = 0, read = 1, update = 2, write = 3
	 */
	private int mode;
	// count of latches held
	private int count;

	@Override
	public final synchronized void downgradeLatchShared() {
    if (!enabled)
      return;
		if (mode != 2)
			throw new IllegalStateException(info());
		mode = 1;
		// Dropping to read mode lets blocked shared requests succeed, so waiters must be woken.
		this.notifyAll();
	}

	@Override
	public final synchronized String info() {
		return String.format("mode=%s count=%s", mode, count);
	}

	@Override
	public final synchronized boolean isLatchedShared() { // any latch held
		if (mode > 0)
			return true;
		return false;
	}

	@Override
	public final synchronized boolean isLatchedUpdate() { // mode==2
		if (mode == 2)
			return true;
		return false;
	}

	@Override
	public final synchronized boolean isLatchedExclusive() { // mode==3
		if (mode == 3)
			return true;
		return false;
	}

	@Override
	public final synchronized void latchExclusive() {
    if (!enabled)
      return;
		// wait() releases the monitor so that unlatch can run. An interrupt does not end the loop,
		// which simply retries.
		while (!latchExclusiveConditional()) {
			try {
				wait();
			} catch (final InterruptedException ignore) {
			}
		}
	}

	@Override
	public final synchronized boolean latchExclusiveConditional() {
    if (!enabled)
      return true;
		if (mode == 0) {
			count++;
			mode = 3; // write
			return true;
		}
		return false;
	}

	@Override
	public final synchronized void latchShared() {
    if (!enabled)
      return;
		while (!latchSharedConditional()) {
			try {
				wait();
			} catch (final InterruptedException ignore) {
			}
		}
	}

	@Override
	public final synchronized boolean latchSharedConditional() {
    if (!enabled)
      return true;
		if (mode <= 1) { // none or read
			count++;
			mode = 1; // read
			return true;
		}
		return false;
	}

	@Override
	public final synchronized void latchSharedInstant() {
    if (!enabled)
      return;
		latchShared();
		unlatch();
	}

	@Override
	public final synchronized void latchUpdate() {
    if (!enabled)
      return;
		while (!latchUpdateConditional()) {
			try {
				wait();
			} catch (final InterruptedException ignore) {
			}
		}
	}

	@Override
	public final synchronized boolean latchUpdateConditional() {
    if (!enabled)
      return true;
		// Update may join existing readers. Setting mode 2 then blocks new shared requests, since
		// they need mode <= 1.
		if (mode <= 1) { // none or read
			count++;
			mode = 2; // update
			return true;
		}
		return false;
	}

	@Override
	public final synchronized void unlatch() {
    if (!enabled)
      return;
		if (count == 0 || mode == 0)
			throw new IllegalStateException(info());
		count--;
		// The mode returns to none only when the last hold is released, whatever the order of
		// release.
		if (count == 0)
			mode = 0;
		this.notifyAll();
	}

	@Override
	public final synchronized void upgradeLatchExclusive() {
    if (!enabled)
      return;
		while (!upgradeLatchExclusiveConditional()) {
			try {
				wait();
			} catch (final InterruptedException ignore) {
			}
		}
	}

	/**
	 * Waits until the update holder is the only hold. For example, with 2 readers plus update the
	 * count is 3, and the upgrade succeeds only after both readers release and the count is 1.
	 */
	private boolean upgradeLatchExclusiveConditional() {
		if (mode != 2)
			throw new IllegalStateException(info());
		if (count == 1) {
			mode = 3; // write
			return true;
		}
		return false;
	}

	@Override
	public final synchronized int getMode() {
		return mode;
	}
}
