/*
 * Represents one let binding, $qname [as type] := exprSingle, as a node in the query expression
 * tree, and carries it through normalization, static typing, rewrite-rule traversal and QGM
 * translation. normalize registers the variable in the context, so it must run before the
 * enclosing clause's body is normalized. getStaticType likewise declares the variable with a type
 * for later lookups. Once translateToQgm has run, getChildren and replaceChild throw, so all tree
 * rewriting must happen first. A type declaration makes both normalize and translateToQgm throw.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryLetBindingExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

	// child elements
	private String qname;
	/**
	 * Optional declared type; null when the binding has no "as" part.
	 */
	private XTCxquerySequenceTypeExpr typeDecl;
	private XTCxqueryExpression exprSingle;

	// other members
	private XTCxqueryType definedType;
	
	/**
	 * Either child may be null, and each non-null child gets this node as its parent. definedType
	 * starts null and is only filled in by getStaticType from typeDecl.
	 */
	public XTCxqueryLetBindingExpr(String qname, XTCxquerySequenceTypeExpr typeDecl, XTCxqueryExpression exprSingle) {
		
		this.qname = qname;
		this.exprSingle = exprSingle;
		
		if (null != this.exprSingle) {
			this.exprSingle.setParent(this);
		}
		this.typeDecl = typeDecl;
		if (null != this.typeDecl) {
			this.typeDecl.setParent(this);
		}
		this.definedType = null;
		
	}
	
	public void setQname(String qname) {
		this.qname = qname;
	}

	public String getQName() {
		return qname;
	}

	public XTCxqueryExpression getExprSingle() {
		return exprSingle;
	}
	
	/**
	 * Throws if a type declaration is present, then normalizes exprSingle in place and registers
	 * qname as a variable bound by this node; the node itself is returned, not a replacement.
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {

		// todo: typeDecl
		if (null != this.definedType || null != this.typeDecl) {
			throw new XQueryException("XTCxqueryInBindingExpr [normalize] " + "Type delcarations are not supported yet");
		}

		// exprSingle is normalized before the variable is registered in the context: the variable
		// is not in scope in its own expression, where $qname names an outer variable.
		exprSingle = exprSingle.normalize(context);
		// normalize may return a different node, so the parent link is set again on whatever came
		// back.
		exprSingle.setParent(this);
		context.addVariable(qname, this, false);

		return this;
	}
	
	/**
	 * Computes exprSingle's type; with a typeDecl, the declared type must accept it as a subtype,
	 * or a static error is thrown. When a declared type D accepts an inferred type T, qname is
	 * declared in the context as D, while T is what this method returns.
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		
		XTCxqueryType type = this.exprSingle.getStaticType(context);
		XTCxqueryType tmpType = type;
		
		// if a typedeclaration was found, check if its the same or a subtype and use it if it is
		if (null != this.typeDecl) {
			this.definedType = this.typeDecl.getDefinedType();
			if (this.definedType.hasSubtype(type)) {
				type = this.definedType;
			} else {
				throw new XQueryException(
						"Static error: The type of $" + this.qname 
						+ " (" + type.toString() + ") has to be a sybtype of the defined type " + this.definedType.toString() + "." 
					);
			}
		}
		
		context.declareVariable(qname, type);
		
		return tmpType;
	}

	
	@Override
	public String toString() {
		String out;
		out = "$" + this.qname;
		if (null != this.typeDecl) {
			out += " as" + this.typeDecl.toString();
		}
		out += " := " + this.exprSingle.toString();
		return out;
	}

	/**
	 * Lists typeDecl before exprSingle and skips nulls, so the list has zero to two entries.
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		if (translatedToQgm) {
			throw new XQueryException(
					this.getClass().getSimpleName()
					+ " [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (null != this.typeDecl) {
			children.add(typeDecl);
		}
		if (null != this.exprSingle) {
			children.add(exprSingle);
		}
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {		
		if (translatedToQgm) {
			throw new XQueryException(
					this.getClass().getSimpleName()
					+ " [replaceChild] may not be called on a for clause after QGM translation.");
		}
		// A null oldChild is ignored; otherwise it is matched with equals against typeDecl, then
		// exprSingle, and a match with neither leaves both fields as they were.
		if (oldChild != null) {
			newChild.setParent(this);
			if ( oldChild.equals(typeDecl) ) {
				typeDecl = (XTCxquerySequenceTypeExpr) newChild;
			} else if ( oldChild.equals(exprSingle) ) {
				exprSingle = (XTCxqueryExpression) newChild;
			}
		}
	}

	/**
	 * The housing operator is only checked, not used: exprSingle is translated without one, and
	 * its operator is returned for the enclosing let clause to wrap in a LET tuple variable.
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		// Set before the checks below, so even a failed translation blocks later getChildren and
		// replaceChild calls.
		translatedToQgm = true;
		if (null == housingOperator) {
			throw new XQueryException("XTCxqueryInBindingExpr [translateToQgm] "
					+ "An inBindingExpression needs a housing operator");
		}

		// todo: typeDecl
		if (null != this.definedType || null != this.typeDecl) {
			throw new XQueryException("XTCxqueryInBindingExpr [translateToQgm] "
					+ "Type delcarations are not supported yet");
		}

		return exprSingle.translateToQgm(context, null /* no HOUSING operator */);
	}
	
	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException {
		return super.equals(matchable);
	}

}
