package xtc.server.xmlSvc2.optimizer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Some helper methods
 */
public class OptimizerUtil {
	/**
	 * Suffix for the next printPlan file; it advances only after a successful write, so a failed
	 * write reuses the number.
	 */
	private static int i=0;
	
	/**
	 * @param object
	 * @return
	 * 			true if the <code>Object</code> is null
	 */
	public static boolean isNull(Object object) {
		if(object == null)
			return true;
		else
			return false;
	}
	
	/**
	 * @param value
	 * 			Value to check
	 * @param min
	 * 			Minimum allowed value
	 * @return 
	 * 			false if the value is smaller than the minimum 
	 */
	public static boolean checkBounds(int value, int min) {
		// Inclusive minimum: a value equal to min passes.
		if(value < min)
			return false;
		else
			return true;
	}
	
	/**
	 * @param value
	 * 			Value to check
	 * @param min
	 * 			Minimum allowed value
	 * @return 
	 * 			false if the value is smaller than the minimum 
	 */
	public static boolean checkBounds(long value, long min) {
		if(value < min)
			return false;
		else
			return true;
	}
	
	/**
	 * @param value
	 * 			Value to check
	 * @param min
	 * 			Minimum allowed value
	 * @param max
	 * 			Maximum allowed value
	 * @return 
	 * 			false if the value is smaller than the minimum or greater than 
	 * 			the maximum.
	 */
	public static boolean checkBounds(int value, int min, int max) {
		// Both bounds are inclusive; e.g. checkBounds(5, 1, 5) is true and checkBounds(6, 1, 5) is
		// false.
		if(!checkBounds(value, min) || value > max)
			return false;
		else
			return true;
	}
	
	public static void printPlan(String plan, String path) {
		BufferedWriter writer;
		
		try {
			// path is prepended as is and needs a trailing separator; e.g. path "out/" gives
			// out/qep_0.dot, then out/qep_1.dot.
			writer = new BufferedWriter(new FileWriter(new File(path + "qep_" + i + ".dot")));
			writer.append(plan);
			writer.flush();
			writer.close();
			i++;
		} catch (IOException e) {
			// Write errors are only printed; the caller gets no signal.
			e.printStackTrace();
		}
	}
}
