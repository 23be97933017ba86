/*
 * Models the let clause of a FLWOR expression: one or more bindings, optional where and order by
 * clauses, and a return expression. The parser fills the bindings list through addBindingExpr.
 * normalize then turns several bindings into a chain of single-binding clauses, each returning the
 * next; getStaticType and translateToQgm work on that single-binding form in letBindingExpr.
 * getStaticType declares the bound variable before typing the body. translateToQgm builds a SELECT
 * operator that holds the binding as a LET tuple variable, and translates where, order by and
 * return against it. Tree rewriting through getChildren and replaceChild is only allowed before
 * translation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.driver.XTCexception;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContextMemento;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryLetClause extends XTCxqueryAbstractExpression implements XTCxqueryForLetClause {

	// child elements
	ArrayList<XTCxqueryExpression> bindings;	// non-normalized expression
	/**
	 * Set directly by the one-argument constructor, or taken from a one-element bindings list in
	 * normalize; bindings is null once this is in use.
	 */
	XTCxqueryLetBindingExpr letBindingExpr;		// normalized expression
	XTCxqueryWhereClause whereClause;
	XTCxqueryOrderByClause orderByClause;
	/**
	 * Holds an XTCxqueryReturnClause whenever it was set through setReturnClause;
	 * getReturnClauseVarRefName relies on that.
	 */
	XTCxqueryExpression returnClause;
	
	/**
	 * Parser-side constructor: starts with an empty bindings list, to be filled by addBindingExpr
	 * before normalize.
	 */
	public XTCxqueryLetClause() {
		this.bindings = new ArrayList<XTCxqueryExpression>();
		this.letBindingExpr = null;
		this.returnClause = null;
	}
	
	public void addBindingExpr(XTCxqueryLetBindingExpr expr) {
		expr.setParent(this);
		this.bindings.add(expr);
	}
	
	/**
	 * Builds a clause that already has a single binding and a null bindings list; normalize uses
	 * it when it nests clauses.
	 */
	public XTCxqueryLetClause(XTCxqueryLetBindingExpr letBindingExpr) throws XQueryException {
		this.bindings = null;
		this.letBindingExpr = letBindingExpr;
		if (null != this.letBindingExpr) {
			this.letBindingExpr.setParent(this);
		}
		this.returnClause = null;
	}

	public ArrayList<XTCxqueryExpression> getBindings() {
		return this.bindings;
	}

	public XTCxqueryLetBindingExpr getLetBindingExpr() {
		return letBindingExpr;
	}

	public XTCxqueryExpression getReturnClause() {
		return returnClause;
	}

	@Override
	public String getVarName() {
		// Only valid once letBindingExpr is set, that is after normalize or with the
		// single-binding constructor.
		return letBindingExpr.getQName();
	}
	
	@Override
	public void removeWhereClause() {
		if (null != this.whereClause) {
			this.whereClause = null;
		}
	}

	@Override
	public void setReturnClause(XTCxqueryExpression returnClause) throws XQueryException {
		// Other expressions, including the nested let clauses that normalize builds, are wrapped
		// in a new XTCxqueryReturnClause, so the stored return clause has that type.
		if (returnClause instanceof XTCxqueryReturnClause) {
			this.returnClause = returnClause;
		} else {
			this.returnClause = new XTCxqueryReturnClause(returnClause);
		}
		this.returnClause.setParent(this);
	}

	public void setLetBindingExpr(XTCxqueryLetBindingExpr letBinding) throws XTCexception {
		this.letBindingExpr = letBinding;
		this.letBindingExpr.setParent(this);
	}

	@Override
	public XTCxqueryOrderByClause getOrderByClause() throws XQueryException {
		return this.orderByClause;
	}

	@Override
	public void setOrderByClause(XTCxqueryOrderByClause orderByClause) throws XQueryException {
		this.orderByClause = orderByClause;
		this.orderByClause.setParent(this);
	}
	
	@Override
	public void removeOrderByClause() {
		if (null != this.orderByClause) {
			// The detached clause's parent link is cleared before the reference is dropped.
			this.orderByClause.setParent(null);
		}
		this.orderByClause = null;
	}

	@Override
	public XTCxqueryWhereClause getWhereClause() {
		return this.whereClause;
	}

	@Override
	public void setWhereClause(XTCxqueryWhereClause whereClause) throws XQueryException {
		this.whereClause = whereClause;
		this.whereClause.setParent(this);
	}
	
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context)
			throws XQueryException {
		// multiple binding expressions are turned into nested let clauses, one binding each
		if (this.bindings != null && this.bindings.size() == 1) {
			// A single binding needs no nesting: it moves into letBindingExpr and the list is
			// dropped, so the in-place branch below handles it.
			this.letBindingExpr = (XTCxqueryLetBindingExpr) this.bindings.get(0);
			this.letBindingExpr.setParent(this);
			this.bindings = null;
		}
		
		// In-place branch: the children are normalized in the order binding, where, order by,
		// return, so the binding's variable is registered in the context before the clauses that
		// can use it.
		if (this.letBindingExpr != null && this.returnClause != null) {
			this.letBindingExpr = (XTCxqueryLetBindingExpr) this.letBindingExpr.normalize(context);
			this.letBindingExpr.setParent(this);
			if (this.whereClause != null) {
				this.whereClause = (XTCxqueryWhereClause) this.whereClause.normalize(context);
				this.whereClause.setParent(this);
			}
			
			if (this.orderByClause != null) {
				this.orderByClause = (XTCxqueryOrderByClause) this.orderByClause.normalize(context);
				this.orderByClause.setParent(this);
			}
			this.returnClause = this.returnClause.normalize(context);
			this.returnClause.setParent(this);

		} else {
			// Nesting branch: the last binding becomes the innermost clause and keeps the where
			// clause and the return. For bindings [$a, $b, $c], the loop yields let $a return (let
			// $b return (let $c where ... return ...)), with each outer return wrapped by
			// setReturnClause.
			XTCxqueryLetClause result = new XTCxqueryLetClause((XTCxqueryLetBindingExpr) this.bindings.get(this.bindings.size() - 1));
			XTCxqueryLetClause innermost = result;
			if (this.whereClause != null) {
				result.setWhereClause(this.whereClause);
			}
			
			result.setReturnClause(this.returnClause);
			
			XTCxqueryLetClause tmpLetClause = null;
			// Walks back from the second-to-last binding, so each new clause wraps the one built
			// before it; with two bindings the loop runs once, with i = 0.
			for (int i = this.bindings.size() - 2; i >= 0; i--) {
				tmpLetClause = new XTCxqueryLetClause((XTCxqueryLetBindingExpr) this.bindings.get(i));
				tmpLetClause.setReturnClause(result);
				result = tmpLetClause;
			}
			
			if (this.orderByClause != null) {
				// The order by clause goes on the innermost clause, with the where clause: every
				// binding is in scope there, and the outer let clauses bind one tuple each.
				innermost.setOrderByClause(this.orderByClause);
			}
			// The chain is normalized from the outermost clause, whose in-place branch normalizes
			// its binding before the return clause that holds the next clause. The new chain
			// replaces this node for the caller.
			result = (XTCxqueryLetClause) result.normalize(context);
			
			return result;
		}
		
		return this;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// The binding is typed first, so its variable is declared in the context before the
		// return, where and order by clauses are typed; only the return clause's type is returned,
		// and the others' types are discarded.
		this.letBindingExpr.getStaticType(context);
		
		XTCxqueryType type = this.returnClause.getStaticType(context);
		
		if (this.whereClause != null) {
			this.whereClause.getStaticType(context);
		}
		if (this.orderByClause != null) {
			this.orderByClause.getStaticType(context);
		}
		
		return type;
	}

	
	@Override
	public String toString() {
		String toStringResult = "let ";
		
		// Before normalize, only the bindings are printed; where, order by and return are left out
		// of this form.
		if (this.bindings != null) {
			// all binding expressions are concatenated
			for (XTCxqueryExpression expr : this.bindings) {
				toStringResult += expr.toString() + "\n";
			}
			return toStringResult;
		}
		
		toStringResult += this.letBindingExpr.toString() + "\n";
		
		if (this.whereClause != null) {
			toStringResult += this.whereClause.toString();
		}
		
		if (this.orderByClause != null) {
			toStringResult += this.orderByClause.toString();
		}
		
		if (null != this.returnClause) {
			toStringResult += " return " + this.returnClause.toString();
		}
			
		return toStringResult;
	}
	
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		if (translatedToQgm) {
			throw new XQueryException(
					this.getClass().getSimpleName()
					+ " [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (null != this.letBindingExpr) {
			children.add(letBindingExpr);
		}
		if (null != this.whereClause) {
			children.add(whereClause);
		}
		if (null != this.orderByClause) {
			children.add(orderByClause);
		}
		if (null != this.returnClause) {
			children.add(returnClause);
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
		if (oldChild != null) {
			newChild.setParent(this);
			if ( oldChild.equals(letBindingExpr) ) {
				letBindingExpr = (XTCxqueryLetBindingExpr) newChild;
			} else if ( oldChild.equals(returnClause) ) {
				returnClause = (XTCxqueryExpression) newChild;
			}
		}
	}

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		translatedToQgm = true;
		// If this is a standalone expression, encapsulate the QGM representation of it within
		// a SELECT operator
		if (null == housingOperator) {
			QgmOperator select = new QgmSelectOp(context);
			
			QgmProjectionSpecification projSpec = select.createAndGetProjectionSpecification();
			// The context state saved here is restored through setMemento just before the SELECT
			// is returned.
			QgmTranslationContextMemento memento = context.getMemento();
			
			QgmOperator binding = letBindingExpr.translateToQgm(context, select);
			// The binding's operator feeds a LET tuple variable of the SELECT, named after the
			// bound variable.
			QgmTupleVariable letBindingTupleVar = new QgmTupleVariable(context.getTupVarId(), letBindingExpr.getQName(), select, binding, QgmTupleVariable.Quantifier.LET);
			select.addTupleVar(letBindingTupleVar);
			
			// The variable stays pushed while the return, where and order by clauses are
			// translated, and is popped before the method returns.
			context.pushVarRef(letBindingExpr.getQName(), letBindingTupleVar);
			String returnClauseVarName = getReturnClauseVarRefName();
			String qname = letBindingExpr.getQName();
			// True only when the return expression is a bare reference to this clause's own
			// variable, as in let $x := ... return $x. In that case the return is translated
			// before where and order by; otherwise it is translated after them.
			boolean returnFromVarRef = (
					((null != returnClauseVarName) && (qname.equals(returnClauseVarName)))
					);
			if (returnFromVarRef) {
				select = returnClause.translateToQgm(context, select);
				context.memoizeCorrelatedInput(letBindingExpr.getQName(), letBindingTupleVar);
			}
			
			if (whereClause != null) {
				select = whereClause.translateToQgm(context, select);
			}
			
			if (orderByClause != null) {
				select = orderByClause.translateToQgm(context, select);
			}
			
			if (!returnFromVarRef) {
				select = returnClause.translateToQgm(context, select);
				context.memoizeCorrelatedInput(letBindingExpr.getQName(), letBindingTupleVar);

				if (returnClauseVarName != null) {
					// the return clause returns another variable: project from the correlated input
					projSpec.setReturnFromCorrelatedInput();					
				}
			}
			
			context.popVarRef(letBindingExpr.getQName());
			context.setMemento(memento);
			
			return select;
		} else {
			// Inside another operator: the clause is first translated as a standalone SELECT, then
			// attached to the housing operator as a tuple variable whose quantifier comes from the
			// context, and a reference to that tuple variable is returned.
			QgmOperator select = translateToQgm(context, null /* no HOUSING operator */);
			
			QgmTupleVariable.Quantifier quantifier = context.calculateQuantifier();
			QgmTupleVariable tupleVar = new QgmTupleVariable(context.getTupVarId(), letBindingExpr.getQName(), housingOperator, select, quantifier);
			housingOperator.addTupleVar(tupleVar);
			return new QgmTupleVariableRef(tupleVar);
		}
				
	}
	
	/**
	 * Returns the qname of the return expression when it is a plain variable reference, and null
	 * for any other expression. A return clause that is not an XTCxqueryReturnClause, which
	 * replaceChild can install, raises an XQueryException.
	 */
	private String getReturnClauseVarRefName() throws XQueryException {
		// The return statement should always be {expr}
		try {
			XTCxqueryReturnClause returnExpr = (XTCxqueryReturnClause)returnClause;
			if (!(returnExpr.getExpression() instanceof XTCxqueryVarRef)) {
				return null;
			}
			XTCxqueryVarRef varRef = (XTCxqueryVarRef)returnExpr.getExpression();
			return varRef.getQName();
		} catch (ClassCastException ex) {
			throw new XQueryException("XTCxqueryForClause [getReturnClauseVarRefName] "
					+ "Could not cast return clause");
		}
	}
	
	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException {
		return super.equals(matchable);
	}

}
