package xtc.server.propCtrl.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The two pool experiment of TwoPool, with small pools and two buffer sizes. The experiment keeps
 * its container at the fixed place it names; the test removes a container it created.
 */
public class TwoPoolTest {

	private static final File CONTAINER = new File("/media/ramdisk/TwoPoolExp2.cnt");

	@Test
	public void largerBufferHitsAtLeastAsOften() throws Exception {
		// The container and its directory are removed afterwards only if this run created them, so
		// an existing experiment container is left alone.
		boolean created = !CONTAINER.exists();
		boolean dirCreated = !CONTAINER.getParentFile().exists();
		TwoPoolExp2 exp = new TwoPoolExp2(new Random(1), 0.5);
		exp.p1Size = 10;
		exp.p2Size = 40;
		exp.bufferSizes = new int[] { 8, 60 };

		PrintStream stdout = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The experiment reports its counts only by printing, so standard output is captured (with
		// auto-flush) and parsed below.
		System.setOut(new PrintStream(captured, true));
		try {
			exp.runTests();
		} finally {
			// Standard output is restored in finally, so a failing run does not leave System.out
			// redirected for later tests.
			System.setOut(stdout);
			if (created) {
				CONTAINER.delete();
				new File(CONTAINER.getPath() + ".meta").delete();
			}
			if (dirCreated) {
				CONTAINER.getParentFile().delete();
			}
		}
		String out = captured.toString();

		List<Integer> hits = new ArrayList<Integer>();
		List<Integer> faults = new ArrayList<Integer>();
		// One match per buffer size, in the order of bufferSizes: index 0 is the 8-frame run,
		// index 1 the 60-frame run.
		Matcher m = Pattern.compile("hit count: (\\d+)\\s+fault count: (\\d+)").matcher(out);
		while (m.find()) {
			hits.add(Integer.valueOf(m.group(1)));
			faults.add(Integer.valueOf(m.group(2)));
		}
		assertEquals(out, 2, hits.size());
		// every measured reference is a hit or a fault: 30 references per page of pool 1
		assertEquals(300, hits.get(0) + faults.get(0));
		assertEquals(300, hits.get(1) + faults.get(1));
		assertTrue(out, hits.get(1) >= hits.get(0));
		// 60 frames hold all 50 pages: only pages not seen in the warm-up fault
		assertTrue(out, faults.get(1) < faults.get(0));
	}
}
