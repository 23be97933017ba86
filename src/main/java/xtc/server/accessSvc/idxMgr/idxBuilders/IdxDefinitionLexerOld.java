/*
 * Adapts IdxDefinitionScanner to the older ANTLR 2 TokenStream. On the first call to nextToken it
 * reads the whole Reader and scans it, with "of" and "type" kept as separate tokens. Each item is
 * then mapped to an IdxDefinitionParserTokenTypes constant. A keyword's type depends on how its
 * text is cased, and the scanner's TERMINATOR becomes SEMI.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import antlr.CommonToken;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;

/**
 * Lexer of the {@link IdxDefinitionParserOld}: hands the tokens of an index definition with the
 * token types of {@link IdxDefinitionParserTokenTypes} (keywords in upper or lower case have
 * types of their own, other spellings are names; whitespace is dropped).
 */
public class IdxDefinitionLexerOld implements TokenStream, IdxDefinitionParserTokenTypes {

	private final Reader in;
	private List<IdxDefinitionScanner.Item> items;
	private int next = 0;

	public IdxDefinitionLexerOld(final Reader in) {
		this.in = in;
	}

	private static int type(final IdxDefinitionScanner.Item item) {
		if (item.kind.equals("EOF"))
			return Token.EOF_TYPE;
		if (IdxDefinitionScanner.KEYWORDS.contains(item.kind)) {
			final String name;
			// A keyword gets its own type only if it is written all upper or all lower case.
			// "CREATE" maps to LITERAL_CREATE, "create" to LITERAL_create, and "Create" to NCNAME.
			// If the constant does not exist, the word is also treated as NCNAME.
			if (item.text.equals(item.text.toUpperCase()))
				name = "LITERAL_" + item.kind;
			else if (item.text.equals(item.text.toLowerCase()))
				name = "LITERAL_" + item.kind.toLowerCase();
			else
				return NCNAME;
			return constant(name, NCNAME);
		}
		if (item.kind.equals("TERMINATOR"))
			return SEMI;
		return constant(item.kind, Token.INVALID_TYPE);
	}

	private static int constant(final String name, final int otherwise) {
		try {
			return IdxDefinitionParserTokenTypes.class.getField(name).getInt(null);
		} catch (final Exception e) {
			return otherwise;
		}
	}

	@Override
	public Token nextToken() throws TokenStreamException {
		// The input is read on the first call rather than in the constructor. Later calls reuse
		// the scanned items.
		if (items == null) {
			final StringBuilder text = new StringBuilder();
			final char[] buffer = new char[1024];
			try {
				// Reads 1024-character chunks until read returns -1.
				for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
					text.append(buffer, 0, read);
			} catch (final IOException e) {
				throw new TokenStreamIOException(e);
			}
			items = IdxDefinitionScanner.scan(text.toString(), false);
		}
		// Clamped to the last item, so calls after the end keep returning the EOF token.
		final IdxDefinitionScanner.Item item = items.get(Math.min(next, items.size() - 1));
		next++;
		final CommonToken token = new CommonToken(type(item), item.text);
		token.setLine(item.line);
		// Scanner columns count from 0 and this token's columns count from 1: a token at the start
		// of a line gets column 1.
		token.setColumn(item.column + 1);
		return token;
	}
}
