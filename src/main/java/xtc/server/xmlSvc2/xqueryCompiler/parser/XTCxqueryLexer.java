package xtc.server.xmlSvc2.xqueryCompiler.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Lexer for the XQuery dialect of the query compiler. It reads the whole query from the reader
 * and cuts it on demand into tokens: names (QNames and the wildcards "*", "p:*" and "*:l"),
 * string and numeric literals and symbols. Whitespace and comments "(: ... :)" are skipped.
 * <p>
 * Keywords are delivered as names; the parser decides from its position whether a name is a
 * keyword. Direct element constructors are not tokenized: the parser reads them character by
 * character through {@link #charAt(int)} and continues with tokens at the position it hands to
 * {@link #reset(int)}.
 * <p>
 * A character sequence that is no token yields an {@link Token#ERROR} token, so that looking
 * ahead into XML content does not fail; the parser reports it when it uses the token.
 */
public class XTCxqueryLexer {

	/**
	 * A token of the query with its kind, text and position in the query.
	 */
	public static class Token {
		public static final int EOF = 0;
		public static final int NAME = 1;
		public static final int STRING = 2;
		public static final int INTEGER = 3;
		public static final int DECIMAL = 4;
		public static final int DOUBLE = 5;
		public static final int SYMBOL = 6;
		public static final int ERROR = 7;

		/** One of the kinds above. */
		public final int type;
		/** The text: the name, the symbol, the literal's value (strings without quotes, with
		 * doubled quotes resolved) or the error message. */
		public final String text;
		/** Offset of the first character in the query. */
		public final int start;
		/** Offset after the last character in the query. */
		public final int end;

		Token(int type, String text, int start, int end) {
			this.type = type;
			this.text = text;
			this.start = start;
			this.end = end;
		}

		public boolean isSymbol(String symbol) {
			return type == SYMBOL && text.equals(symbol);
		}

		public boolean isName(String name) {
			return type == NAME && text.equals(name);
		}

		public String toString() {
			switch (type) {
			case EOF:
				return "end of query";
			case STRING:
				return "string literal \"" + text + "\"";
			case ERROR:
				return text;
			default:
				return "'" + text + "'";
			}
		}
	}

	/** Symbols of two characters; all others are one character long. */
	private static final String[] TWO_CHAR_SYMBOLS = { ":=", "::", "..", "//", "!=", "<=", ">=",
			"<<", ">>" };

	private final String input;

	/** Offset where the next token is lexed. */
	private int pos;

	/** Tokens looked ahead, not yet consumed. */
	private final ArrayList<Token> lookahead = new ArrayList<Token>();

	public XTCxqueryLexer(Reader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		// The whole reader is consumed up front, because charAt, substring and reset address the
		// query by absolute offset.
		while ((n = in.read(buffer)) > 0) {
			sb.append(buffer, 0, n);
		}
		this.input = sb.toString();
		this.pos = 0;
	}

	/**
	 * @return the k-th token ahead (0 = the next one) without consuming it
	 */
	public Token peek(int k) {
		// Tokens are lexed lazily and kept in order; pos always stands after the last token in the
		// list.
		while (lookahead.size() <= k) {
			lookahead.add(lex());
		}
		return lookahead.get(k);
	}

	/**
	 * Consumes and returns the next token.
	 */
	public Token next() {
		Token token = peek(0);
		lookahead.remove(0);
		return token;
	}

	/**
	 * Drops the tokens looked ahead and continues lexing at the given offset.
	 */
	public void reset(int position) {
		// The lookahead was lexed from the old pos, so it must be dropped together with it.
		lookahead.clear();
		this.pos = position;
	}

	/**
	 * @return the character at the offset, or -1 after the end of the query
	 */
	public int charAt(int position) {
		return position < input.length() ? input.charAt(position) : -1;
	}

	public boolean startsWith(String prefix, int position) {
		return input.startsWith(prefix, position);
	}

	public int indexOf(String s, int from) {
		return input.indexOf(s, from);
	}

	public String substring(int begin, int end) {
		return input.substring(begin, end);
	}

	/**
	 * @return "line l, column c" of the offset, for error messages
	 */
	public String location(int position) {
		int line = 1;
		int column = 1;
		for (int i = 0; i < position && i < input.length(); i++) {
			if (input.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
		return "line " + line + ", column " + column;
	}

	public static boolean isNameStartChar(int c) {
		// -1 marks the end of the query and is never a name character. ':' is excluded, so only
		// NCNames are read.
		return c >= 0 && (Character.isLetter(c) || c == '_');
	}

	public static boolean isNameChar(int c) {
		// '-' and '.' are name characters, so "a-b" lexes as one name and subtraction needs
		// whitespace.
		return c >= 0
				&& (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00B7');
	}

	/**
	 * Reads an NCName at the offset.
	 * 
	 * @return the offset after the name, or the offset itself if no name starts there
	 */
	public int scanNCName(int position) {
		if (!isNameStartChar(charAt(position))) {
			return position;
		}
		int p = position + 1;
		while (isNameChar(charAt(p))) {
			p++;
		}
		return p;
	}

	/**
	 * Reads a QName (NCName or prefix:NCName) at the offset.
	 * 
	 * @return the offset after the name, or the offset itself if no name starts there
	 */
	public int scanQName(int position) {
		int p = scanNCName(position);
		// The prefix is joined only when a name starts after ':', so "a:*" and "a::b" both stop
		// after "a".
		if (p > position && charAt(p) == ':' && isNameStartChar(charAt(p + 1))) {
			p = scanNCName(p + 1);
		}
		return p;
	}

	/**
	 * Skips whitespace and (nested) comments.
	 * 
	 * @return the offset of the next other character, or -1 for an unterminated comment
	 */
	private int skipIgnorable(int p) {
		while (true) {
			while (p < input.length() && Character.isWhitespace(input.charAt(p))) {
				p++;
			}
			if (!input.startsWith("(:", p)) {
				return p;
			}
			// Comments nest: "(: a (: b :) :)" raises depth to 2 and ends at 0. The outer loop
			// then skips whitespace and any following comments.
			int depth = 0;
			do {
				if (input.startsWith("(:", p)) {
					depth++;
					p += 2;
				} else if (input.startsWith(":)", p)) {
					depth--;
					p += 2;
				} else if (p >= input.length()) {
					return -1;
				} else {
					p++;
				}
			} while (depth > 0);
		}
	}

	private Token lex() {
		int start = skipIgnorable(pos);
		if (start < 0) {
			// Moving pos to the end makes the token after this error EOF.
			pos = input.length();
			return new Token(Token.ERROR, "unterminated comment", pos, pos);
		}
		if (start >= input.length()) {
			// pos stays at the end, so every further token is EOF again.
			pos = start;
			return new Token(Token.EOF, "", start, start);
		}
		char c = input.charAt(start);
		Token token;
		if (c == '"' || c == '\'') {
			token = lexString(start, c);
		} else if (Character.isDigit(c)
				|| (c == '.' && start + 1 < input.length() && Character.isDigit(input.charAt(start + 1)))) {
			token = lexNumber(start);
		} else if (isNameStartChar(c)) {
			int end = scanNCName(start);
			// "p:x" and "p:*" are single names, while "x:=" yields "x" followed by ":=".
			if (charAt(end) == ':' && isNameStartChar(charAt(end + 1))) {
				end = scanNCName(end + 1);
			} else if (charAt(end) == ':' && charAt(end + 1) == '*') {
				end += 2;
			}
			token = new Token(Token.NAME, input.substring(start, end), start, end);
		} else if (c == '*' && charAt(start + 1) == ':' && isNameStartChar(charAt(start + 2))) {
			int end = scanNCName(start + 2);
			token = new Token(Token.NAME, input.substring(start, end), start, end);
		} else {
			String symbol = null;
			// Two-character symbols are tried first so that "<=" is not split into "<" and "=".
			for (String s : TWO_CHAR_SYMBOLS) {
				if (input.startsWith(s, start)) {
					symbol = s;
					break;
				}
			}
			if (symbol == null) {
				if ("()[]{},;:$@./*+-=<>|?".indexOf(c) >= 0) {
					symbol = String.valueOf(c);
				} else {
					token = new Token(Token.ERROR, "unexpected character '" + c + "' at "
							+ location(start), start, start + 1);
					// One character is consumed so that lexing can continue past it.
					pos = token.end;
					return token;
				}
			}
			token = new Token(Token.SYMBOL, symbol, start, start + symbol.length());
		}
		pos = token.end;
		return token;
	}

	private Token lexString(int start, char quote) {
		StringBuilder value = new StringBuilder();
		int p = start + 1;
		while (true) {
			if (p >= input.length()) {
				return new Token(Token.ERROR, "unterminated string literal at " + location(start),
						start, input.length());
			}
			char c = input.charAt(p);
			if (c == quote) {
				// A doubled quote stands for one quote: 'it''s' yields it's.
				if (charAt(p + 1) == quote) {
					value.append(quote);
					p += 2;
					continue;
				}
				return new Token(Token.STRING, value.toString(), start, p + 1);
			}
			value.append(c);
			p++;
		}
	}

	private Token lexNumber(int start) {
		int p = start;
		int type = Token.INTEGER;
		while (Character.isDigit(charAt(p))) {
			p++;
		}
		// A second '.' is left for the ".." symbol, so "1.." lexes as 1 then "..".
		if (charAt(p) == '.' && charAt(p + 1) != '.') {
			type = Token.DECIMAL;
			p++;
			while (Character.isDigit(charAt(p))) {
				p++;
			}
		}
		if (charAt(p) == 'e' || charAt(p) == 'E') {
			int q = p + 1;
			if (charAt(q) == '+' || charAt(q) == '-') {
				q++;
			}
			// Without a digit after the e and its sign, the exponent is not taken, and the check
			// below turns "1e" into an error.
			if (Character.isDigit(charAt(q))) {
				type = Token.DOUBLE;
				p = q;
				while (Character.isDigit(charAt(p))) {
					p++;
				}
			}
		}
		// A letter directly after the number, as in "12abc" or "1div", makes the whole span an
		// error token.
		if (isNameStartChar(charAt(p))) {
			return new Token(Token.ERROR, "invalid numeric literal at " + location(start), start, p);
		}
		return new Token(type, input.substring(start, p), start, p);
	}
}
