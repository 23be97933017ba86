package xtc.server.taSvc.thread;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The debug latch passes each call on to the latch it wraps and keeps the calling thread's state.
 */
public class DebugLatchTest {

	@Test
	public void unlatchReleasesAnUpdateLatch() {
		DebugLatch latch = new DebugLatch(new SynchronizedLatch());
		latch.latchUpdate();
		latch.unlatch();
		latch.check(0);
		assertTrue(latch.latchExclusiveConditional());
		latch.unlatch();
	}
}
