package xtc.clp2;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Transform turns the sample timings (samples/transform) into one row per document: average,
 * relative deviation and minimum over the runs of each benchmark.
 */
public class TransformTest {

	@Test
	public void tabulatesTimingsPerDocument() throws Exception {
		// Transform.main prints its table to System.out, so output goes to a buffer meanwhile. The
		// finally puts the stream back even if main throws; otherwise later tests would print into
		// the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			String dir = "samples/transform/";
			Transform.main(new String[] { "store", dir + "docs.txt", "2", dir + "benchmarks.txt", dir + "timings.txt" });
		} finally {
			System.setOut(out);
		}
		String table = buffer.toString("UTF-8");
		assertTrue(table, table.contains("# document\tstore\t deviation \tmin \tquery\t deviation \tmin \t\n"));
		assertTrue(table, table.contains("\ndoc1\t10.0\t0.2\t8.0\t2.0\t0.0\t2.0\t\n"));
		assertTrue(table, table.contains("\ndoc2\t1.0\t0.0\t1.0\t4.0\t0.25\t3.0\t\n"));
	}
}
