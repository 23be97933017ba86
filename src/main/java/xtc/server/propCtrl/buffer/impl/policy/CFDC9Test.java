/*
 * Unit tests for CFDC9 on a 16-frame pool with window 0.5 and cluster size 4. Following getFrames
 * order, frames[0..7] start in the clean region and frames[8..15] in the normal list. setUp gives
 * frame i the page PageID(0, i).
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.impl.Frame;

public class CFDC9Test {
	
	int poolSize = 16;
	double win = 0.5;
	int clusterSize = 4;
	CFDC9 policy;
	Frame[] frames = new Frame[poolSize];
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		policy = new CFDC9(poolSize, win, clusterSize);
		List<? extends Frame> f = policy.getFrames();
		int i = 0;
		for (Frame frame : f) {
			frame.init(new PageID(0, i));
			frames[i++] = frame;
		}
	}

	@After
	public void tearDown() throws Exception {
		policy = null;
		Arrays.fill(frames, null);
	}

	@Test
	public final void testFix() {
		// Frame 0 stays fixed for the whole loop, so none of the 32 victims may be it.
		policy.fix(frames[0]);
		for (int i = 0; i < poolSize * 2; i++) {
			Frame f = policy.getVictim();
			Assert.assertTrue("frame 0 should not be returned ", f != frames[0]);
			policy.fix(f);
			policy.unfix(f);
		}
	}

	@Test
	public final void testGetVictim() {
		for (int i = 0; i < poolSize; i++) {
			Frame f = frames[i];
			policy.fix(f);
			policy.unfix(f);
		}
		Assert.assertTrue("frame 0 is the LRU ", frames[0] == policy.getVictim());
		policy.fix(frames[0]);
		// Every frame is rewritten here and in the loop, so that later demotions into the region
		// land in dirty clusters keyed by getPageNo() / 4, which the cluster count below checks.
		frames[0].replacePage(new byte[4096]);
		policy.unfix(frames[0]);
		Frame frame = null;
		for (int i = 1; i < poolSize; i++) {
			frame = policy.getVictim();
			policy.fix(frame);
			frame.replacePage(new byte[4096]);
			policy.unfix(frame);
		}
		Assert.assertTrue("the last victim should be frame[15] ", 
				frames[poolSize - 1] == frame);
		Assert.assertTrue("two clusteres formed ", policy.dirty.clusters.size() == 2);
		
		// With the clean list empty, victims come from the lowest-priority cluster, oldest unfixed
		// frame first.
		Assert.assertTrue("frame 0 from a cluster will be chosen", frames[0] == policy.getVictim());		
		Assert.assertTrue("frame 1 from a cluster will be chosen", frames[1] == policy.getVictim());		

	}

}
