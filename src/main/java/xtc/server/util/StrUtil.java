/*
 * Builds aligned report lines: the key is left-justified in 40 columns, then the value, with digit
 * grouping for numbers.
 */
package xtc.server.util;

import java.util.Date;

public class StrUtil {
	public static String formatKeyValue(String key, long value) {
		return String.format("%-40s %,d", key, value);
	}
	
	public static String formatKeyValue(String key, double value) {
		// Shows four decimal places.
		return String.format("%-40s %,.4f", key, value);
	}
	
	public static String formatKeyValue(String key, Date value) {
		return String.format("%-40s %s", key, value);
	}	
	
	public static String formatKeyValue(String key, String value) {
		return String.format("%-40s %s", key, value);
	}
}
