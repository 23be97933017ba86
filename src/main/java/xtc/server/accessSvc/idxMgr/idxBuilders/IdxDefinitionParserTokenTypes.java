/*
 * Fixed integer codes that name each kind of token in the index-definition grammar: keywords such
 * as create, index, element, path and clustering, then punctuation and comparison symbols, then
 * the finer-grained pieces used inside literals, names and comments. Fields declared in an
 * interface are implicitly public, static and final, so any class that implements or imports this
 * interface reads them as plain int constants. Each value here is distinct, so a token's type can
 * be tested with == against these names.
 */
package xtc.server.accessSvc.idxMgr.idxBuilders;

public interface IdxDefinitionParserTokenTypes {
	/**
	 * EOF and NULL_TREE_LOOKAHEAD sit below the grammar's own tokens, which start at 4.
	 */
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int DIGITS = 4;
	int LITERAL_CONTENT = 5;
	int LITERAL_content = 6;
	int NCNAME = 7;
	/**
	 * Every keyword gets two adjacent codes, one for the all-upper-case spelling and the next for
	 * the all-lower-case spelling, so a rule that accepts either spelling must test both; for
	 * example FOR is 8 and for is 9.
	 */
	int LITERAL_FOR = 8;
	int LITERAL_for = 9;
	int LITERAL_ELEMENT = 10;
	int LITERAL_element = 11;
	int LITERAL_ATTRIBUTE = 12;
	int LITERAL_attribute = 13;
	int LITERAL_ALL = 14;
	int LITERAL_all = 15;
	int LITERAL_UNIQUE = 16;
	int LITERAL_unique = 17;
	int LITERAL_CAS = 18;
	int LITERAL_cas = 19;
	int LITERAL_PATHS = 20;
	int LITERAL_paths = 21;
	int LITERAL_FLUX = 22;
	int LITERAL_flux = 23;
	int LITERAL_PATH = 24;
	int LITERAL_path = 25;
	int LPAREN = 26;
	int LITERAL_INCLUDING = 27;
	int LITERAL_including = 28;
	int AT = 29;
	int LITERAL_PCR = 30;
	int LITERAL_pcr = 31;
	int LITERAL_SPLID = 32;
	int LITERAL_splid = 33;
	int COMMA = 34;
	int LITERAL_EXCLUDING = 35;
	int LITERAL_excluding = 36;
	int RPAREN = 37;
	int LITERAL_WITH = 38;
	int LITERAL_with = 39;
	int LITERAL_CLUSTERING = 40;
	int LITERAL_clustering = 41;
	int SLASH = 42;
	int DSLASH = 43;
	int STAR = 44;
	int LITERAL_CREATE = 45;
	int LITERAL_create = 46;
	int LITERAL_ON = 47;
	int LITERAL_on = 48;
	int LITERAL_INDEX = 49;
	int LITERAL_index = 50;
	int LITERAL_OF = 51;
	int LITERAL_of = 52;
	int LITERAL_TYPE = 53;
	int LITERAL_type = 54;
	int LITERAL_IN = 55;
	int LITERAL_in = 56;
	int COLON = 57;
	int UNDERSCORE = 58;
	int DOT = 59;
	int DASH = 60;
	int BAR = 61;
	int PLUS = 62;
	int DCOLON = 63;
	int COMMENT_START = 64;
	int COMMENT_END = 65;
	int CDATA_START = 66;
	int CDATA_END = 67;
	int APOS = 68;
	int SEMI = 69;
	int AMP = 70;
	int QMARK = 71;
	int LCURLY = 72;
	int RCURLY = 73;
	int DLCURLY = 74;
	int DRCURLY = 75;
	/**
	 * EQ through GE give the six comparison operators the consecutive codes 76 to 81.
	 */
	int EQ = 76;
	int LT = 77;
	int GT = 78;
	int NE = 79;
	int LE = 80;
	int GE = 81;
	int DEF = 82;
	int SLASH_GT = 83;
	int LT_SLASH = 84;
	int DDOT = 85;
	int DOLLAR = 86;
	int LLARROW = 87;
	int RRARROW = 88;
	int LSQBRACKET = 89;
	int RSQBRACKET = 90;
	int QUOT = 91;
	int GET_TOKEN = 92;
	int PRAGMA = 93;
	int COMMENT = 94;
	int DIR_COMMENT_CONSTRUCTOR = 95;
	int DIR_PI_CONSTRUCTOR = 96;
	int CDATA_SECTION = 97;
	int PREDEFINED_ENTITY_REF = 98;
	int LETTER = 99;
	int WS = 100;
	int CHAR_REF = 101;
	int HEX_DIGITS = 102;
	int QUOT_ESCAPE = 103;
	int APOS_ESCAPE = 104;
	int INTEGER_LITERAL = 105;
	int DECIMAL_LITERAL = 106;
	int DOUBLE_LITERAL = 107;
	int QUOT_STRING_CONTENT = 108;
	int APOS_STRING_CONTENT = 109;
	int QUOT_STRING_CONTENT_CHAR = 110;
	int APOS_STRING_CONTENT_CHAR = 111;
	int ELEMENT_CONTENT = 112;
	int ELEMENT_CONTENT_CHAR = 113;
	int APOS_ATTR_CONTENT = 114;
	int QUOT_ATTR_CONTENT = 115;
	int APOS_ATTR_CONTENT_CHAR = 116;
	int QUOT_ATTR_CONTENT_CHAR = 117;
	int NCNAME_CHAR = 118;
	int DIGIT = 119;
	int PRAGMA_CONTENT = 120;
	int DIR_PI_CONTENT = 121;
	int DIR_COMMENT_CONTENT = 122;
	int CDATA_SECTION_CONTENT = 123;
	int CHAR = 124;
	int IDEOGRAPHIC = 125;
	int EXTENDER = 126;
	int COMBINING_CHAR = 127;
	int BASE_CHAR = 128;
}
