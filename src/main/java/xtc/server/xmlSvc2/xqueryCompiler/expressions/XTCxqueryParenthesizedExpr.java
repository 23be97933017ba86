/*
 * Wraps an optional inner expression for a parenthesized XQuery expression and passes each
 * compilation phase through to it. normalize, getStaticType and translateToQgm delegate to the
 * inner expression. Empty parentheses get a new sequence type and are translated through a fresh
 * XTCxqueryExpr. Once translateToQgm has run, the translatedToQgm flag makes getChildren and
 * replaceChild throw, so tree rewriting must happen before translation.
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

public class XTCxqueryParenthesizedExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression  {	    
	
	/**
	 * Null for empty parentheses; each method checks for this case.
	 */
	XTCxqueryExpression expr;

	public XTCxqueryParenthesizedExpr() {
		expr = null;
	}
	
	public XTCxqueryParenthesizedExpr(XTCxqueryExpression expr) {
		if(expr != null)
			expr.setParent(this);
		this.expr = expr;
	}
	
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		if(expr != null){
			// Normalization may return a different node, so the parent link is set again on the
			// result.
			expr = expr.normalize(context);
			expr.setParent(this);
		}
		return this;
	}
	  
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XQueryException {
		if(staticType != null)
			return staticType;
		
		if(expr == null) {
			staticType = new XTCxquerySequenceType();
			return staticType;
		}
		
		// The inner type is reused as is, so parentheses never change an expression's type.
		staticType = expr.getStaticType(context);
		return staticType;
	}
	
	@Override
	public String toString(){
		if(expr != null)
			return "(" + expr.toString() + ")";
		return "()";
	}
	
	
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		if(translatedToQgm)
			throw new XQueryException(getClass().getSimpleName() + " [getChildren] may not be called on a parenthesized expression " +
					"after QGM translation.");
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if(expr != null)
			children.add(expr);
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		if(translatedToQgm)
			throw new XQueryException(getClass().getSimpleName() + " [replaceChild] may not be called on a " +
					"for clause after QGM translation.");
			
		// Only the inner expression can be replaced; any other oldChild is ignored without an
		// error.
		if(oldChild != null && oldChild.equals(expr)) {
			newChild.setParent(this);
			expr = ((XTCxqueryExpression)newChild);	
		}
	}

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		translatedToQgm = true;
		if (expr == null) {
			return new XTCxqueryExpr().translateToQgm(context, housingOperator);
		}
		// No node for the parentheses remains in the QGM; the inner expression's operator is
		// returned directly.
		return expr.translateToQgm(context, housingOperator);
	}

}
