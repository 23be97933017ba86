/*
 * Tests the XQuery parser by parsing query text into an expression tree and checking either the
 * node classes at chosen child positions or the tree's toString form, which spells out abbreviated
 * steps and drops literal quotes. The parse helper feeds each query through the lexer and parser,
 * and child walks the tree through the Matchable children. Static errors from normalize and syntax
 * errors from parsing are checked by matching a substring of the exception message.
 */
package xtc.server.xmlSvc2.xqueryCompiler.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;

import org.junit.Test;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryArithOp;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors.XTCxqueryDirElemConstructor;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryFlworExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryRelativePathExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * The parser builds the expression tree of the compiler from query text: operator precedence,
 * paths with their abbreviations, FLWOR and the other expression kinds, direct constructors
 * (read character by character) and the positions of syntax errors.
 */
public class XTCxqueryParserTest {

	private static XTCxqueryExpression parse(String query) throws XQueryException {
		try {
			// The flag passed as true is used as it stands; expr() parses the whole query as one
			// expression.
			return new XTCxqueryParser(new XTCxqueryLexer(new StringReader(query)), true).expr();
		} catch (java.io.IOException e) {
			// StringReader input makes an I/O error unexpected, so it fails the test instead of
			// being declared by each caller.
			throw new AssertionError(e);
		}
	}

	private static Matchable child(Matchable parent, int i, Class<?> type) throws XQueryException {
		List<Matchable> children = parent.getChildren();
		Matchable child = children.get(i);
		// The failure message is the simple name of the child actually found, not of the type
		// expected.
		assertTrue(child.getClass().getSimpleName(), type.isInstance(child));
		return child;
	}

	@Test
	public void operatorsBindByPrecedence() throws Exception {
		// Expected tree: or(and(=(1 + (2 * 3), 7), not(false())), $x eq "a"), so * binds tighter
		// than +, which binds tighter than =, then and, then or.
		XTCxqueryExpression expr = parse("1 + 2 * 3 = 7 and not(false()) or $x eq \"a\"");
		assertTrue(expr instanceof XTCxqueryOrExpr);
		Matchable and = child(expr, 0, XTCxqueryAndExpr.class);
		Matchable comparison = child(and, 0, XTCxqueryComparisonExpr.class);
		assertEquals(XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON,
				((XTCxqueryComparisonExpr) comparison).getComparisonMethod());
		Matchable sum = child(comparison, 0, XTCxqueryArithOp.class);
		child(sum, 0, IntegerLiteral.class);
		// The second operand of the sum is the product 2 * 3.
		child(sum, 1, XTCxqueryArithOp.class);
		child(comparison, 1, IntegerLiteral.class);
		child(and, 1, XTCxqueryFunctionCall.class);
		Matchable valueComparison = child(expr, 1, XTCxqueryComparisonExpr.class);
		assertEquals(XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON,
				((XTCxqueryComparisonExpr) valueComparison).getComparisonMethod());

		// intersect and except share a level and group left to right, binding tighter than union;
		// b expands to child::b.
		assertEquals("($a/child::b[1] intersect $c except $d) union $e",
				parse("$a/b[1] intersect $c except $d union $e").toString());
		assertEquals("-$x - -1 to 3", parse("-$x - -1 to 3").toString());
		// The double literal .5e3 prints as 500.0.
		assertEquals("500.0 + 1.5 + 7", parse(".5e3 + 1.5 + 7").toString());
	}

	@Test
	public void pathsWithAxesTestsAndPredicates() throws Exception {
		XTCxqueryExpression path = parse("doc(\"a.xml\")/site//item[@id = \"i1\"][2]/name/text()");
		assertTrue(path instanceof XTCxqueryRelativePathExpr);
		assertEquals("doc(a.xml)/child::site//child::item[attribute::id = i1][2]/child::name/child::text()",
				path.toString());
		// .. expands to parent::node() and | prints as union.
		assertEquals("parent::node()/attribute::x union ancestor-or-self::*/child::node()",
				parse("../@x | ancestor-or-self::*/child::node()").toString());
		assertEquals("/", parse("/").toString());
		assertEquals("//child::a/attribute::attribute(b)", parse("//a/attribute(b)").toString());
	}

	@Test
	public void flworQuantifiedAndTypeswitch() throws Exception {
		XTCxqueryExpression flwor = parse("for $a at $i in (1,2), $b in $a let $c := $b where $c > 1 "
				+ "stable order by $c descending empty least, $i return ($a, $b)");
		assertTrue(flwor instanceof XTCxqueryFlworExpr);
		// The expected text escapes > as &gt;, and $i, given no direction, prints with ascending.
		assertEquals("for $a  at $i in (1, 2)\n$b in $a\nlet $c := $b\nwhere $c &gt; 1\n"
				+ "stable order by $c descending empty least \n $i ascending \n return ($a, $b)", flwor.toString());
		assertEquals("some $x in (1, 2) satisfies\n$x = 2", parse("some $x in (1,2) satisfies $x = 2").toString());
		// The sequence type xs:integer+ prints without its prefix, as integer+.
		assertEquals("typeswitch($x)\ncase $i  integer+ return $i\ncase  element(a) return 1\ndefault $d return $d",
				parse("typeswitch ($x) case $i as xs:integer+ return $i case element(a) return 1 "
						+ "default $d return $d").toString());
	}

	@Test
	public void directConstructorsAreReadAsXml() throws Exception {
		XTCxqueryExpression element = parse(
				"<a b=\"x{1}&amp;y\" c='q''r'>  <b/>t &lt; {$x}{{x}}<![CDATA[<z>]]></a>");
		assertTrue(element instanceof XTCxqueryDirElemConstructor);
		// references are resolved, boundary whitespace is dropped, {{ stands for {
		assertEquals("<a b=\"x1&y\"  c=\"q'r\" >\n<b/>\nt < {$x}{x}<![CDATA[\n<z>\n]]>\n</a>\n",
				element.toString());
		// the path continues after the constructor
		assertEquals("<a>\n{1}</a>\n/child::b", parse("<a>{1}</a>/b").toString());
		assertEquals("element  {e} {attribute a {1}\n, text {t}\n}\n",
				parse("element {\"e\"} {attribute a {1}, text {\"t\"}}").toString());
	}

	/** Normalizing a call with too many arguments is a static error that names the function. */
	@Test
	public void wrongArgumentCountNamesTheFunction() throws Exception {
		for (String function : new String[] { "true", "false" }) {
			try {
				// Parsing succeeds; the argument count is only checked by normalize, so reaching
				// fail means no error was raised.
				parse(function + "(1)").normalize(new XTCxqueryContext());
				fail(function);
			} catch (XQueryException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("function fn:" + function + " called"));
			}
		}
	}

	private static void assertSyntaxError(String query, String position) {
		try {
			parse(query);
			fail("no syntax error in " + query);
		} catch (XQueryException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(position));
		}
	}

	@Test
	public void syntaxErrorsNameTheirPosition() {
		// "return $x +" has 11 characters, so column 12 is just past the + where the missing
		// operand should start.
		assertSyntaxError("for $x in (1,2)\nreturn $x +", "line 2, column 12");
		assertSyntaxError("1 2", "line 1, column 3");
		assertSyntaxError("\"abc", "unterminated string literal at line 1, column 1");
		// The mismatched end tag is reported at its name: the a of </a> sits at column 9.
		assertSyntaxError("<a><b></a>", "line 1, column 9");
		assertSyntaxError("(: open comment", "unterminated comment");
		// "if (1) then 2" has 13 characters; column 14, past the end, is where the required else
		// is missing.
		assertSyntaxError("if (1) then 2", "line 1, column 14");
	}
}
