/*
 * Pairs a forward axis code from XTCxqueryAxisStep with a node test. Normalization only replaces
 * the node test with its normalized form. getStaticType maps the class of the node test to an item
 * type code and caches the result in staticType. The result is a single item type for the self
 * axis or a document test, and a sequence type otherwise. translateToQgm builds an access operator
 * for the axis and node test, correlated with the current fs:dot tuple variable. It either
 * registers that operator as a new fs:dot tuple variable of the housing operator or returns it
 * bare. After translation, getChildren and replaceChild throw.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryCommentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryDocumentTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryPITest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxquerySchemaElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The class XForwardStep in the XQuery grammar has the following structure:
 * 
 * <br /><code>public class XForwardStep(
 *    int forwardOp,
 *    XExp nodeTest
 * ) implements Exp
 * </code>
 * <br />In this class, only the forward axis steps are combined with 
 * the node test.
 */
public class XTCxqueryForwardStep extends XTCxqueryAbstractExpression 
implements XTCxqueryExpression {
	
	/**
	 * The forward axis steps.
	 */
	private int forwardAxis;
	
	/**
	 * The node test.
	 */
	private XTCxqueryExpression nodeTest;
	
	/**
	 * Returns the node test of this object.
	 * @return
	 */
	public XTCxqueryExpression getNodeTest() {
		return this.nodeTest;
	}
	
	/**
	 * Returns the type of forward axis step.
	 * Possible values:
	 * <ul>
	 *   <li><code>{@link XTCxqueryAxisStep#CHILD_STEP}</code></li>
	 *   <li><code>{@link XTCxqueryAxisStep#ATTRIBUTE_STEP}</code></li>
	 *   <li><code>{@link XTCxqueryAxisStep#SELF_STEP}</code></li>
	 *   <li><code>{@link XTCxqueryAxisStep#DESCENDANT_OR_SELF_STEP}</code></li>
	 *   <li><code>{@link XTCxqueryAxisStep#DESCENDANT_STEP}</code></li>
	 *   <li><code>{@link XTCxqueryAxisStep#FOLLOWING_SIBLING_STEP}</code></li>
	 *   <li><code>{@link XTCxqueryAxisStep#FOLLOWING_STEP}</code></li>
	 * </ul>
	 * @return
	 */
	public int getForwardAxis() {
		return this.forwardAxis;
	}
	
	/**
	 * The default constructor takes the primitive values from 
	 * the parser grammar as arguments. For this class, only the 
	 * forward axis steps are allowed.
	 * @param forwardAxis - an <code>int</code> (see 
	 *    {@link XTCxqueryAxisStep}).
	 * @param nodeTest - a <code>Exp</code> object.
	 */
	public XTCxqueryForwardStep(int forwardAxis, XTCxqueryExpression nodeTest) {
		// nodeTest must not be null, because it is dereferenced here. forwardAxis is not checked
		// against the forward axis codes.
		nodeTest.setParent(this);
		this.forwardAxis = forwardAxis;
		this.nodeTest = nodeTest;
	}
	
	/* (non-Javadoc)
	 * @see XTCxqueryExpression#normalize(XTCxqueryContext)
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		// The result is stored back and re-parented because normalize may return a replacement
		// object.
		this.nodeTest = this.nodeTest.normalize(context);
		this.nodeTest.setParent(this);
		return this;
	}
	
	/* (non-Javadoc)
	 * @see XTCxqueryExpression#getStaticType(XTCxqueryContext)
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// The type is computed once; every later call returns the cached object.
		if (this.staticType != null) {
			return this.staticType;
		}
		// The node test's own type is computed, and any exception from it propagates, but its
		// result is discarded.
		this.nodeTest.getStaticType(context);
		// -1 never reaches XTCxqueryItemType: each branch that does not throw assigns a code.
		int type = -1;
		if (this.nodeTest instanceof XTCxqueryAnyKindTest) {
			type = 7;
		} else if (this.nodeTest instanceof XTCxqueryAttributeTest) {
			type = 2;
		} else if (this.nodeTest instanceof XTCxqueryCommentTest) {
			throw new XQueryException("The comment test is not implemented yet.");
		} else if (this.nodeTest instanceof XTCxqueryDocumentTest) {
			type = 1;
		} else if (this.nodeTest instanceof XTCxqueryElementTest
				|| this.nodeTest instanceof XTCxqueryNameTest) {
			type = 3;
		} else if (this.nodeTest instanceof XTCxqueryPITest) {
			throw new XQueryException("The processing instruction test " +
			"is not implemented yet.");
		} else if (this.nodeTest instanceof XTCxquerySchemaAttributeTest) {
			throw new XQueryException("The schema attribute test is not " +
			"implemented yet.");
		} else if (this.nodeTest instanceof XTCxquerySchemaElementTest) {
			throw new XQueryException("The schema element test is not " +
			"implemented yet.");
		} else if (this.nodeTest instanceof XTCxqueryTextTest) {
			type = 6;
		} else {
			// A node test class that is not listed here fails, and the message names that class.
			throw new XQueryException("Could not find type for nodeTest " + 
					this.nodeTest.getClass().getSimpleName());
		}
			
		// the self axis and document tests yield a single item, all others a sequence
		if (this.forwardAxis == XTCxqueryAxisStep.SELF_STEP) {
			// For example, self::node() yields an item type with code 7, while child::node() wraps
			// that same item type in a sequence type created with the argument 3.
			this.staticType = new XTCxqueryItemType(type);
		} else if (this.nodeTest instanceof XTCxqueryDocumentTest) {
			this.staticType = new XTCxqueryItemType(type);
		} else {
			this.staticType = new XTCxquerySequenceType(
					new XTCxqueryItemType(type), 3);			
		}

		return this.staticType;
	}

	/**
	 * Returns a string representation of this object.
	 */
	@Override
	public String toString() {
		String result = "";
		// Only the seven forward axes get a prefix. Any other code, for example PARENT_STEP,
		// prints just the node test.
		switch (this.forwardAxis) {
		case XTCxqueryAxisStep.ATTRIBUTE_STEP :
			result += "attribute::";
			break;
		case XTCxqueryAxisStep.CHILD_STEP :
			result += "child::";
			break;
		case XTCxqueryAxisStep.DESCENDANT_STEP :
			result += "descendant::";
			break;
		case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP :
			result += "descendant-or-self::";
			break;
		case XTCxqueryAxisStep.FOLLOWING_STEP :
			result += "following::";
			break;
		case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP :
			result += "following-sibling::";
			break;
		case XTCxqueryAxisStep.SELF_STEP :
			result += "self::";
			break;

		default:
			break;
		}
		result += this.nodeTest.toString();
		return result;
	}

	/* (non-Javadoc)
	 * @see XTCxqueryExpression#getChildren()
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		if (this.translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName() + 
					" [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		// The node test is the only child, so pattern rules can only reach and replace the node
		// test.
		if (this.nodeTest != null) {
			children.add(this.nodeTest);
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
		// A null oldChild, or one that is not the node test, is silently ignored.
		if (oldChild != null && oldChild.equals(this.nodeTest)) {
			newChild.setParent(this);
			this.nodeTest = (XTCxqueryExpression)newChild;
		}
	}

	@Override
	public QgmOperator translateToQgm(
			QgmTranslationContext context, QgmOperator housingOperator) 
	throws XQueryException {
		this.translatedToQgm = true;
		// The access operator is correlated with whatever fs:dot the translation context currently
		// binds, so it is evaluated relative to that context node.
		QgmTupleVariable correlatedInput = context.getVarRef("fs:dot");
		// This cast requires the node test to implement NodeTest at translation time; otherwise it
		// throws ClassCastException.
		QgmAccessOp accessOperator = new QgmAccessOp(context, this.forwardAxis, (NodeTest)this.nodeTest);
		accessOperator.setCorrelatedInput(correlatedInput);
		// With a housing operator, the access operator is wrapped in a new tuple variable named
		// fs:dot, whose quantifier comes from the context. The variable is added to the housing
		// operator, and only a reference to it is returned.
		if (housingOperator != null) {
			QgmTupleVariable.Quantifier quantifier = context.calculateQuantifier();
			QgmTupleVariable tupleVariable = new QgmTupleVariable(
					context.getTupVarId(), "fs:dot", housingOperator,
					accessOperator, quantifier);
			housingOperator.addTupleVar(tupleVariable);
			return new QgmTupleVariableRef(tupleVariable);
		} else {
			// Without a housing operator, the caller receives the access operator itself and must
			// place it.
			return accessOperator;
		}
	}
}
