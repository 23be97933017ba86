package xtc.server.propCtrl.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.ServerFixture;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.impl.BufferPool;
import xtc.server.propCtrl.buffer.impl.policy.FIFO;
import xtc.server.store.DefaultBlockSpace;

/**
 * Replays a page reference trace the way the README runs it: init builds the container, work
 * replays the references through a buffer pool, stat counts them.
 */
public class TraceReplayTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			TraceReplay.main(args);
		} finally {
			System.setOut(stdout);
		}
		return captured.toString();
	}

	@Test
	public void initWorkAndStatOnATrace() throws Exception {
		// 12 references to pages 0..9; pages 0 and 1 are referenced three times
		String trace = ServerFixture.file(tmp.getRoot(), "trace.txt",
				"0,0\n0,1\n1,0\n0,9\n1,5\n0,1\n0,0\n1,3\n0,7\n0,1\n1,2\n0,4\n");
		String container = new File(tmp.getRoot(), "trace.cnt").getPath();

		String out = run("-m", "init", "-f", trace, "-n", container, "-b", "4", "-p", "512");
		assertTrue(out, out.contains("min: 0, max: 9"));
		// init allocates the pages up to the highest one plus the 2 skipped at the start
		DefaultBlockSpace space = new DefaultBlockSpace(container, 0);
		space.open();
		assertTrue(space.isUsed(11));
		assertFalse(space.isUsed(12));
		space.close();

		// 4 frames for 8 distinct pages: pages are evicted, written back and read again
		out = run("-m", "work", "-f", trace, "-n", container, "-b", "4", "-p", "512", "-c");
		assertTrue(out, out.contains("time used:"));

		out = run("-m", "stat", "-f", trace);
		assertTrue(out, out.matches("(?s).*number of page requests\\D*12\\b.*"));
		assertTrue(out, out.matches("(?s).*number of distinct pages\\D*8\\b.*"));
		assertTrue(out, out.matches("(?s).*number of updates\\D*4\\b.*"));
	}

	@Test
	public void aNativeTraceReleasesAPageThatIsNotFixed() throws Exception {
		// count, container, page, op: page 3 is fixed, unfixed and then released
		String trace = ServerFixture.file(tmp.getRoot(), "native.txt",
				"0 0 3 0\n1 0 3 1\n2 0 3 5\n3 0 6 0\n4 0 6 1\n");
		String container = new File(tmp.getRoot(), "native.cnt").getPath();
		run("-t", "native", "-m", "init", "-f", trace, "-n", container, "-b", "4", "-p", "512");
		String out = run("-t", "native", "-m", "work", "-f", trace, "-n", container, "-b", "4", "-p", "512");
		assertTrue(out, out.contains("time used:"));
		DefaultBlockSpace space = new DefaultBlockSpace(container, 0);
		space.open();
		assertFalse(space.isUsed(3));
		assertTrue(space.isUsed(6));
		space.close();
	}

	@Test
	public void aReleasedPageNumberAllocatedAgainKeepsItsUpdateInTheBufferPool() throws Exception {
		DefaultBlockSpace space = new DefaultBlockSpace(new File(tmp.getRoot(), "pool.cnt").getPath(), 0);
		space.create(512, 8, 0.5);
		BufferPool pool = new BufferPool(space, new FIFO(3), 3);
		pool.open();
		int[] pageNos = new int[3];
		for (int i = 0; i < 3; i++) {
			Page page = pool.allocate(-1);
			pageNos[i] = page.getPageNo();
			pool.unfix(page);
		}
		// the second page's frame keeps its number after the release; the number goes to the
		// first frame, which is updated, then the second frame is evicted for a new page
		pool.release(pageNos[1]);
		Page page = pool.allocate(pageNos[1]);
		page.writeByte(0, (byte) 42);
		pool.unfix(page);
		pool.unfix(pool.allocate(-1));
		page = pool.fix(pageNos[1]);
		assertEquals(42, page.readByte(0));
		pool.unfix(page);
		pool.close();
	}
}
