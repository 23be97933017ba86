/*
 * Adapts IdxDefinitionScanner to an ANTLR 3 TokenSource. The constructor scans the whole input at
 * once, merging "of type" into a single token. nextToken then hands out the items in order,
 * turning each kind name into the matching token type constant of IdxDefinitionParser. The EOF
 * item is returned again for every call after the end.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.util.List;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

/**
 * Lexer of the {@link IdxDefinitionParser}: hands the tokens of an index definition with the
 * token types of that parser (whitespace is dropped).
 */
public class IdxDefinitionLexer implements TokenSource {

	private final CharStream input;
	private final List<IdxDefinitionScanner.Item> items;
	private int next = 0;

	public IdxDefinitionLexer(final CharStream input) {
		this.input = input;
		// CharStream.substring treats its stop index as inclusive, so this passes the whole input.
		this.items = IdxDefinitionScanner.scan(input.substring(0, input.size() - 1), true);
	}

	private static int type(final String kind) {
		if (kind.equals("EOF"))
			return Token.EOF;
		try {
			// Looks up a public static field named after the kind. A kind with no such field gets
			// INVALID_TOKEN_TYPE.
			return IdxDefinitionParser.class.getField(kind).getInt(null);
		} catch (final Exception e) {
			return Token.INVALID_TOKEN_TYPE;
		}
	}

	@Override
	public Token nextToken() {
		// The index is clamped to the last item, so calls past the end keep returning EOF.
		final IdxDefinitionScanner.Item item = items.get(Math.min(next, items.size() - 1));
		next++;
		if (item.kind.equals("EOF")) {
			// The EOF token starts and stops at the input length, just past the last character.
			final CommonToken eof = new CommonToken(input, Token.EOF, Token.DEFAULT_CHANNEL, item.start, item.start);
			eof.setLine(item.line);
			eof.setCharPositionInLine(item.column);
			return eof;
		}
		final CommonToken token = new CommonToken(input, type(item.kind), Token.DEFAULT_CHANNEL, item.start, item.stop);
		token.setText(item.text);
		token.setLine(item.line);
		token.setCharPositionInLine(item.column);
		return token;
	}

	@Override
	public String getSourceName() {
		return input.getSourceName();
	}
}
