package xtc.server.taSvc.thread;

/**
 * Creates the latches of the server.
 */
public class LatchFactory {

	/**
	 * The latch implementation is chosen in this one place; each call returns a new latch.
	 */
	public static Latch create() {
		return new SynchronizedLatch();
	}
}
