package xtc.server.xmlSvc2.optimizer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The command line optimizer run on the sample query that the configuration names
 * (samples/optimizer/q1.xq).
 */
public class OptimizerMainTest {

	@Test
	public void optimizesTheSampleQuery() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// main writes to System.out, so output is captured here and restored in finally.
		System.setOut(new PrintStream(buffer, true));
		try {
			OptimizerMain.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The message appears only when the optimizer has run to the end.
		assertTrue(buffer.toString(), buffer.toString().contains("Optimization took"));
	}
}
