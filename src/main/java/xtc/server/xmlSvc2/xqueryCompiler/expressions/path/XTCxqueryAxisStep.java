package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The XAxisStep in the XQuery grammar has the following signature:
 * <br /><code>public class XAxisStep(<br />
 * &nbsp;&nbsp;&nbsp;&nbsp;Exp forwardOp,<br />
 * &nbsp;&nbsp;&nbsp;&nbsp;XPredicates predicates<br />
 * ) implements XExp</code>
 * <br />Actually, the first argument is an <code>XForwardStep</code>
 * or something equivalent. For example, it may be an
 * <code>XAxisStep</code> recursively.
 *
 * <p />
 *
 * This class is for all steps where the user can explicitly state
 * the axis. That means <code>AxisStep</code>,
 * <code>ReverseStep</code>, <code>ForwardStep</code> from the
 * grammar fall all into this category.
 *
 * <p />
 *
 * During normalization every predicate is turned into a for clause
 * over the distinct document order of the previous result, bound to
 * <code>fs:dot</code> and filtered by the predicate in its where
 * clause.
 */
public class XTCxqueryAxisStep extends XTCxqueryAbstractExpression 
implements XTCxqueryStepExpression {

	/**
	 * The static axis types
	 */
	public static final int CHILD_STEP = 0;
	public static final int ATTRIBUTE_STEP = 1;
	public static final int SELF_STEP = 2;
	public static final int DESCENDANT_OR_SELF_STEP = 3;
	public static final int DESCENDANT_STEP = 4;
	public static final int FOLLOWING_SIBLING_STEP = 5;
	public static final int FOLLOWING_STEP = 6;
	public static final int PARENT_STEP = 7;
	public static final int PRECEDING_SIBLING_STEP = 8;
	public static final int PRECEDING_STEP = 9;
	public static final int ANCESTOR_OR_SELF_STEP = 10;
	public static final int ANCESTOR_STEP = 11;
	public static final int WILDCARD_STEP = 12;
	/**
	 * Number of axis constants above, one more than the highest value; keep it in step when an
	 * axis is added.
	 */
	public static final int AXIS_STEP_COUNT = 13;
	
	/**
	 * Returns true, if the axis given increases the pre-order for all selected 
	 * elements.
	 * @param axis
	 * @return
	 */
	public static boolean isForwardAxis(int axis) {
		// Only these seven axes count as forward. WILDCARD_STEP and any unknown value fall to the
		// default, so isReverseAxis reports them as reverse.
		switch (axis) {
		case CHILD_STEP :
		case ATTRIBUTE_STEP :
		case SELF_STEP :
		case DESCENDANT_OR_SELF_STEP :
		case DESCENDANT_STEP :
		case FOLLOWING_SIBLING_STEP :
		case FOLLOWING_STEP :
			return true;
		default :
			return false;
		}
	}
	
	/**
	 * Returns a String representation of the given axis.
	 * @param axis
	 * @return
	 */
	public static String getAxisAsString(int axis) {
		switch (axis) {
		case CHILD_STEP :
			return "child";
		case ATTRIBUTE_STEP :
			return "attribute";
		case DESCENDANT_OR_SELF_STEP :
			return "desc-o-s";
		case FOLLOWING_SIBLING_STEP :
			return "foll-sibl";
		case FOLLOWING_STEP :
			return "following";
		case PRECEDING_SIBLING_STEP :
			return "prec-sibl";
		case PRECEDING_STEP :
			return "preceding";
		case ANCESTOR_OR_SELF_STEP :
			return "anc-o-s";
		case ANCESTOR_STEP :
			return "ancestor";
		case PARENT_STEP :
			return "parent";
		case DESCENDANT_STEP :
			return "descendant";
		case SELF_STEP :
			return "self";				
		}
		// WILDCARD_STEP and unknown values give the empty string.
		return "";
	}
	
	/**
	 * Returns true, if the axis given decreases the pre-order for all selected 
	 * elements.
	 * @param axis
	 * @return
	 */
	public static boolean isReverseAxis(int axis) {
		return !isForwardAxis(axis);
	}
	
	/**
	 * The Exp in the XAxisStep object.
	 */
	private XTCxqueryExpression step;

	/**
	 * The predicates or <code>null</code>.
	 */
	private XTCxqueryPredicates predicates;
	
	/**
	 * @return the Exp in the XAxisStep object.
	 */
	public XTCxqueryExpression getStep() {
		return this.step;
	}
	
	/**
	 * The default constructor takes the Exp of the XAxisStep object and
	 * the predicates object as arguments.
	 * @param step - XExp or XStep
	 * @param predicates - a XPredicates object or <code>null</code>.
	 */	
	public XTCxqueryAxisStep(XTCxqueryExpression step, XTCxqueryPredicates predicates) {
		// The step must not be null, since its parent is set at once; predicates may be null.
		step.setParent(this);
		if (predicates != null) {
			predicates.setParent(this);
		}
		this.step = step;
		this.predicates = predicates;
	}
	
	/* (non-Javadoc)
	 * @see XTCxqueryExpression#normalize(XTCxqueryContext)
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		if (this.predicates == null) {
			// Normalizing may return a different node, so the parent link is set again on the
			// result.
			this.step = this.step.normalize(context);
			this.step.setParent(this);
			return this;
		}
		
		// Predicates are normalized before the for clauses are built. If predicates is not null,
		// it must hold at least one predicate, because getPredicate(0) is read unconditionally.
		this.predicates = (XTCxqueryPredicates)this.predicates.normalize(context);
		
		// ddo means distinct-doc-order
		XTCxqueryFunctionCall ddo = new XTCxqueryFunctionCall("fn:distinct-doc-order");
		ddo.addArgument(this.step.normalize(context));
		XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr("fs:dot", null, null, ddo);
		XTCxqueryForClause forClause = new XTCxqueryForClause(inBinding);
		forClause.setWhereClause(
				new XTCxqueryWhereClause(this.predicates.getPredicate(0)));
		forClause.setReturnClause(new XTCxqueryVarRef("fs:dot"));
		XTCxqueryExpression result = forClause;
		
		// Later predicates wrap the previous result, so predicates filter left to right, and each
		// input is passed through distinct-doc-order again.
		for (int i = 1; i < this.predicates.size(); i++) {
			ddo = new XTCxqueryFunctionCall("fn:distinct-doc-order");
			ddo.addArgument(result);
			inBinding = new XTCxqueryInBindingExpr("fs:dot", null, null, ddo);
			forClause = new XTCxqueryForClause(inBinding);
			forClause.setWhereClause(
					new XTCxqueryWhereClause(this.predicates.getPredicate(i)));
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
		// Only an unnormalized step still has predicates, because normalize replaces this node
		// whenever predicates exist.
		if (this.predicates != null) {
			throw new XQueryException("Static error: An axis step has still its " +
			"predicate. This means it was not normalized.");
		}
		return this.step.getStaticType(context);
	}

	/**
	 * Returns a string representation of this 
	 * object.
	 */
	@Override
	public String toString() {
		if (this.predicates != null) {
			return this.step.toString() + this.predicates.toString();
		} else {
			return this.step.toString();
		}
	}

	/* (non-Javadoc)
	 * @see XTCxqueryExpression#getChildren()
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// Once translated to QGM, the tree below this node is fixed, so the rule engine may no
		// longer walk or rewrite it.
		if (this.translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName() + 
					" [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (this.step != null) {
			children.add(this.step);
		}
		if (this.predicates != null) {
			children.add(this.predicates);
		}
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild)
		throws XQueryException {
		// A null oldChild is ignored. Matching uses equals, first against step and then against
		// predicates.
		if (this.translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName() + 
					" [replaceChild] may not be called on a for clause after QGM translation.");
		}
		if (oldChild == null) {
			return;
		}
		newChild.setParent(this);
		if (oldChild.equals(this.step)) {
			this.step = (XTCxqueryExpression)newChild;
		} else if (oldChild.equals(this.predicates)) {
			this.predicates = (XTCxqueryPredicates)newChild;
		}
	}

	@Override
	public QgmOperator translateToQgm(
			QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		// The flag is set before the check, so even a failed translation locks getChildren and
		// replaceChild.
		this.translatedToQgm = true;
		if (this.predicates != null) {
			throw new XQueryException("Dynamic error: Translation to QGM for axis " +
			"step expression not possible. Apply normalization first.");
		}
		return this.step.translateToQgm(context, housingOperator);
	}

}
