/*
 * Builds an XTCxqueryExpression tree from the tokens of an XTCxqueryLexer by recursive descent,
 * with one method per grammar level that calls the next tighter level and creates a node only when
 * that level's operator actually follows. Every method shares the lexer's lookahead. Keywords are
 * recognized by peeking one to three tokens ahead, so a name such as "for", "if" or "element"
 * counts as a keyword only when the tokens after it fit. ERROR tokens of the lexer become
 * exceptions only once they reach the front of the lookahead. Direct element constructors leave
 * the token stream: they are read character by character from the query text, enclosed expressions
 * inside them go back to token parsing through reset, and afterwards the lexer is reset to the
 * offset after the constructor.
 */
package xtc.server.xmlSvc2.xqueryCompiler.parser;

import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryArithOp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryContextItemExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryEnclosedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryIfExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryIntersectExceptExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryParenthesizedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryQuantifiedExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryRangeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryUnaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryUnionExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryAttributeValue;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompAttrConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompCommentConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompDocConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompElemConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompPIConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryCompTextConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirAttributeList;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirCDataSectionConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirElemConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirElemContent;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryFlworExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderByClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpecList;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.DecimalLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.DoubleLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryCommentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryDocumentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryPITest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryFilterExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryForwardStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryPathExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryPredicates;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryRelativePathExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryReverseStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryWildcard;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCaseClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCastExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCastableExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryInstanceOfExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTreatExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTypeswitchExpr;
import xtc.server.xmlSvc2.xqueryCompiler.parser.XTCxqueryLexer.Token;

/**
 * Recursive-descent parser for XQuery expressions (no prolog). It builds the expression tree of
 * the query compiler:
 * 
 * <pre>
 * Expr           ::= ExprSingle ("," ExprSingle)*
 * ExprSingle     ::= FLWORExpr | QuantifiedExpr | TypeswitchExpr | IfExpr | OrExpr
 * OrExpr         ::= AndExpr ("or" AndExpr)*
 * AndExpr        ::= ComparisonExpr ("and" ComparisonExpr)*
 * ComparisonExpr ::= RangeExpr ((ValueComp | GeneralComp | NodeComp) RangeExpr)?
 * RangeExpr      ::= AdditiveExpr ("to" AdditiveExpr)?
 * AdditiveExpr   ::= MultiplicativeExpr (("+" | "-") MultiplicativeExpr)*
 * MultiplicativeExpr ::= UnionExpr (("*" | "div" | "idiv" | "mod") UnionExpr)*
 * UnionExpr      ::= IntersectExceptExpr (("union" | "|") IntersectExceptExpr)*
 * IntersectExceptExpr ::= InstanceofExpr (("intersect" | "except") InstanceofExpr)*
 * InstanceofExpr ::= TreatExpr ("instance" "of" SequenceType)?
 * TreatExpr      ::= CastableExpr ("treat" "as" SequenceType)?
 * CastableExpr   ::= CastExpr ("castable" "as" SingleType)?
 * CastExpr       ::= UnaryExpr ("cast" "as" SingleType)?
 * UnaryExpr      ::= ("-" | "+")* PathExpr
 * PathExpr       ::= ("/" RelativePathExpr?) | ("//" RelativePathExpr) | RelativePathExpr
 * RelativePathExpr ::= StepExpr (("/" | "//") StepExpr)*
 * StepExpr       ::= FilterExpr | AxisStep
 * </pre>
 * 
 * A sequence of several expressions becomes an XTCxqueryExpr, a single one is returned as it is.
 * Steps and primary expressions are wrapped into an XTCxqueryAxisStep or XTCxqueryFilterExpr only
 * when they carry predicates. Syntax errors are reported as {@link XQueryException}s that name
 * the position in the query.
 */
public class XTCxqueryParser {

	/**
	 * The only mutable state of the parser is this lexer's lookahead buffer and offset; the direct
	 * constructor methods move the offset with reset, so any tokens peeked before such a call are
	 * discarded.
	 */
	private final XTCxqueryLexer lexer;

	/**
	 * If true, {@link #expr()} requires that the expression spans the whole query.
	 */
	private final boolean wholeInput;

	/**
	 * @param lexer the lexer over the query
	 * @param wholeInput if true, text after the expression is a syntax error; if false, parsing
	 *          stops after the expression
	 */
	public XTCxqueryParser(XTCxqueryLexer lexer, boolean wholeInput) {
		this.lexer = lexer;
		this.wholeInput = wholeInput;
	}

	/**
	 * Parses an expression: Expr ::= ExprSingle ("," ExprSingle)*
	 * 
	 * @return the expression tree
	 * @throws XQueryException on a syntax error
	 */
	public XTCxqueryExpression expr() throws XQueryException {
		// parseExpr stops at the first token that cannot continue the expression; with wholeInput
		// that leftover token is reported, e.g. "1)" fails with "expected end of query, found
		// ')'".
		XTCxqueryExpression result = parseExpr();
		if (wholeInput && peek(0).type != Token.EOF) {
			throw error(peek(0), "end of query");
		}
		return result;
	}

	/*
	 * Token helpers
	 */

	private Token peek(int k) throws XQueryException {
		// Only the token at the front is checked for ERROR. Tokens further ahead may have been
		// lexed from XML text of a direct constructor, where an odd character is not meant as a
		// token, so peeking at them must not abort parsing.
		Token token = lexer.peek(k);
		if (token.type == Token.ERROR && k == 0) {
			throw new XQueryException("XQuery syntax error: %s", token.text);
		}
		return token;
	}

	/**
	 * peek(0) runs first so that an ERROR token throws before it is consumed; lexer.next() alone
	 * would return it like any other token.
	 */
	private Token next() throws XQueryException {
		peek(0);
		return lexer.next();
	}

	/**
	 * Uses the raw lexer lookahead, so an ERROR token at any position just compares unequal here;
	 * it is reported later when it reaches peek(0) or next().
	 */
	private boolean isSymbol(int k, String symbol) throws XQueryException {
		return lexer.peek(k).isSymbol(symbol);
	}

	private boolean isName(int k, String name) throws XQueryException {
		return lexer.peek(k).isName(name);
	}

	/**
	 * Returns the consumed token so that callers can use its offsets; enclosedInContent takes the
	 * end of the closing "}" from it.
	 */
	private Token expectSymbol(String symbol) throws XQueryException {
		Token token = peek(0);
		if (!token.isSymbol(symbol)) {
			throw error(token, "'" + symbol + "'");
		}
		return next();
	}

	private void expectName(String name) throws XQueryException {
		Token token = peek(0);
		if (!token.isName(name)) {
			throw error(token, "'" + name + "'");
		}
		next();
	}

	/**
	 * The lexer delivers the wildcards "p:*" and "*:l" as NAME tokens, so the check for '*' keeps
	 * them out of places that need a real QName, such as variable names and type names.
	 */
	private String expectQName() throws XQueryException {
		Token token = peek(0);
		if (token.type != Token.NAME || token.text.indexOf('*') >= 0) {
			throw error(token, "a name");
		}
		return next().text;
	}

	private String varName() throws XQueryException {
		expectSymbol("$");
		return expectQName();
	}

	/**
	 * found.toString() gives "end of query" for EOF and the quoted text for other tokens, e.g.
	 * "expected 'return', found 'where'" at the token's line and column.
	 */
	private XQueryException error(Token found, String expected) {
		return new XQueryException("XQuery syntax error at %s: expected %s, found %s",
				lexer.location(found.start), expected, found.toString());
	}

	/**
	 * Used by the direct constructor code, which works on character offsets rather than tokens.
	 */
	private XQueryException error(int position, String message) {
		return new XQueryException("XQuery syntax error at %s: %s", lexer.location(position),
				message);
	}

	/*
	 * Expressions
	 */

	private XTCxqueryExpression parseExpr() throws XQueryException {
		// A single ExprSingle is returned unwrapped; the XTCxqueryExpr node is created only after
		// a ',' has been seen, so "1, 2, 3" becomes one node with three members, not nested
		// sequences.
		XTCxqueryExpression first = exprSingle();
		if (!isSymbol(0, ",")) {
			return first;
		}
		XTCxqueryExpr sequence = new XTCxqueryExpr();
		sequence.addExprSingle(first);
		while (isSymbol(0, ",")) {
			next();
			sequence.addExprSingle(exprSingle());
		}
		return sequence;
	}

	private XTCxqueryExpression exprSingle() throws XQueryException {
		Token token = peek(0);
		if (token.type == Token.NAME) {
			// The "$" check keeps a path step named "for" or "let", as in "for/x", from being
			// taken as a FLWOR expression; it then goes through orExpr as a name test.
			if ((token.text.equals("for") || token.text.equals("let")) && isSymbol(1, "$")) {
				return flworExpr();
			}
			if ((token.text.equals("some") || token.text.equals("every")) && isSymbol(1, "$")) {
				return quantifiedExpr();
			}
			// "typeswitch" and "if" are keywords only before "("; otherwise the name is parsed
			// further down as a path step or function call.
			if (token.text.equals("typeswitch") && isSymbol(1, "(")) {
				return typeswitchExpr();
			}
			if (token.text.equals("if") && isSymbol(1, "(")) {
				return ifExpr();
			}
		}
		return orExpr();
	}

	private XTCxqueryExpression flworExpr() throws XQueryException {
		XTCxqueryFlworExpr flwor = new XTCxqueryFlworExpr();
		// Each "for" or "let" keyword starts a new clause node; bindings joined by ", $" go into
		// that same clause, so "for $a in 1, $b in 2" yields one for-clause with two bindings.
		while ((isName(0, "for") || isName(0, "let")) && isSymbol(1, "$")) {
			// The keyword token is consumed here and its text selects the clause kind.
			if (next().text.equals("for")) {
				XTCxqueryForClause forClause = new XTCxqueryForClause();
				do {
					String name = varName();
					XTCxquerySequenceTypeExpr typeDecl = typeDeclaration();
					String posVar = null;
					if (isName(0, "at")) {
						next();
						posVar = varName();
					}
					expectName("in");
					// The binding expression is an ExprSingle, so a comma ends it;
					// commaBeforeVariable then decides whether the comma starts another binding.
					forClause.addBindingExpr(new XTCxqueryInBindingExpr(name, typeDecl, posVar,
							exprSingle()));
				} while (commaBeforeVariable());
				flwor.addForClause(forClause);
			} else {
				XTCxqueryLetClause letClause = new XTCxqueryLetClause();
				do {
					String name = varName();
					XTCxquerySequenceTypeExpr typeDecl = typeDeclaration();
					expectSymbol(":=");
					letClause.addBindingExpr(new XTCxqueryLetBindingExpr(name, typeDecl,
							exprSingle()));
				} while (commaBeforeVariable());
				flwor.addLetClause(letClause);
			}
		}
		// The where clause is optional and takes a single ExprSingle.
		if (isName(0, "where")) {
			next();
			flwor.setWhereClause(new XTCxqueryWhereClause(exprSingle()));
		}
		boolean stable = false;
		// "stable" is consumed only when "order" follows, so a lone "stable" stays unconsumed and
		// is reported by expectName("return") below.
		if (isName(0, "stable") && isName(1, "order")) {
			next();
			stable = true;
		}
		// "order by" needs both names; "order" alone is not consumed, and the return check below
		// then reports it.
		if (isName(0, "order") && isName(1, "by")) {
			next();
			next();
			flwor.setOrderByClause(new XTCxqueryOrderByClause(orderSpecList(), stable));
		} else if (stable) {
			throw error(peek(0), "'order by'");
		}
		// The return clause is required; when it is missing, the error names the token found in
		// its place.
		expectName("return");
		flwor.setReturnClause(exprSingle());
		return flwor;
	}

	/**
	 * Consumes a comma that is followed by "$", as between the bindings of a clause.
	 */
	private boolean commaBeforeVariable() throws XQueryException {
		// A comma not followed by "$" is left unconsumed, e.g. in "for $a in 1, 2 return" the
		// comma is then reported by the caller's next expect, since the binding ended at "1".
		if (isSymbol(0, ",") && isSymbol(1, "$")) {
			next();
			return true;
		}
		return false;
	}

	/**
	 * TypeDeclaration ::= "as" SequenceType, or nothing
	 */
	private XTCxquerySequenceTypeExpr typeDeclaration() throws XQueryException {
		// An absent declaration yields null, which the binding constructors receive as "no
		// declared type".
		if (isName(0, "as")) {
			next();
			return sequenceType();
		}
		return null;
	}

	/**
	 * Each order key is an ExprSingle, so the commas between keys separate specs rather than
	 * building a sequence.
	 */
	private XTCxqueryOrderSpecList orderSpecList() throws XQueryException {
		XTCxqueryOrderSpecList list = new XTCxqueryOrderSpecList();
		do {
			XTCxqueryExpression key = exprSingle();
			boolean descending = false;
			if (isName(0, "ascending")) {
				next();
			} else if (isName(0, "descending")) {
				next();
				descending = true;
			}
			// The modifier combines direction and empty ordering in one constant, e.g. "descending
			// empty least" ends as DESCENDING_ORDER_EMPTY_LEAST and a bare key as ASCENDING_ORDER.
			int modifier = descending ? XTCxqueryOrderSpec.DESCENDING_ORDER
					: XTCxqueryOrderSpec.ASCENDING_ORDER;
			if (isName(0, "empty")) {
				next();
				if (isName(0, "greatest")) {
					modifier = descending ? XTCxqueryOrderSpec.DESCENDING_ORDER_EMPTY_GREATEST
							: XTCxqueryOrderSpec.ASCENDING_ORDER_EMPTY_GREATEST;
				} else if (isName(0, "least")) {
					modifier = descending ? XTCxqueryOrderSpec.DESCENDING_ORDER_EMPTY_LEAST
							: XTCxqueryOrderSpec.ASCENDING_ORDER_EMPTY_LEAST;
				} else {
					throw error(peek(0), "'greatest' or 'least'");
				}
				// Consumes the "greatest" or "least" that was checked above.
				next();
			}
			list.addSpec(new XTCxqueryOrderSpec(key, modifier));
		} while (isSymbol(0, ",") && next() != null);
		return list;
	}

	private XTCxqueryExpression quantifiedExpr() throws XQueryException {
		XTCxqueryQuantifiedExpr quantified = new XTCxqueryQuantifiedExpr();
		// The quantifier keyword is consumed here; exprSingle dispatched only on "some" or "every"
		// followed by "$", so anything other than "some" means "every".
		quantified.setQuantificationMode(next().text.equals("some")
				? XTCxqueryQuantifiedExpr.SOME_QUANTIFICATION
				: XTCxqueryQuantifiedExpr.EVERY_QUANTIFICATION);
		do {
			String name = varName();
			XTCxquerySequenceTypeExpr typeDecl = typeDeclaration();
			expectName("in");
			// Quantified bindings take no positional variable, so null is passed where a
			// for-binding would have its "at" variable.
			quantified.addInBindingExpr(new XTCxqueryInBindingExpr(name, typeDecl, null,
					exprSingle()));
		} while (commaBeforeVariable());
		expectName("satisfies");
		quantified.setExprSingle(exprSingle());
		return quantified;
	}

	private XTCxqueryExpression typeswitchExpr() throws XQueryException {
		next();
		expectSymbol("(");
		// The operand is a full Expr, so a comma sequence is allowed inside the parentheses.
		XTCxqueryExpression operand = parseExpr();
		expectSymbol(")");
		XTCxqueryTypeswitchExpr typeswitch = new XTCxqueryTypeswitchExpr();
		typeswitch.setSwitchExpression(operand);
		// At least one case clause is required, matching the checked loop below.
		if (!isName(0, "case")) {
			throw error(peek(0), "'case'");
		}
		while (isName(0, "case")) {
			next();
			String name = null;
			// The case variable is optional; when present, "as" must separate it from the type,
			// e.g. "case $n as xs:integer return ...".
			if (isSymbol(0, "$")) {
				name = varName();
				expectName("as");
			}
			XTCxquerySequenceTypeExpr type = sequenceType();
			expectName("return");
			typeswitch.addCaseClause(new XTCxqueryCaseClause(name, type, exprSingle()));
		}
		// The default branch is required, with an optional variable but no type.
		expectName("default");
		if (isSymbol(0, "$")) {
			typeswitch.setDefaultVarName(varName());
		}
		expectName("return");
		typeswitch.setReturnExpression(exprSingle());
		return typeswitch;
	}

	private XTCxqueryExpression ifExpr() throws XQueryException {
		next();
		expectSymbol("(");
		// Like typeswitch, the condition is a full Expr in parentheses; both branches are
		// required.
		XTCxqueryExpression condition = parseExpr();
		expectSymbol(")");
		expectName("then");
		XTCxqueryExpression thenExpr = exprSingle();
		expectName("else");
		XTCxqueryExpression elseExpr = exprSingle();
		return new XTCxqueryIfExpr(condition, thenExpr, elseExpr);
	}

	/**
	 * Operands are gathered into one flat XTCxqueryOrExpr, so "a or b or c" gives three operands
	 * instead of nested nodes; andExpr below follows the same pattern.
	 */
	private XTCxqueryExpression orExpr() throws XQueryException {
		XTCxqueryExpression first = andExpr();
		if (!isName(0, "or")) {
			return first;
		}
		XTCxqueryOrExpr or = new XTCxqueryOrExpr();
		or.addOperand(first);
		while (isName(0, "or")) {
			next();
			or.addOperand(andExpr());
		}
		return or;
	}

	private XTCxqueryExpression andExpr() throws XQueryException {
		XTCxqueryExpression first = comparisonExpr();
		if (!isName(0, "and")) {
			return first;
		}
		XTCxqueryAndExpr and = new XTCxqueryAndExpr();
		and.addOperand(first);
		while (isName(0, "and")) {
			next();
			and.addOperand(comparisonExpr());
		}
		return and;
	}

	private XTCxqueryExpression comparisonExpr() throws XQueryException {
		XTCxqueryExpression first = rangeExpr();
		// At most one comparison operator is consumed, so comparisons do not chain: in "1 = 2 = 3"
		// the second "=" is left for the caller, where it normally ends up as an error.
		int method = comparisonMethod(peek(0));
		if (method < 0) {
			return first;
		}
		next();
		XTCxqueryComparisonExpr comparison = new XTCxqueryComparisonExpr(method);
		comparison.addOperand(first);
		comparison.addOperand(rangeExpr());
		return comparison;
	}

	/**
	 * @return the comparison method of XTCxqueryComparisonExpr that the token stands for, or -1
	 */
	private static int comparisonMethod(Token token) {
		// Symbols map to general and node-order comparisons, names to value comparisons and "is".
		if (token.type == Token.SYMBOL) {
			String s = token.text;
			if (s.equals("=")) return XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON;
			if (s.equals("!=")) return XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON;
			if (s.equals("<")) return XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON;
			if (s.equals("<=")) return XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON;
			if (s.equals(">")) return XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON;
			if (s.equals(">=")) return XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON;
			if (s.equals("<<")) return XTCxqueryComparisonExpr.LT_NODE_COMPARISON;
			if (s.equals(">>")) return XTCxqueryComparisonExpr.GT_NODE_COMPARISON;
		} else if (token.type == Token.NAME) {
			String s = token.text;
			if (s.equals("eq")) return XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON;
			if (s.equals("ne")) return XTCxqueryComparisonExpr.NE_VALUE_COMPARISON;
			if (s.equals("lt")) return XTCxqueryComparisonExpr.LT_VALUE_COMPARISON;
			if (s.equals("le")) return XTCxqueryComparisonExpr.LE_VALUE_COMPARISON;
			if (s.equals("gt")) return XTCxqueryComparisonExpr.GT_VALUE_COMPARISON;
			if (s.equals("ge")) return XTCxqueryComparisonExpr.GE_VALUE_COMPARISON;
			if (s.equals("is")) return XTCxqueryComparisonExpr.IS_NODE_COMPARISON;
		}
		return -1;
	}

	private XTCxqueryExpression rangeExpr() throws XQueryException {
		XTCxqueryExpression first = additiveExpr();
		// A range has exactly one "to" and two operands.
		if (!isName(0, "to")) {
			return first;
		}
		next();
		XTCxqueryRangeExpr range = new XTCxqueryRangeExpr();
		range.addOperand(first);
		range.addOperand(additiveExpr());
		return range;
	}

	/**
	 * Because the lexer accepts '-' inside names, "a-b" is a single name; only "a - b" or "a -b"
	 * reach this loop as subtraction.
	 */
	private XTCxqueryExpression additiveExpr() throws XQueryException {
		XTCxqueryExpression first = multiplicativeExpr();
		if (!isSymbol(0, "+") && !isSymbol(0, "-")) {
			return first;
		}
		XTCxqueryArithOp arith = new XTCxqueryArithOp();
		arith.addOperand(first);
		// Operators are stored between the operands in query order: "1 - 2 + 3" gives operands 1,
		// 2, 3 and operators MINUS, PLUS in a single XTCxqueryArithOp.
		while (isSymbol(0, "+") || isSymbol(0, "-")) {
			arith.addOperator(next().text.equals("+") ? XTCxqueryArithOp.PLUS_OPERATION
					: XTCxqueryArithOp.MINUS_OPERATION);
			arith.addOperand(multiplicativeExpr());
		}
		return arith;
	}

	/**
	 * Looks at the next token without consuming it; -1 means no multiplicative operator follows.
	 */
	private int multiplicativeOperator() throws XQueryException {
		Token token = peek(0);
		if (token.isSymbol("*")) return XTCxqueryArithOp.STAR_OPERATION;
		if (token.isName("div")) return XTCxqueryArithOp.DIV_OPERATION;
		if (token.isName("idiv")) return XTCxqueryArithOp.IDIV_OPERATION;
		if (token.isName("mod")) return XTCxqueryArithOp.MOD_OPERATION;
		return -1;
	}

	/**
	 * A "*" after a complete operand is multiplication, as in "2 * 3"; a "*" where a step begins
	 * is handled by stepExpr as a wildcard name test.
	 */
	private XTCxqueryExpression multiplicativeExpr() throws XQueryException {
		XTCxqueryExpression first = unionExpr();
		if (multiplicativeOperator() < 0) {
			return first;
		}
		XTCxqueryArithOp arith = new XTCxqueryArithOp();
		arith.addOperand(first);
		int operator;
		while ((operator = multiplicativeOperator()) >= 0) {
			next();
			arith.addOperator(operator);
			arith.addOperand(unionExpr());
		}
		return arith;
	}

	/**
	 * "union" and "|" are both accepted and build the same node, without recording which one was
	 * written.
	 */
	private XTCxqueryExpression unionExpr() throws XQueryException {
		XTCxqueryExpression first = intersectExceptExpr();
		if (!isName(0, "union") && !isSymbol(0, "|")) {
			return first;
		}
		XTCxqueryUnionExpr union = new XTCxqueryUnionExpr();
		union.addOperand(first);
		while (isName(0, "union") || isSymbol(0, "|")) {
			next();
			union.addOperand(intersectExceptExpr());
		}
		return union;
	}

	private XTCxqueryExpression intersectExceptExpr() throws XQueryException {
		XTCxqueryExpression first = instanceofExpr();
		if (!isName(0, "intersect") && !isName(0, "except")) {
			return first;
		}
		XTCxqueryIntersectExceptExpr result = new XTCxqueryIntersectExceptExpr();
		result.addOperand(first);
		while (isName(0, "intersect") || isName(0, "except")) {
			// Unlike unions, each operator is recorded, so "a intersect b except c" keeps the
			// order INTERSECT, EXCEPT.
			result.addOperator(next().text.equals("intersect")
					? XTCxqueryIntersectExceptExpr.INTERSECT_OPERATOR
					: XTCxqueryIntersectExceptExpr.EXCEPT_OPERATOR);
			result.addOperand(instanceofExpr());
		}
		return result;
	}

	private XTCxqueryExpression instanceofExpr() throws XQueryException {
		XTCxqueryExpression expr = treatExpr();
		// Both names must be present, so a name "instance" alone is not taken as an operator; each
		// of these type operators applies at most once per level.
		if (isName(0, "instance") && isName(1, "of")) {
			next();
			next();
			return new XTCxqueryInstanceOfExpr(expr, sequenceType());
		}
		return expr;
	}

	private XTCxqueryExpression treatExpr() throws XQueryException {
		XTCxqueryExpression expr = castableExpr();
		if (isName(0, "treat") && isName(1, "as")) {
			next();
			next();
			return new XTCxqueryTreatExpr(expr, sequenceType());
		}
		return expr;
	}

	private XTCxqueryExpression castableExpr() throws XQueryException {
		XTCxqueryExpression expr = castExpr();
		if (isName(0, "castable") && isName(1, "as")) {
			next();
			next();
			// The cast target is a single QName with an optional "?", e.g. "cast as xs:date?"
			// gives type "xs:date" and optional true; the "xs:" prefix is kept here, unlike in
			// sequenceType.
			String type = expectQName();
			// The "?" is consumed only when present; next() never returns null, so the result is
			// true exactly then.
			boolean optional = isSymbol(0, "?") && next() != null;
			return new XTCxqueryCastableExpr(expr, type, optional);
		}
		return expr;
	}

	private XTCxqueryExpression castExpr() throws XQueryException {
		XTCxqueryExpression expr = unaryExpr();
		if (isName(0, "cast") && isName(1, "as")) {
			next();
			next();
			String type = expectQName();
			boolean optional = isSymbol(0, "?") && next() != null;
			return new XTCxqueryCastExpr(expr, type, optional);
		}
		return expr;
	}

	/**
	 * Signs nest by recursion, so "--1" becomes two XTCxqueryUnaryExpr nodes around the literal 1.
	 */
	private XTCxqueryExpression unaryExpr() throws XQueryException {
		if (isSymbol(0, "-") || isSymbol(0, "+")) {
			int operation = next().text.equals("+") ? XTCxqueryArithOp.PLUS_OPERATION
					: XTCxqueryArithOp.MINUS_OPERATION;
			return new XTCxqueryUnaryExpr(operation, unaryExpr());
		}
		return pathExpr();
	}

	/*
	 * Paths
	 */

	private XTCxqueryExpression pathExpr() throws XQueryException {
		if (isSymbol(0, "/")) {
			next();
			// A lone "/" selects the root; when the next token cannot begin a step, as in "(/)",
			// the path gets no relative part.
			if (startsStep(peek(0))) {
				return new XTCxqueryPathExpr(XTCxqueryPathExpr.SLASH_OPERATOR, relativePathExpr());
			}
			return new XTCxqueryPathExpr(XTCxqueryPathExpr.SLASH_OPERATOR, null);
		}
		// Unlike "/", "//" always needs a relative path after it.
		if (isSymbol(0, "//")) {
			next();
			return new XTCxqueryPathExpr(XTCxqueryPathExpr.DOUBLE_SLASH_OPERATOR,
					relativePathExpr());
		}
		return relativePathExpr();
	}

	/**
	 * @return true if the token can start a step of a relative path
	 */
	private boolean startsStep(Token token) {
		// Mirrors the tokens that stepExpr and primaryExpr accept at the start of a step; "<"
		// begins a direct constructor.
		switch (token.type) {
		case Token.NAME:
		case Token.STRING:
		case Token.INTEGER:
		case Token.DECIMAL:
		case Token.DOUBLE:
			return true;
		case Token.SYMBOL:
			return token.text.equals("*") || token.text.equals("@") || token.text.equals(".")
					|| token.text.equals("..") || token.text.equals("$")
					|| token.text.equals("(") || token.text.equals("<");
		default:
			return false;
		}
	}

	private XTCxqueryExpression relativePathExpr() throws XQueryException {
		XTCxqueryExpression first = stepExpr();
		// A relative path node is created only when a "/" or "//" follows the first step; each
		// later step is stored with its own operator.
		if (!isSymbol(0, "/") && !isSymbol(0, "//")) {
			return first;
		}
		XTCxqueryRelativePathExpr path = new XTCxqueryRelativePathExpr();
		path.addStepExpr(first);
		while (isSymbol(0, "/") || isSymbol(0, "//")) {
			int operator = next().text.equals("/") ? XTCxqueryRelativePathExpr.SLASH_OPERATOR
					: XTCxqueryRelativePathExpr.DOUBLE_SLASH_OPERATOR;
			path.addStepExpr(operator, stepExpr());
		}
		return path;
	}

	private static boolean isForwardAxisName(String name) {
		// Depends on axis() to turn the name into a constant first; unknown names give -1 and
		// count as not forward.
		return axis(name) >= 0 && XTCxqueryAxisStep.isForwardAxis(axis(name));
	}

	/**
	 * @return the axis constant of XTCxqueryAxisStep for the axis name, or -1
	 */
	private static int axis(String name) {
		if (name.equals("child")) return XTCxqueryAxisStep.CHILD_STEP;
		if (name.equals("attribute")) return XTCxqueryAxisStep.ATTRIBUTE_STEP;
		if (name.equals("self")) return XTCxqueryAxisStep.SELF_STEP;
		if (name.equals("descendant-or-self")) return XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP;
		if (name.equals("descendant")) return XTCxqueryAxisStep.DESCENDANT_STEP;
		if (name.equals("following-sibling")) return XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP;
		if (name.equals("following")) return XTCxqueryAxisStep.FOLLOWING_STEP;
		if (name.equals("parent")) return XTCxqueryAxisStep.PARENT_STEP;
		if (name.equals("preceding-sibling")) return XTCxqueryAxisStep.PRECEDING_SIBLING_STEP;
		if (name.equals("preceding")) return XTCxqueryAxisStep.PRECEDING_STEP;
		if (name.equals("ancestor-or-self")) return XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP;
		if (name.equals("ancestor")) return XTCxqueryAxisStep.ANCESTOR_STEP;
		return -1;
	}

	/**
	 * Names followed by "(" that start a kind test, not a function call.
	 */
	private static boolean isKindTestName(String name) {
		// Used in stepExpr, nodeTest and sequenceType to tell a kind test such as "text()" from a
		// function call such as "count(...)".
		return name.equals("node") || name.equals("text") || name.equals("comment")
				|| name.equals("element") || name.equals("attribute")
				|| name.equals("document-node") || name.equals("processing-instruction")
				|| name.equals("schema-element") || name.equals("schema-attribute");
	}

	private XTCxqueryExpression stepExpr() throws XQueryException {
		Token token = peek(0);
		XTCxqueryExpression step;
		// "@x" is short for attribute::x; nodeTest(true) marks the name test as selecting
		// attribute nodes.
		if (token.isSymbol("@")) {
			next();
			step = new XTCxqueryForwardStep(XTCxqueryAxisStep.ATTRIBUTE_STEP, nodeTest(true));
		} else if (token.isSymbol("..")) {
			next();
			step = new XTCxqueryReverseStep(XTCxqueryAxisStep.PARENT_STEP,
					new XTCxqueryAnyKindTest());
		} else if (token.type == Token.NAME && isSymbol(1, "::")) {
			// An explicit axis is a name followed by "::"; a name that is not one of the axis
			// names is an error.
			int axis = axis(token.text);
			if (axis < 0) {
				throw error(token, "an axis name");
			}
			next();
			next();
			XTCxqueryExpression test = nodeTest(axis == XTCxqueryAxisStep.ATTRIBUTE_STEP);
			if (isForwardAxisName(token.text)) {
				step = new XTCxqueryForwardStep(axis, test);
			} else {
				step = new XTCxqueryReverseStep(axis, test);
			}
		} else if ((token.type == Token.NAME && !isComputedConstructor()
				&& (!isSymbol(1, "(") || isKindTestName(token.text)))
				|| token.isSymbol("*")) {
			// Reached for a name that is not followed by "(" (a name test such as "book"), a kind
			// test such as "text()", or "*". A name followed by "(" that is no kind test, e.g.
			// "count(", and computed constructors such as "element e {1}" go to primaryExpr
			// instead.
			XTCxqueryExpression test = nodeTest(false);
			// an attribute test without axis selects attributes
			boolean attributeTest = test instanceof XTCxqueryAttributeTest
					|| test instanceof XTCxquerySchemaAttributeTest;
			// With no explicit axis, "attribute(id)" or "schema-attribute(id)" selects along the
			// attribute axis; every other test selects children.
			step = new XTCxqueryForwardStep(attributeTest ? XTCxqueryAxisStep.ATTRIBUTE_STEP
					: XTCxqueryAxisStep.CHILD_STEP, test);
		} else {
			// A primary expression is wrapped in a filter only when predicates follow, so "$x"
			// stays a plain variable reference and "$x[1]" becomes an XTCxqueryFilterExpr.
			XTCxqueryExpression primary = primaryExpr();
			XTCxqueryPredicates predicates = predicateList();
			return predicates == null ? primary : new XTCxqueryFilterExpr(primary, predicates);
		}
		// AxisStep ::= (ForwardStep | ReverseStep) PredicateList: the step stays an axis step also
		// without predicates, as normalization and the rewrite rules expect
		return new XTCxqueryAxisStep(step, predicateList());
	}

	private XTCxqueryPredicates predicateList() throws XQueryException {
		if (!isSymbol(0, "[")) {
			return null;
		}
		XTCxqueryPredicates predicates = new XTCxqueryPredicates();
		while (isSymbol(0, "[")) {
			next();
			predicates.addExpression(parseExpr());
			expectSymbol("]");
		}
		return predicates;
	}

	/**
	 * NodeTest ::= KindTest | NameTest. Name tests on the attribute axis test attribute nodes.
	 */
	private XTCxqueryExpression nodeTest(boolean attributeAxis) throws XQueryException {
		Token token = peek(0);
		// A kind test is recognized only when its name is followed by "("; otherwise a name such
		// as "text" is an ordinary name test.
		if (token.type == Token.NAME && isKindTestName(token.text) && isSymbol(1, "(")) {
			return kindTest();
		}
		XTCxqueryNameTest nameTest;
		if (token.isSymbol("*")) {
			next();
			nameTest = new XTCxqueryNameTest(new XTCxqueryWildcard());
		} else if (token.type == Token.NAME && token.text.startsWith("*:")) {
			next();
			nameTest = new XTCxqueryNameTest(new XTCxqueryWildcard(token.text.substring(2),
					XTCxqueryWildcard.WILDCARD_PREFIX_PART));
		} else if (token.type == Token.NAME && token.text.endsWith(":*")) {
			next();
			nameTest = new XTCxqueryNameTest(new XTCxqueryWildcard(token.text.substring(0,
					token.text.length() - 2), XTCxqueryWildcard.WILDCARD_LOCAL_PART));
		} else if (token.type == Token.NAME) {
			nameTest = new XTCxqueryNameTest(next().text);
		} else {
			throw error(token, "a node test");
		}
		// Only name tests get the attribute kind; kind tests returned above keep their own kind.
		if (attributeAxis) {
			nameTest.setPrincipalNodeKind(XTCnode.NODETYPE_ATTRIBUTE);
		}
		return nameTest;
	}

	/**
	 * KindTest ::= DocumentTest | ElementTest | AttributeTest | SchemaElementTest
	 * | SchemaAttributeTest | PITest | CommentTest | TextTest | AnyKindTest
	 */
	private XTCxqueryKindTest kindTest() throws XQueryException {
		// The kind name was checked by the caller; it is consumed here, and the "(" after it must
		// follow.
		String kind = next().text;
		expectSymbol("(");
		XTCxqueryKindTest test;
		if (kind.equals("node")) {
			test = new XTCxqueryAnyKindTest();
		} else if (kind.equals("text")) {
			test = new XTCxqueryTextTest();
		} else if (kind.equals("comment")) {
			test = new XTCxqueryCommentTest();
		} else if (kind.equals("element")) {
			test = elementTestBody();
		} else if (kind.equals("attribute")) {
			// "attribute()" leaves name and type null; the name may be "*", and a type follows
			// after a comma, e.g. "attribute(*, xs:ID)".
			String name = null;
			String type = null;
			if (!isSymbol(0, ")")) {
				name = isSymbol(0, "*") ? next().text : expectQName();
				if (isSymbol(0, ",")) {
					next();
					type = expectQName();
				}
			}
			test = new XTCxqueryAttributeTest(name, type);
		} else if (kind.equals("schema-element")) {
			test = new XTCxquerySchemaElementTest(expectQName());
		} else if (kind.equals("schema-attribute")) {
			test = new XTCxquerySchemaAttributeTest(expectQName());
		} else if (kind.equals("processing-instruction")) {
			// The target name may be written as a name or as a string literal; both are stored as
			// a StringLiteral.
			StringLiteral name = null;
			if (peek(0).type == Token.NAME || peek(0).type == Token.STRING) {
				name = new StringLiteral(next().text);
			}
			test = new XTCxqueryPITest(name);
		} else { // document-node
			XTCxqueryDocumentTest documentTest = new XTCxqueryDocumentTest();
			// The inner test consumes its own ")" here; the ")" of document-node itself is
			// consumed below for all kinds.
			if (isName(0, "element") && isSymbol(1, "(")) {
				next();
				next();
				documentTest.setElementTest(elementTestBody());
				expectSymbol(")");
			} else if (isName(0, "schema-element") && isSymbol(1, "(")) {
				next();
				next();
				documentTest.setSchemaElementTest(new XTCxquerySchemaElementTest(expectQName()));
				expectSymbol(")");
			}
			test = documentTest;
		}
		// Closing parenthesis shared by every kind test, so the branches above must stop in front
		// of it.
		expectSymbol(")");
		return test;
	}

	/**
	 * The part of element( ... ) after the opening parenthesis, without the closing one.
	 */
	private XTCxqueryElementTest elementTestBody() throws XQueryException {
		// "element()" leaves everything null; "element(*, xs:int?)" gives name "*", type "xs:int"
		// and optional true. The "?" is read only after a type.
		String name = null;
		String type = null;
		boolean optional = false;
		if (!isSymbol(0, ")")) {
			name = isSymbol(0, "*") ? next().text : expectQName();
			if (isSymbol(0, ",")) {
				next();
				type = expectQName();
				optional = isSymbol(0, "?") && next() != null;
			}
		}
		return new XTCxqueryElementTest(name, type, optional);
	}

	/**
	 * SequenceType ::= ("empty-sequence" "(" ")") | (ItemType OccurrenceIndicator?)
	 */
	private XTCxquerySequenceTypeExpr sequenceType() throws XQueryException {
		XTCxquerySequenceTypeExpr type = new XTCxquerySequenceTypeExpr();
		Token token = peek(0);
		// "empty(" is accepted as well as "empty-sequence("; this test takes no occurrence
		// indicator, so the method returns early.
		if ((token.isName("empty-sequence") || token.isName("empty")) && isSymbol(1, "(")) {
			next();
			next();
			expectSymbol(")");
			type.initEmptyTest();
			return type;
		}
		if (token.isName("item") && isSymbol(1, "(")) {
			next();
			next();
			expectSymbol(")");
			type.initItemTest();
		} else if (token.type == Token.NAME && isKindTestName(token.text) && isSymbol(1, "(")) {
			type.initKindTest(kindTest());
		} else {
			// An atomic type loses only the "xs:" prefix, e.g. "xs:integer" becomes "integer"; any
			// other prefix stays in the name.
			String atomicType = expectQName();
			if (atomicType.startsWith("xs:")) {
				atomicType = atomicType.substring(3);
			}
			type.initAtomicType(atomicType);
		}
		// A "?", "*" or "+" right after the item type is always taken as the occurrence indicator;
		// with none, the type's default stays as it was.
		if (isSymbol(0, "?")) {
			next();
			type.setOccurrenceIndicator(XTCxquerySequenceTypeExpr.ZERO_OR_ONE_OCC);
		} else if (isSymbol(0, "*")) {
			next();
			type.setOccurrenceIndicator(XTCxquerySequenceTypeExpr.ZERO_OR_MORE_OCC);
		} else if (isSymbol(0, "+")) {
			next();
			type.setOccurrenceIndicator(XTCxquerySequenceTypeExpr.ONE_OR_MORE_OCC);
		}
		return type;
	}

	/*
	 * Primary expressions
	 */

	/**
	 * @return true if the next tokens start a computed constructor
	 */
	private boolean isComputedConstructor() throws XQueryException {
		// Uses up to three tokens: "element {...}" and "element book {...}" are constructors,
		// while "element(book)" is a kind test and "text()" a kind test too.
		Token token = peek(0);
		if (token.type != Token.NAME) {
			return false;
		}
		String name = token.text;
		if (name.equals("element") || name.equals("attribute")
				|| name.equals("processing-instruction")) {
			// lexer.peek is called directly, so an ERROR token in second position compares as "not
			// a name" instead of throwing.
			return isSymbol(1, "{") || (lexer.peek(1).type == Token.NAME && isSymbol(2, "{"));
		}
		return (name.equals("text") || name.equals("document") || name.equals("comment"))
				&& isSymbol(1, "{");
	}

	private XTCxqueryExpression primaryExpr() throws XQueryException {
		Token token = peek(0);
		switch (token.type) {
		case Token.STRING:
			next();
			return new StringLiteral(token.text);
		case Token.INTEGER:
			next();
			try {
				// Integer.parseInt fails above 2147483647, so a larger integer such as
				// "3000000000" becomes a DecimalLiteral holding a double.
				return new IntegerLiteral(Integer.parseInt(token.text));
			} catch (NumberFormatException e) {
				return new DecimalLiteral(Double.valueOf(token.text));
			}
		case Token.DECIMAL:
			next();
			return new DecimalLiteral(Double.valueOf(token.text));
		case Token.DOUBLE:
			next();
			return new DoubleLiteral(Double.valueOf(token.text));
		case Token.NAME:
			// Computed constructors are checked before function calls, because "element {" would
			// otherwise not match either, and "text {" must not be taken for a step.
			if (isComputedConstructor()) {
				return computedConstructor();
			}
			if (isSymbol(1, "(")) {
				return functionCall();
			}
			break;
		case Token.SYMBOL:
			if (token.text.equals("$")) {
				// varName consumes both the "$" and the variable's QName.
				return new XTCxqueryVarRef(varName());
			}
			if (token.text.equals(".")) {
				next();
				return new XTCxqueryContextItemExpression();
			}
			if (token.text.equals("(")) {
				next();
				// "()" is the empty sequence and produces a parenthesized expression without
				// content.
				if (isSymbol(0, ")")) {
					next();
					return new XTCxqueryParenthesizedExpr();
				}
				XTCxqueryExpression inner = parseExpr();
				expectSymbol(")");
				return new XTCxqueryParenthesizedExpr(inner);
			}
			if (token.text.equals("<")) {
				// Any tokens already looked ahead past "<" were lexed from XML text;
				// directConstructor discards them when it resets the lexer.
				return directConstructor(token.start);
			}
			break;
		}
		throw error(token, "an expression");
	}

	private XTCxqueryExpression functionCall() throws XQueryException {
		// The function name is the NAME token's text; arguments are ExprSingles separated by
		// commas, so "f((1, 2))" is needed to pass a sequence.
		XTCxqueryFunctionCall call = new XTCxqueryFunctionCall(next().text);
		expectSymbol("(");
		if (!isSymbol(0, ")")) {
			call.addArgument(exprSingle());
			while (isSymbol(0, ",")) {
				next();
				call.addArgument(exprSingle());
			}
		}
		expectSymbol(")");
		return call;
	}

	/**
	 * "{" Expr? "}"
	 * 
	 * @return the expression or null for empty braces
	 */
	private XTCxqueryExpression enclosedContent() throws XQueryException {
		// Empty braces yield null; callers decide whether empty content is allowed.
		expectSymbol("{");
		if (isSymbol(0, "}")) {
			next();
			return null;
		}
		XTCxqueryExpression content = parseExpr();
		expectSymbol("}");
		return content;
	}

	private XTCxqueryExpression computedConstructor() throws XQueryException {
		String kind = next().text;
		if (kind.equals("text")) {
			return new XTCxqueryCompTextConstructor(enclosedContent());
		}
		if (kind.equals("comment")) {
			return new XTCxqueryCompCommentConstructor(enclosedContent());
		}
		if (kind.equals("document")) {
			// The brace token is remembered so that the error points at the empty "{}" rather than
			// at the token after it.
			Token brace = peek(0);
			XTCxqueryExpression content = enclosedContent();
			if (content == null) {
				throw error(brace, "the content of the document constructor");
			}
			return new XTCxqueryCompDocConstructor(content);
		}
		// element, attribute, processing-instruction: fixed or computed name
		String name = null;
		XTCxqueryExpression nameExpr = null;
		// A fixed name is a QName, as in "element book {...}"; otherwise the name is computed, as
		// in "element {concat('b', 'ook')} {...}", and it must not be empty.
		if (peek(0).type == Token.NAME) {
			name = expectQName();
		} else {
			Token brace = peek(0);
			nameExpr = enclosedContent();
			if (nameExpr == null) {
				throw error(brace, "a name expression");
			}
		}
		// The content may be null for empty braces, e.g. "element e {}".
		XTCxqueryExpression content = enclosedContent();
		if (kind.equals("element")) {
			return name != null ? new XTCxqueryCompElemConstructor(name, content)
					: new XTCxqueryCompElemConstructor(nameExpr, content);
		}
		if (kind.equals("attribute")) {
			return name != null ? new XTCxqueryCompAttrConstructor(name, content)
					: new XTCxqueryCompAttrConstructor(nameExpr, content);
		}
		return name != null ? new XTCxqueryCompPIConstructor(name, content)
				: new XTCxqueryCompPIConstructor(nameExpr, content);
	}

	/*
	 * Direct constructors, read character by character
	 */

	/**
	 * Parses a direct element constructor starting with '<' at the offset and continues with
	 * tokens after it.
	 */
	private XTCxqueryExpression directConstructor(int start) throws XQueryException {
		// A one-element array serves as an in/out offset so that the recursive character-level
		// methods can report where they stopped.
		int[] position = { start };
		XTCxqueryExpression element = directElement(position);
		// Tokens peeked before or during the constructor are dropped, and lexing continues right
		// after the final ">" or "/>".
		lexer.reset(position[0]);
		return element;
	}

	private int skipWhitespace(int p) {
		while (lexer.charAt(p) >= 0 && Character.isWhitespace(lexer.charAt(p))) {
			p++;
		}
		return p;
	}

	/**
	 * Parses the enclosed expression whose '{' is at the offset.
	 * 
	 * @param position in: offset of '{', out: offset after the matching '}'
	 */
	private XTCxqueryExpression enclosedInContent(int[] position) throws XQueryException {
		// Switches back to tokens at the "{", so the enclosed query, including any nested braces
		// and constructors, is parsed as a normal Expr.
		lexer.reset(position[0]);
		expectSymbol("{");
		XTCxqueryExpression expr = parseExpr();
		Token close = expectSymbol("}");
		// The end of the "}" token is the offset where character-level reading resumes.
		position[0] = close.end;
		return expr;
	}

	/**
	 * DirElemConstructor ::= "<" QName DirAttributeList ("/>" | (">" DirElemContent* "</" QName
	 * S? ">"))
	 * 
	 * @param position in: offset of '<', out: offset after the constructor
	 */
	private XTCxqueryExpression directElement(int[] position) throws XQueryException {
		// position[0] is the "<"; the element name must begin right after it, with no whitespace
		// in between.
		int p = position[0] + 1;
		int nameEnd = lexer.scanQName(p);
		if (nameEnd == p) {
			throw error(p, "expected an element name after '<'");
		}
		String qname = lexer.substring(p, nameEnd);
		p = nameEnd;
		XTCxqueryDirAttributeList attributes = null;
		// One attribute per pass; the loop ends only through "/>" (empty element, returned at
		// once) or ">" (content follows).
		while (true) {
			int q = skipWhitespace(p);
			if (lexer.startsWith("/>", q)) {
				position[0] = q + 2;
				return new XTCxqueryDirElemConstructor(qname, attributes, null);
			}
			if (lexer.charAt(q) == '>') {
				p = q + 1;
				break;
			}
			// No whitespace was skipped, so an attribute written right after the name or after a
			// previous value, as in '<a x="1"y="2">', is rejected.
			if (q == p) {
				throw error(q, "expected whitespace, '>' or '/>' in the start tag of <" + qname
						+ ">");
			}
			int attrEnd = lexer.scanQName(q);
			if (attrEnd == q) {
				throw error(q, "expected an attribute name in the start tag of <" + qname + ">");
			}
			String attrName = lexer.substring(q, attrEnd);
			q = skipWhitespace(attrEnd);
			// Whitespace is allowed on both sides of "=", e.g. 'x = "1"'.
			if (lexer.charAt(q) != '=') {
				throw error(q, "expected '=' after the attribute " + attrName);
			}
			q = skipWhitespace(q + 1);
			int[] valuePosition = { q };
			XTCxqueryAttributeValue value = attributeValue(valuePosition);
			// The list is created only for the first attribute, so an element without attributes
			// passes null.
			if (attributes == null) {
				attributes = new XTCxqueryDirAttributeList();
			}
			attributes.addAttribute(attrName, value);
			p = valuePosition[0];
		}
		// element content
		XTCxqueryDirElemContent content = new XTCxqueryDirElemContent();
		StringBuilder text = new StringBuilder();
		while (true) {
			int c = lexer.charAt(p);
			if (c < 0) {
				throw error(p, "missing end tag </" + qname + ">");
			}
			// The end tag must repeat the start tag's QName exactly as written, so "<a:b>...</b>"
			// fails; whitespace is allowed before its ">".
			if (lexer.startsWith("</", p)) {
				addText(content, text);
				int q = p + 2;
				int endName = lexer.scanQName(q);
				if (!lexer.substring(q, endName).equals(qname)) {
					throw error(q, "expected the end tag </" + qname + ">");
				}
				q = skipWhitespace(endName);
				if (lexer.charAt(q) != '>') {
					throw error(q, "expected '>' to close the end tag </" + qname + ">");
				}
				position[0] = q + 1;
				return new XTCxqueryDirElemConstructor(qname, attributes, content);
			} else if (lexer.startsWith("<![CDATA[", p)) {
				addText(content, text);
				// The stored text runs from "<![CDATA[" through "]]>", so both delimiters are part
				// of it.
				int end = lexer.indexOf("]]>", p);
				if (end < 0) {
					throw error(p, "unterminated CDATA section");
				}
				content.addContent(new XTCxqueryDirCDataSectionConstructor(lexer.substring(p,
						end + 3)));
				p = end + 3;
			} else if (lexer.startsWith("<!--", p) || lexer.startsWith("<?", p)) {
				throw error(p, "direct comment and processing instruction constructors are not supported");
			} else if (c == '<') {
				addText(content, text);
				int[] nested = { p };
				// Nested elements recurse with their own offset array, and reading continues after
				// their end tag.
				content.addContent(directElement(nested));
				p = nested[0];
			} else if (lexer.startsWith("{{", p) || lexer.startsWith("}}", p)) {
				text.append((char) c);
				p += 2;
			} else if (c == '{') {
				addText(content, text);
				int[] enclosed = { p };
				// The enclosed expression's value is wrapped as content; its "}" is matched by
				// token parsing, not by counting characters.
				content.addContent(new XTCxqueryEnclosedExpr(enclosedInContent(enclosed)));
				p = enclosed[0];
			} else if (c == '}') {
				throw error(p, "'}' in element content must be written '}}'");
			} else {
				text.append((char) c);
				p++;
			}
		}
	}

	/**
	 * Adds the collected character content to the element content and clears it. Boundary
	 * whitespace (text of whitespace only) is dropped.
	 */
	private static void addText(XTCxqueryDirElemContent content, StringBuilder text) {
		// Text with any non-whitespace is kept whole, including its leading and trailing
		// whitespace; for "<a> <b/> </a>" only the b element becomes content.
		if (text.toString().trim().length() > 0) {
			content.addContent(text.toString());
		}
		text.setLength(0);
	}

	/**
	 * Parses a quoted attribute value with enclosed expressions.
	 * 
	 * @param position in: offset of the opening quote, out: offset after the closing quote
	 */
	private XTCxqueryAttributeValue attributeValue(int[] position) throws XQueryException {
		int p = position[0];
		// The opening quote also closes the value; the other quote character counts as plain text
		// inside it.
		int quote = lexer.charAt(p);
		if (quote != '"' && quote != '\'') {
			throw error(p, "expected a quoted attribute value");
		}
		p++;
		XTCxqueryAttributeValue value = new XTCxqueryAttributeValue();
		StringBuilder text = new StringBuilder();
		while (true) {
			int c = lexer.charAt(p);
			if (c < 0) {
				// The error points at the opening quote, where the unclosed value begins.
				throw error(position[0], "unterminated attribute value");
			}
			if (c == quote) {
				// A doubled quote stands for one literal quote, e.g. "a""b" yields the text a"b.
				if (lexer.charAt(p + 1) == quote) {
					text.append((char) c);
					p += 2;
					continue;
				}
				break;
			}
			if (lexer.startsWith("{{", p) || lexer.startsWith("}}", p)) {
				text.append((char) c);
				p += 2;
			} else if (c == '{') {
				// Literal text is flushed before each enclosed expression, so "x{$a}y" gives the
				// parts "x", the expression and "y"; unlike element content, whitespace-only text
				// is kept.
				if (text.length() > 0) {
					value.addContent(text.toString());
					text.setLength(0);
				}
				int[] enclosed = { p };
				value.addContent(enclosedInContent(enclosed));
				p = enclosed[0];
			} else if (c == '}') {
				throw error(p, "'}' in an attribute value must be written '}}'");
			} else if (c == '<') {
				throw error(p, "'<' is not allowed in an attribute value");
			} else {
				text.append((char) c);
				p++;
			}
		}
		if (text.length() > 0) {
			value.addContent(text.toString());
		}
		// Returns the offset after the closing quote, where the start tag loop continues.
		position[0] = p + 1;
		return value;
	}
}
