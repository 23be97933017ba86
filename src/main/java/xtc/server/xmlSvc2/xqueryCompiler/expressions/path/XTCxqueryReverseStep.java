/*
 * Models one reverse-axis step as an axis code plus a node test. normalize puts the parent axis
 * with node() in place of a missing node test. getStaticType depends on that, because it reads the
 * node test's class without a null check. It maps that class and the axis to an item or sequence
 * type, and caches the result. getChildren and replaceChild expose the node test to the pattern
 * rule engine only until translateToQgm sets translatedToQgm; after that both throw.
 * translateToQgm builds an access operator fed from the fs:dot tuple variable.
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
 * The ReverseStep class represents reverse steps in a relative path. A reverse
 * step is formed by the following components:
 * <ol>
 * <li>A reverse axis (parent, preceding-sibling, preceding, ancestor-or-self
 * or ancestor).</li>
 * <li>A node test identifying the nodes on that axis.</li>
 * </ol>
 * 
 * 
 */
public class XTCxqueryReverseStep extends XTCxqueryAbstractExpression implements
		XTCxqueryExpression {

	/**
	 * May stay null until normalize. While it is null, getChildren returns an empty list and
	 * toString prints node().
	 */
	private XTCxqueryExpression nodeTest;

	/**
	 * toString knows the reverse axes PARENT_STEP through ANCESTOR_STEP of XTCxqueryAxisStep and
	 * prints no axis for any other value, including the initial -1.
	 */
	private int reverseAxis;

	{
		// The instance initializer runs before the constructor body, so the constructor's
		// arguments overwrite these defaults.
		this.nodeTest = null;
		this.reverseAxis = -1;
	}

	public XTCxqueryExpression getNodeTest() {
		return this.nodeTest;
	}

	public int getReverseAxis() {
		return this.reverseAxis;
	}

	public XTCxqueryReverseStep(int reverseAxis, XTCxqueryExpression nodeTest) {
		this.reverseAxis = reverseAxis;
		if (nodeTest != null) {
			nodeTest.setParent(this);
		}
		this.nodeTest = nodeTest;
	}

	/**
	 * If there is no node test, we set parent::node() as the default step.
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext context)
			throws XQueryException {
		// The normalized test may be a new object, so its parent link is set again on the returned
		// expression.
		if (this.nodeTest != null) {
			this.nodeTest = this.nodeTest.normalize(context);
			this.nodeTest.setParent(this);
		} else {
			// A missing node test also sets the axis to PARENT_STEP, which toString prints as
			// parent::, whatever axis was given.
			this.reverseAxis = XTCxqueryAxisStep.PARENT_STEP;
			this.nodeTest = new XTCxqueryAnyKindTest();
			this.nodeTest.setParent(this);
		}
		return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XQueryException {

		// Computed once per instance; later changes to the axis or node test do not change a
		// cached type.
		if (this.staticType != null) {
			return this.staticType;
		}

		// Asks the node test for its own static type first; the return value is not used here.
		this.nodeTest.getStaticType(context);
		// The code passed to XTCxqueryItemType depends only on the node test class. Element tests
		// and name tests share a code.
		int type = -1;

		if (this.nodeTest instanceof XTCxqueryAnyKindTest) {
			type = 7;
		} else if (this.nodeTest instanceof XTCxqueryAttributeTest) {
			type = 2;
		} else if (this.nodeTest instanceof XTCxqueryCommentTest) {
			throw new XQueryException(
					"The comment test is not implemented yet.");
		} else if (this.nodeTest instanceof XTCxqueryDocumentTest) {
			type = 1;
		} else if (this.nodeTest instanceof XTCxqueryElementTest) {
			type = 3;
		} else if (this.nodeTest instanceof XTCxqueryNameTest) {
			type = 3;
		} else if (this.nodeTest instanceof XTCxqueryPITest) {
			throw new XQueryException(
					"The processing instruction test is not implemented yet.");
		} else if (this.nodeTest instanceof XTCxquerySchemaAttributeTest) {
			throw new XQueryException(
					"The schema attribute test is not implemented yet.");
		} else if (this.nodeTest instanceof XTCxquerySchemaElementTest) {
			throw new XQueryException(
					"The schema element test is not implemented yet.");
		} else if (this.nodeTest instanceof XTCxqueryTextTest) {
			type = 6;
		} else {
			// A node test class not listed above raises an exception that names its simple class
			// name.
			throw new XQueryException("Could not find type for nodeTest "
					+ this.nodeTest.getClass().getSimpleName());
		}

		// the parent axis and document tests yield a single item
		if (this.reverseAxis != XTCxqueryAxisStep.PARENT_STEP && !(nodeTest instanceof XTCxqueryDocumentTest)) {
			// Any axis other than parent, with a non-document test, gives a sequence type built
			// with occurrence code 3. For example, ancestor::x gives the sequence type, while
			// parent::x gives the plain item type below.
			this.staticType = new XTCxquerySequenceType(new XTCxqueryItemType(
					type), 3);
		} else {
			this.staticType = new XTCxqueryItemType(type);
		}

		return this.staticType;
	}

	public String toString() {
		String result = "";

		// An axis code that matches no case adds no prefix, so the node test prints alone.
		switch (reverseAxis) {
		case XTCxqueryAxisStep.PARENT_STEP:
			result += "parent::";
			break;
		case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
			result += "preceding-sibling::";
			break;
		case XTCxqueryAxisStep.PRECEDING_STEP:
			result += "preceding::";
			break;
		case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
			result += "ancestor-or-self::";
			break;
		case XTCxqueryAxisStep.ANCESTOR_STEP:
			result += "ancestor::";
			break;
		}

		if (this.nodeTest != null) {
			result += this.nodeTest.toString();
		} else {
			result += "node()";
		}
		return result;
	}

	public ArrayList<Matchable> getChildren() throws XQueryException {
		// Once translated, the node test is closed to the rule engine's tree rewriting.
		if (this.translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName()
					+ " [getChildren] may not be called on a for clause after QGM translation.");
		}

		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (this.nodeTest != null) {
			children.add(this.nodeTest);
		}
		return children;
	}

	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		if (this.translatedToQgm) {
			throw new XQueryException(this.getClass().getSimpleName() +
					" [replaceChild] may not be called on a for clause after QGM translation.");
		}

		// A null oldChild is ignored. An oldChild that is not the current node test also leaves
		// the step unchanged, without an error.
		if (oldChild == null) {
			return;
		}

		if (oldChild.equals(this.nodeTest)) {
			newChild.setParent(this);
			// newChild must be an XTCxqueryExpression, or the cast throws ClassCastException.
			this.nodeTest = (XTCxqueryExpression) newChild;
		}
	}

	/**
	 * Creates the QGM Access Box from a Reverse Axis.
	 */
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		// The flag is set before any QGM work, so getChildren and replaceChild fail from now on
		// even if translation throws below.
		this.translatedToQgm = true;

		// The access operator is correlated with the tuple variable that the translation context
		// currently binds to fs:dot.
		QgmTupleVariable correlatedInput = context.getVarRef("fs:dot");
		QgmAccessOp operator = new QgmAccessOp(context, this.reverseAxis, (NodeTest) this.nodeTest);
		operator.setCorrelatedInput(correlatedInput);

		// With a housing operator, the access operator is wrapped in a new fs:dot tuple variable,
		// registered on that operator, and a reference is returned. Without one, the bare access
		// operator is returned.
		if(housingOperator != null) {
			QgmTupleVariable.Quantifier quantifier = context.calculateQuantifier();
			QgmTupleVariable tupleVariable = new QgmTupleVariable(context.getTupVarId(), "fs:dot", housingOperator, operator, quantifier);
			housingOperator.addTupleVar(tupleVariable);
			return new QgmTupleVariableRef(tupleVariable);
		} else {
			return operator;
		}
	}
}
