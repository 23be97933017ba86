/*
 * Runs a fixed sequence of BufferImplTest cases once for each replacement policy name, switching
 * the policy through the global Config before each round. Each case is framed by its own setUp and
 * tearDown call, and the first throwable from any case or policy fails the whole test.
 */
package xtc.server.propCtrl.buffer.impl;

import org.junit.Assert;
import org.junit.Test;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.impl.policy.ADLRU3;
import xtc.server.propCtrl.buffer.impl.policy.CFDC12;
import xtc.server.propCtrl.buffer.impl.policy.CFDC7;
import xtc.server.propCtrl.buffer.impl.policy.CFDC8;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU0;
import xtc.server.propCtrl.buffer.impl.policy.CFLRU7;
import xtc.server.propCtrl.buffer.impl.policy.CLOCK;
import xtc.server.propCtrl.buffer.impl.policy.FIFO;
import xtc.server.propCtrl.buffer.impl.policy.GCLOCK;
import xtc.server.propCtrl.buffer.impl.policy.LRD2;
import xtc.server.propCtrl.buffer.impl.policy.LRU2;
import xtc.server.propCtrl.buffer.impl.policy.LRUWSR;
import xtc.server.propCtrl.buffer.impl.policy.LRUk2;
import xtc.server.propCtrl.buffer.impl.policy.REF;
import xtc.server.util.Config;

/**
 * Runs the BufferImplTest cases once for every listed policy. The policy is
 * selected through the configuration before each run.
 */
public class BufferAdapter2WithAllPoliciesTest {

	
	@Test
	public void testAll() {
		
		//////////////////////////////////////////
		// PUT HERE ALL THE POLICY NAMES YOU WANT TO TEST!!
		//////////////////////////////////////////
		String[] all = new String[] {
				ADLRU3.class.getSimpleName(),
				CFDC7.class.getSimpleName(),
				CFDC8.class.getSimpleName(),
				CFDC12.class.getSimpleName(),
				CFLRU0.class.getSimpleName(),
				CFLRU7.class.getSimpleName(),
				CLOCK.class.getSimpleName(),	
				GCLOCK.class.getSimpleName(),
				FIFO.class.getSimpleName(),
				LRD2.class.getSimpleName(),
				LRU2.class.getSimpleName(),
				LRUk2.class.getSimpleName(),
				LRUWSR.class.getSimpleName(),
				REF.class.getSimpleName()
		};
		
		for (String policy : all) {
			// Set before testOne so every case of this round runs with this policy name in Config.
			Config.set(BufferProperties.POLICY, policy);
			testOne();
		}
	}
	
	
	public void testOne() {
		BufferImplTest b = new BufferImplTest();
		
		try {
			// A failing case skips its tearDown, because the catch sits outside the whole
			// sequence.
			b.setUp();
			b.testDelete();
			b.tearDown();
			b.setUp();
			b.testRecoveryWithUndo();
			b.tearDown();
			b.setUp();
			b.testReplacement();
			b.tearDown();
			b.setUp();
			b.testUndoAllocateWithFlush();
			b.tearDown();
			b.setUp();
			b.testUndoAllocateWithoutFlush();
			b.tearDown();
			b.setUp();
			b.testUndoDeallocateWithFlush();
			b.tearDown();
			b.setUp();
			b.testUndoDeallocateWithoutFlush();
			b.tearDown();
		} catch (Throwable e) {
			e.printStackTrace();
			// Any Throwable, assertion errors included, ends the run here, so the remaining cases
			// and policies are not tried.
			Assert.fail(e.getMessage());
		}
	}
}
