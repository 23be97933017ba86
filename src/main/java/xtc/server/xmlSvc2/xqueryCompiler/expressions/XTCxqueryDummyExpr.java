/*
 * Wraps an optional inner expression so that it can stand wherever an expression is expected.
 * Normalization, static typing, printing and QGM translation are all passed on to the wrapped
 * expression. Without an inner expression it acts as the empty sequence: it prints "()", has an
 * empty sequence type and has no children. After translateToQgm the flag it sets makes
 * replaceChild throw, so rewrites of the tree must happen before translation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * This expression is used to "mask" an XQuery expression. It can then be used 
 * in place of other XQuery expressions.
 */
public class XTCxqueryDummyExpr extends XTCxqueryAbstractExpression implements
		XTCxqueryExpression {

	protected XTCxqueryExpression expr;
	
	public XTCxqueryDummyExpr() {
		expr = null;
	}
	
	public XTCxqueryDummyExpr(XTCxqueryExpression expr) throws XQueryException {
		if (expr != null) {
			// The parent link is set before the field is stored, so the inner expression names
			// this wrapper as its parent.
			expr.setParent(this);
		}
		this.expr = expr;
	}
	
	public XTCxqueryExpression getExpression() {
		return this.expr;
	}
	
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		if (expr != null) {
			expr = expr.normalize(context);
			// normalize may return a different object, so the parent link is set again on the
			// result.
			expr.setParent(this);
		}
		return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XQueryException {
		if (staticType != null) {
			return staticType;
		}

		// With no inner expression the type is an empty sequence type, cached like any other
		// result.
		if (expr == null) {
			staticType = new XTCxquerySequenceType();
			return staticType;
		}
		
		staticType = expr.getStaticType(context);
		return staticType;
	}
	
	public String toString() {
		if (expr != null) {
			return expr.toString();
		} else {
			return "()";
		}
	}
	
	// QGM specific methods
	
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		this.translatedToQgm = true;

		// Expects a non-null inner expression; the wrapper adds no QGM operator of its own and
		// returns whatever the inner expression produces.
		return expr.translateToQgm(context, housingOperator);
	}
	
	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (expr != null) {
			children.add(expr);
		}
		return children;
	}
	
	public void replaceChild(Matchable oldChild, Matchable newChild)
			throws XQueryException {
		if (translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName()+
				" [replaceChild] may not be called on a for clause after QGM translation.");
		}
		
		// Only a child equal to the current inner expression is replaced; any other oldChild, or
		// null, leaves the wrapper unchanged.
		if ((oldChild != null) && oldChild.equals(expr)) {
			newChild.setParent(this);
			expr = (XTCxqueryExpression) newChild;
		}
	}
	
}
