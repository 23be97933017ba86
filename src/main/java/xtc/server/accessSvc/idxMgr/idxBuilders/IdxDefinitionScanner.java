package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits an index definition into tokens, for the lexers of both index definition parsers.
 * Keywords (in any case) are told from names by where they stand: a word after a slash, a
 * colon, a comma, INCLUDING/EXCLUDING, TYPE or the '@' of an attribute step is a name.
 */
final class IdxDefinitionScanner {

	/** A token: its kind (a keyword in upper case, a punctuation name, NCNAME, DIGITS or EOF). */
	static final class Item {
		final String kind;
		final String text;
		final int start;
		/**
		 * Index of the last character, inclusive, so stop is start plus the text length minus 1.
		 * The EOF item therefore has a stop one below its start.
		 */
		final int stop;
		final int line;
		final int column;

		Item(final String kind, final String text, final int start, final int stop, final int line, final int column) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.stop = stop;
			this.line = line;
			this.column = column;
		}
	}

	static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("CREATE", "CONTENT", "INDEX", "UNIQUE",
			"CAS", "FLUX", "PATH", "PATHS", "ELEMENT", "INCLUDING", "EXCLUDING", "SPLID", "PCR", "FOR", "ATTRIBUTE",
			"ALL", "WITH", "CLUSTERING", "IN", "ON", "OF", "TYPE"));

	private static final Set<String> NAME_FOLLOWS = new HashSet<String>(Arrays.asList("SLASH", "DSLASH", "COLON",
			"COMMA", "INCLUDING", "EXCLUDING", "TYPE", "OF_TYPE"));

	private IdxDefinitionScanner() {
	}

	private static boolean isNameStart(final char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(final char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	/**
	 * @param ofType whether "of type" is one token (OF_TYPE) or two
	 */
	static List<Item> scan(final String input, final boolean ofType) {
		final List<Item> items = new ArrayList<Item>();
		int pos = 0, line = 1, lineStart = 0;
		while (pos < input.length()) {
			final char c = input.charAt(pos);
			// A newline is tested before the general whitespace check, which would also match it,
			// so that line and lineStart advance. Any other whitespace, including a carriage
			// return, is skipped.
			if (c == '\n') {
				line++;
				lineStart = pos + 1;
				pos++;
				continue;
			}
			if (Character.isWhitespace(c)) {
				pos++;
				continue;
			}
			final int start = pos;
			// Columns count from 0 after the last newline, and lines count from 1.
			final int column = pos - lineStart;
			String kind;
			// The two-character tokens are tried before the one-character switch, so "//" becomes
			// one DSLASH and "::" one DCOLON, never two SLASH or two COLON items.
			if (c == '/' && pos + 1 < input.length() && input.charAt(pos + 1) == '/') {
				kind = "DSLASH";
				pos += 2;
			} else if (c == ':' && pos + 1 < input.length() && input.charAt(pos + 1) == ':') {
				kind = "DCOLON";
				pos += 2;
			} else if (Character.isDigit(c)) {
				while (pos < input.length() && Character.isDigit(input.charAt(pos)))
					pos++;
				kind = "DIGITS";
			} else if (isNameStart(c)) {
				// A name may go on with digits, '-', '_' and '.', so "a-b.c" is one NCNAME. DASH
				// and DOT only arise where such a character starts a token.
				while (pos < input.length() && isNameChar(input.charAt(pos)))
					pos++;
				final String word = input.substring(start, pos).toUpperCase();
				// isKeyword sees only the items scanned so far, so the last of them is the token
				// just before this word.
				kind = isKeyword(items, word) ? word : "NCNAME";
				if (ofType && kind.equals("OF")) {
					// "of type" is one token
					int next = pos;
					while (next < input.length() && Character.isWhitespace(input.charAt(next)))
						next++;
					int end = next;
					while (end < input.length() && isNameChar(input.charAt(end)))
						end++;
					// Only a whole word matches, because "typed" runs past "type" and fails. On a
					// match the token text covers "of", the whitespace and "type". Otherwise the
					// word stays a plain OF token and the lookahead is dropped.
					if (end > next && input.substring(next, end).equalsIgnoreCase("type")) {
						kind = "OF_TYPE";
						pos = end;
					}
				}
			} else {
				pos++;
				switch (c) {
				case ';':
					kind = "TERMINATOR";
					break;
				case '(':
					kind = "LPAREN";
					break;
				case ')':
					kind = "RPAREN";
					break;
				case ',':
					kind = "COMMA";
					break;
				case '@':
					kind = "AT";
					break;
				case '/':
					kind = "SLASH";
					break;
				case '*':
					kind = "STAR";
					break;
				case ':':
					kind = "COLON";
					break;
				case '.':
					kind = "DOT";
					break;
				case '-':
					kind = "DASH";
					break;
				default:
					kind = "INVALID";
				}
			}
			items.add(new Item(kind, input.substring(start, pos), start, pos - 1, line, column));
		}
		items.add(new Item("EOF", "<EOF>", input.length(), input.length() - 1, line, input.length() - lineStart));
		return items;
	}

	private static boolean isKeyword(final List<Item> items, final String word) {
		if (!KEYWORDS.contains(word))
			return false;
		// The first word of the input is a keyword whenever it is in KEYWORDS.
		if (items.isEmpty())
			return true;
		final String previous = items.get(items.size() - 1).kind;
		if (NAME_FOLLOWS.contains(previous))
			return false;
		// An AT that is the very first item skips this branch and gives true.
		if (previous.equals("AT") && items.size() > 1) {
			// "@" of an attribute step (after a slash) or of a clustering (after a name)
			final String beforeAt = items.get(items.size() - 2).kind;
			return !(beforeAt.equals("SLASH") || beforeAt.equals("DSLASH"));
		}
		return true;
	}
}
