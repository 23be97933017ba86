/*
 * Smoke test that drives CFDC7 through a real BufferPool over a block space on a memory file
 * system; it has no assertions and passes if no exception is thrown.
 */
package xtc.server.propCtrl.buffer.impl.policy;

import java.util.Random;

import org.junit.Test;

import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.store.BlockSpace;
import xtc.server.store.DefaultBlockSpace;
import xtc.server.store.StoreException;

public class CFDCTest {

	static final String STORE_ROOT =  "/dev/shm/volatile";	//memory file system
	
	@Test
	public final void testGetVictim() throws StoreException, BufferException {
		CFDC7 policy = new CFDC7(4, 2.0, 2);
		// The fixed seed makes the printed reference and operation sequences repeatable across
		// runs.
		Random random = new Random(13);
		BlockSpace blockSpace =  new DefaultBlockSpace(STORE_ROOT, 0);
		blockSpace.create(4096, 16, 0.5);
		BufferPool buffer = new BufferPool(blockSpace, policy, 4);
		buffer.open();
		// Allocates 16 pages through a 4-frame pool and closes it, so the reopened pool starts
		// with pages that exist in the store.
		for (int i = 0; i < 16; i++) {
			Page page = buffer.allocate(-1);
			buffer.unfix(page);
		}
		buffer.close();

		buffer = new BufferPool(blockSpace, policy, 4);
		buffer.open();
		int[] refs = RefGen.generateRefs(random, 0.3, 16, 10);
		boolean[] ops = RefGen.genearateOps(random, 0.5, 16);
		for (int r : refs) {
			System.out.format("%2s ", r);
		}
		System.out.println();
		for (boolean b : ops) {
			System.out.format("%2s ", b ? 1 : 0);
		}
		System.out.println();
		
		for (int i = 0; i < refs.length; i++) {
			Page page = buffer.fix(refs[i]);
			// A true op writes a fresh random block into the page before unfixing.
			if (ops[i]) {
				page.replacePage(RefGen.makeBlock(4096, random));
			}
			buffer.unfix(page);
			
		}
	}
}
