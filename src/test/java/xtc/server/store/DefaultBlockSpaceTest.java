/*
 * Creates a container file of 512-byte blocks, allocates past its initial size, writes one block
 * and releases another, then reopens the file in a new object to check that block size, used flags
 * and contents persist. The second test passes a directory instead of a file name and expects a
 * container file named with the ID inside it.
 */
package xtc.server.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Allocation, growth and reopening of a container file.
 */
public class DefaultBlockSpaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void allocationStateAndBlocksSurviveReopening() throws Exception {
		String file = new File(tmp.getRoot(), "c.cnt").getPath();
		BlockSpace space = new DefaultBlockSpace(file, 5);
		// After create the space is closed and must be opened before any allocation.
		space.create(512, 2, 1.0);
		assertTrue(space.isClosed());
		space.open();
		// Passing -1 asks for any free block; the lowest free number comes first.
		assertEquals(0, space.allocate(-1));
		assertEquals(1, space.allocate(-1));
		// no block left: the space grows by 2 * 1.0 blocks
		assertEquals(2, space.allocate(-1));
		byte[] data = new byte[512];
		Arrays.fill(data, (byte) 7);
		space.write(2, data);
		// Releasing block 1 while 2 stays in use leaves a gap that allocation later reuses.
		space.release(1);
		try {
			// Asking for a specific block that is already in use throws StoreException.
			space.allocate(2);
			fail("block 2 is in use");
		} catch (StoreException expected) {
		}
		space.close();

		BlockSpace reopened = new DefaultBlockSpace(file, 5);
		reopened.open();
		assertEquals(512, reopened.sizeOfBlock());
		assertTrue(reopened.isUsed(0));
		assertFalse(reopened.isUsed(1));
		byte[] read = new byte[512];
		reopened.read(2, read);
		assertArrayEquals(data, read);
		try {
			reopened.read(1, read);
			fail("block 1 was released");
		} catch (StoreException expected) {
		}
		// the released block is handed out again
		assertEquals(1, reopened.allocate(-1));
		try {
			// Growth added blocks 2 and 3, but 3 was never allocated, so releasing it throws.
			reopened.release(3);
			fail("block 3 is not in use");
		} catch (StoreException expected) {
		}
		reopened.close();
	}

	@Test
	public void aDirectoryNameHoldsTheContainerFileOfTheID() throws Exception {
		BlockSpace space = new DefaultBlockSpace(tmp.getRoot().getPath(), 3);
		space.create(512, 1, 0.5);
		// The ".meta" file beside the container is excluded, so exactly one file carrying the ID 3
		// is expected.
		assertEquals(1, tmp.getRoot().listFiles((d, n) -> n.contains("3") && !n.endsWith(".meta")).length);
		space.open();
		space.close();
	}
}
