package xtc.server.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches paths written as steps like "c1c4a2" against patterns that are compiled into regular
 * expressions.
 */
public class PathRegExpProcessor {

	// the compiled regular expression
	private Pattern compiled;

	// the original pattern of integers
	private int int_pattern[];

	// the original pattern of axis, describing the edges of the pattern path
	private byte byte_axis[];

	// the pattern mapped to regular expressions
	private String string_pattern;

	// one or more digits
	private final String digits = "[0-9][0-9]*";
	// defines a variable number of paths: "(c[0-9][0-9]*)*"
	@SuppressWarnings("unused")
	private final String variableChildPathLength = "(c" + digits + ")*";

	// defines a variable number of paths followed by a c: (c[0-9][0-9]*)*c
	private final String descendant = "(c" + digits + ")*c";
	private final String attribute = "(c" + digits + ")*a";

	// wildcard for digits
	private final int wildcard_star = -1;

	public PathRegExpProcessor() {
		compiled = null;
		int_pattern = null;
		byte_axis = null;
		string_pattern = "";
	}

	public int[] getPatternInt() {
		return null;
	}

	public String getPatternString() {
		return string_pattern;
	}

	public boolean match(int[] path, byte[] axis) {
		return match(path2string(path, null));
	}

	public boolean match(String path) {
		// compiled is set only by setPattern, so calling this first throws NullPointerException.
		// matches() requires the whole path to match.
		Matcher m = compiled.matcher(path);
		return m.matches();
	}

	public void setPattern(int[] path, byte[] axis) {
		int_pattern = new int[path.length];
		System.arraycopy(path, 0, int_pattern, 0, path.length);
		byte_axis = new byte[axis.length];
		System.arraycopy(axis, 0, byte_axis, 0, axis.length);

		string_pattern = path2string(int_pattern, byte_axis);
		compiled = Pattern.compile(string_pattern);
	}

	public void setPattern(String path) {
		String string_pattern = convertReadFriendly2Pattern(replaceSlashes(path));
		this.string_pattern = string_pattern;
		this.byte_axis = null;
		this.int_pattern = null;
		compiled = Pattern.compile(this.string_pattern);
	}

	// replaces all (//@, /@, //, /) by (A, a, d, c), to avoid inspecting
	// regular expressions
	public String replaceSlashes(String pattern) {
		// The longer tokens must be replaced first, or "//@" would become "d" followed by "a". For
		// example, "/1//@3" becomes "c1A3".
		pattern = pattern.replace("//@", "A");
		pattern = pattern.replace("/@", "a");
		pattern = pattern.replace("//", "d");
		pattern = pattern.replace("/", "c");
		return pattern;
	}

	public String path2string(int[] path, byte[] axis) {

		StringBuffer sBuff = new StringBuffer();
		if (axis == null)
			for (int i = 0; i < path.length; i++) {
				sBuff.append("c");
				sBuff.append(path[i]);
			}
		else
			for (int i = 0; i < path.length; i++) {
				// The descendant axis expands to any chain of child steps ending in "c", the attribute
				// axis to such a chain ending in "a". Every other value is a single child step.
				switch (axis[i]) {
				case XTCsvrCfg.AXIS_DESCENDANT: {
					sBuff.append(descendant);
					break;
				}
				case XTCsvrCfg.AXIS_ATTRIBUTE: {
					sBuff.append(attribute);
					break;
				}
				default: {
					sBuff.append("c");
					break;
				}
				}

				// -1 matches any step number. For example, path {1,-1} with axes {0,7} gives
				// "c1(c[0-9][0-9]*)*c[0-9][0-9]*".
				if (path[i] == wildcard_star)
					sBuff.append(digits);
				else
					sBuff.append(path[i]);
			}

		return sBuff.toString();
	}

	public void setReadFriendlyPattern(String path) {
		setPattern(path);
	}

	/**
	 * Turns the tokens a, c, d, A and * into regex fragments. Other characters, including digits,
	 * pass through literally, so "c1d*" becomes "c1(c[0-9][0-9]*)*c[0-9][0-9]*".
	 */
	public String convertReadFriendly2Pattern(String path) {
		StringBuffer sBuff = new StringBuffer();
		int length = path.length();
		char tmpChar;
		for (int i = 0; i < length; i++) {
			tmpChar = path.charAt(i);
			switch (tmpChar) {
			case 'a': {
				sBuff.append('a');
				break;
			}
			case 'c': {
				sBuff.append('c');
				break;
			}
			case 'd': {
				sBuff.append(descendant);
				break;
			}
			case '*': {
				sBuff.append(digits);
				break;
			}
			case 'A': {
				sBuff.append(attribute);
				break;
			}
			default: {
				sBuff.append(tmpChar);
			}

			}
		}

		return sBuff.toString();
	}

}
