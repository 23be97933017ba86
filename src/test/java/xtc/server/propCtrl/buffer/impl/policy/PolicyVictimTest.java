package xtc.server.propCtrl.buffer.impl.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.propCtrl.buffer.impl.Policy;

/**
 * Victim choice of the replacement policies, driven the way the buffers drive them: a page is
 * loaded into the victim frame and fixed, each reference fixes and unfixes its frame.
 */
public class PolicyVictimTest {

	private static Frame load(Policy policy, int pageNo) {
		Frame frame = policy.getVictim();
		frame.init(new PageID(0, pageNo));
		policy.fix(frame);
		policy.unfix(frame);
		return frame;
	}

	private static void reference(Policy policy, Frame frame) {
		policy.fix(frame);
		policy.unfix(frame);
	}

	private static int victimPage(Policy policy) {
		return policy.getVictim().getPageID().getBlockNo();
	}

	@Test
	public void lruTakesTheLeastRecentlyUsedUnfixedFrame() {
		LRU2 policy = new LRU2(3);
		Frame f1 = load(policy, 1);
		Frame f2 = load(policy, 2);
		load(policy, 3);
		reference(policy, f1);
		assertEquals(2, victimPage(policy));
		policy.fix(f2);
		assertEquals(3, victimPage(policy));
	}

	@Test
	public void fifoIgnoresReferences() {
		FIFO policy = new FIFO(3);
		Frame f1 = load(policy, 1);
		load(policy, 2);
		load(policy, 3);
		reference(policy, f1);
		reference(policy, f1);
		assertEquals(1, victimPage(policy));
		// the frame taken moves to the end: page 2 is the oldest now
		assertEquals(2, victimPage(policy));
	}

	@Test
	public void clockGivesReferencedFramesASecondChance() {
		CLOCK policy = new CLOCK(3);
		load(policy, 1);
		Frame f2 = load(policy, 2);
		load(policy, 3);
		// all used bits are set: one turn clears them and the hand stops at the first frame
		Frame victim = policy.getVictim();
		assertEquals(1, victim.getPageID().getBlockNo());
		victim.init(new PageID(0, 4));
		policy.fix(victim);
		policy.unfix(victim);
		// page 2 is referenced again and keeps its frame; page 3 lost its bit in the first turn
		reference(policy, f2);
		assertEquals(3, victimPage(policy));
	}

	@Test(timeout = 10000)
	public void clockShrinksByTheUnfixedFramesOnly() {
		CLOCK policy = new CLOCK(3);
		Frame f1 = load(policy, 1);
		Frame f2 = load(policy, 2);
		load(policy, 3);
		policy.fix(f1);
		policy.fix(f2);
		// two frames are asked for, but only page 3's frame is unfixed
		assertEquals(1, policy.decreaseSize(2).size());
		assertEquals(2, policy.getFrames().size());
	}

	@Test
	public void gclockKeepsFrequentlyReferencedPages() {
		GCLOCK policy = new GCLOCK(3);
		Frame f1 = load(policy, 1);
		load(policy, 2);
		load(policy, 3);
		reference(policy, f1);
		reference(policy, f1);
		assertEquals(2, victimPage(policy));
	}

	@Test
	public void lrdTakesTheLowestReferenceDensity() {
		LRD2 policy = new LRD2(3);
		Frame f1 = load(policy, 1);
		load(policy, 2);
		load(policy, 3);
		reference(policy, f1);
		reference(policy, f1);
		reference(policy, f1);
		// pages 2 and 3 have one reference each; page 2 had it over a longer time
		assertEquals(2, victimPage(policy));
	}

	@Test
	public void lruwsrTakesTheLastUnfixedFrameAfterItsSecondChance() {
		LRUWSR policy = new LRUWSR(3);
		Frame f1 = load(policy, 1);
		Frame f2 = load(policy, 2);
		Frame f3 = load(policy, 3);
		policy.fix(f1);
		policy.fix(f2);
		f3.setModified(true);
		assertEquals(3, victimPage(policy));
	}

	@Test
	public void minPassesOverAFixedPageReferencedNoMore() {
		// references: page 1 (kept fixed), page 2, a miss for page 3, page 2 again
		MIN policy = new MIN(2, new int[] { 1, 2, 3, 2 });
		Frame f1 = policy.getVictim();
		f1.setPage(new byte[1]);
		f1.init(new PageID(0, 1));
		policy.fix(f1);
		Frame f2 = policy.getVictim();
		f2.setPage(new byte[1]);
		f2.init(new PageID(0, 2));
		reference(policy, f2);
		assertSame(f2, policy.getVictim());
	}

	@Test
	public void noVictimWhileAllFramesAreFixed() {
		Policy[] policies = { new LRU2(2), new FIFO(2), new CLOCK(2), new GCLOCK(2), new LRD2(2) };
		for (Policy policy : policies) {
			Frame f1 = load(policy, 1);
			Frame f2 = load(policy, 2);
			policy.fix(f1);
			policy.fix(f2);
			assertNull(policy.getClass().getSimpleName(), policy.getVictim());
			policy.unfix(f2);
			assertEquals(policy.getClass().getSimpleName(), 2, victimPage(policy));
		}
	}
}
