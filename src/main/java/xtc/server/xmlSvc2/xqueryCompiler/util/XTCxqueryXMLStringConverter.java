package xtc.server.xmlSvc2.xqueryCompiler.util;

/**
 * Replaces the predefined entity references (&amp;lt; &amp;gt; &amp;amp; &amp;quot;
 * &amp;apos;) and the character references (&amp;#N; &amp;#xN;) of a string literal or of
 * direct constructor content by the characters they stand for.
 */
public class XTCxqueryXMLStringConverter {

	/**
	 * Returns <code>s</code> with every entity and character reference replaced. An ampersand
	 * that starts no known reference is kept as it is.
	 */
	public static String convert(String s) {
		// Null and strings without '&' are returned as the same object, so the common case builds
		// nothing.
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder result = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// Only an '&' with a later ';' can start a reference; the first such ';' ends it. "&x
			// &lt;" first tries "x &lt", fails, and still finds "&lt;" later.
			int end = (c == '&') ? s.indexOf(';', i) : -1;
			if (end < 0) {
				result.append(c);
				i++;
				continue;
			}
			String ref = s.substring(i + 1, end);
			String replacement = resolve(ref);
			if (replacement == null) {
				// Only the '&' is consumed, so a reference inside the rejected span is still
				// found.
				result.append(c);
				i++;
			} else {
				result.append(replacement);
				i = end + 1;
			}
		}
		return result.toString();
	}

	/**
	 * Resolves the reference name between '&amp;' and ';' or returns null if it is none.
	 */
	private static String resolve(String ref) {
		if (ref.equals("lt")) {
			return "<";
		} else if (ref.equals("gt")) {
			return ">";
		} else if (ref.equals("amp")) {
			return "&";
		} else if (ref.equals("quot")) {
			return "\"";
		} else if (ref.equals("apos")) {
			return "'";
		} else if (ref.startsWith("#")) {
			try {
				// "#x41" parses as hex 41 = 65, giving "A"; "#X41" goes to the decimal branch and
				// fails.
				int codePoint = ref.startsWith("#x") ? Integer.parseInt(ref.substring(2), 16)
						: Integer.parseInt(ref.substring(1));
				return new String(Character.toChars(codePoint));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
