/*
 * Represents a primary expression followed by predicates, such as "(1,2,3)[. = 2]". Without
 * predicates, normalize keeps this node and only normalizes the primary expression. With
 * predicates, it returns a chain of for clauses, one per predicate, each binding fs:dot to the
 * items of the previous result and keeping those for which the predicate holds. Unlike the axis
 * step, the input is not wrapped in fn:distinct-doc-order, so item order and duplicates pass
 * through unchanged. getStaticType and translateToQgm throw while predicates remain, so
 * normalization must run before them.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The XFilterExpr is a container object in the XQuery grammar.
 * It has the structure:
 * 
 * <code>public class XFilterExpr(
 *     Exp primaryExp,
 *     XPredicates predicates
 * ) implements XExp
 *  </code>
 * 
 * This class is for all expressions like "(1,2,3)[. = 2]". These 
 * structures appear after replacing all patterns like 
 * "QName(E1, .., En)" with "QName((E1, .., En))" and after matching 
 * "(E)P+" with the "parExp" discussed in the XPredicates class.
 *
 * <p />
 *
 * If there are predicates, this object is replaced during
 * normalization.
 */
public class XTCxqueryFilterExpr extends XTCxqueryAbstractExpression 
implements XTCxqueryStepExpression {

	/**
	 * Must not be null: the constructor calls setParent on it before storing it.
	 */
	private XTCxqueryExpression primaryExpr;
	/**
	 * Null means there is no filter, and the node then survives normalization.
	 */
	private XTCxqueryPredicates predicates;
	
	/**
	 * Both children are re-parented to this node so that a walk upward from them reaches this
	 * node.
	 */
	public XTCxqueryFilterExpr(XTCxqueryExpression primaryExpr, XTCxqueryPredicates predicates) {
		primaryExpr.setParent(this);
		if (predicates != null) {
			predicates.setParent(this);
		}
		this.primaryExpr = primaryExpr;
		this.predicates = predicates;
	}
	
	/* (non-Javadoc)
	 * @see XTCxqueryExpression#normalize(XTCxqueryContext)
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {		
		// The result of normalize is stored back and re-parented because it may be a different
		// object than the one passed in.
		if (this.predicates == null) {
			this.primaryExpr = this.primaryExpr.normalize(context);
			this.primaryExpr.setParent(this);
			return this;
		}
		// The predicates are normalized first, so the where clauses built below receive normalized
		// predicate expressions.
		this.predicates = (XTCxqueryPredicates)this.predicates.normalize(context);
		// The first for clause iterates over the normalized primary expression and tests predicate
		// 0 on each item bound to fs:dot.
		XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr(
				"fs:dot", 
				null,
				null, 
				this.primaryExpr.normalize(context));
		XTCxqueryForClause forClause = new XTCxqueryForClause(inBinding);
		forClause.setWhereClause(
				new XTCxqueryWhereClause(this.predicates.getPredicate(0)));
		forClause.setReturnClause(new XTCxqueryVarRef("fs:dot"));
		XTCxqueryExpression result = forClause;
		
		// Each further predicate wraps the previous clause. For example, E[p1][p2] becomes "for
		// fs:dot in (for fs:dot in E where p1 return fs:dot) where p2 return fs:dot", so p2 only
		// sees the items that p1 kept, and predicates apply from left to right.
		for (int i = 1; i < this.predicates.size(); i++) {
			inBinding = new XTCxqueryInBindingExpr(
					"fs:dot", 
					null,
					null, 
					result);
			forClause = new XTCxqueryForClause(inBinding);
			forClause.setWhereClause(new XTCxqueryWhereClause(this.predicates.getPredicate(i)));
			forClause.setReturnClause(new XTCxqueryVarRef("fs:dot"));
			result = forClause;
		}		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see XTCxqueryExpression#getStaticType(XTCxqueryContext)
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// A node that still has predicates should have been replaced during normalization, so no
		// type is given for it.
		if (this.predicates != null) {
			throw new XQueryException("Static error: An axis step has still its " +
			"predicate. This means it was not normalized.");
		}
		return this.primaryExpr.getStaticType(context);
	}
	
	/**
	 * Returns a string representation of this 
	 * object.
	 */
	@Override
	public String toString() {
		if (this.predicates != null) {
			return this.primaryExpr.toString() + this.predicates.toString();
		}
		return this.primaryExpr.toString();
	}

	/* (non-Javadoc)
	 * @see XTCxqueryExpression#getChildren()
	 */
	@Override
	public ArrayList<Matchable> getChildren() 
	throws XQueryException {
		// Once translateToQgm has run, the tree below this node is frozen for the rule engine.
		if (this.translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName() + 
					" [getChildren] may not be called on a for clause after QGM translation.");
		}
		// The children are listed with the primary expression first, followed by the predicates
		// object when it is present.
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (this.primaryExpr != null) {
			children.add(this.primaryExpr);
		}
		if (this.predicates != null) {
			children.add(this.predicates);
		}
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) 
	throws XQueryException {
		if (this.translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName() + 
					" [replaceChild] may not be called on a for clause after QGM translation.");
		}
		// A null oldChild is ignored. Otherwise the primary expression is compared first, using
		// equals.
		if (oldChild == null) {
			return;
		}
		newChild.setParent(this);
		if (oldChild.equals(this.primaryExpr)) {
			this.primaryExpr = (XTCxqueryExpression)newChild;
		} else if (oldChild.equals(this.predicates)) {
			this.predicates = (XTCxqueryPredicates)newChild;
		}		
	}

	@Override
	public QgmOperator translateToQgm(
			QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		// From here on, getChildren and replaceChild throw.
		this.translatedToQgm = true;
		if (this.predicates != null) {
			throw new XQueryException("Dynamic error: Translation to QGM for axis " +
			"step expression not possible. Apply normalization first.");
		}
		// The node adds no operator of its own; the primary expression is translated into the same
		// housing operator.
		return this.primaryExpr.translateToQgm(context, housingOperator);
	}
	
}
