package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;

/**
 * An abstract class for binary expressions in the XTCxquery language.
 * 
 */

public abstract class XTCxqueryBinaryExpr extends XTCxqueryAbstractExpression implements
    XTCxqueryExpression {

	/**
	 * translatedToQgm selects which list is live. Before translation only operands is used, and
	 * afterwards only qgmOperands.
	 */
	protected ArrayList<XTCxqueryExpression> operands; // used only if not
	                                                   // translatedToQgm
	protected ArrayList<QgmOperator> qgmOperands; // set only if
	                                              // translatedToQgm
	protected String operatorName;

	/**
	 * qgmOperands stays null here until translateToQgm or setQgmOperands runs, so addQgmOperand
	 * must not be called before that.
	 */
	protected XTCxqueryBinaryExpr() {
		this.operands = new ArrayList<XTCxqueryExpression>();
	}

	/**
	 * Generate a expression from the parsing stage
	 * @param operatorName
	 */
	protected XTCxqueryBinaryExpr(String operatorName) {
		this.operands = new ArrayList<XTCxqueryExpression>();
		this.operatorName = operatorName;
	}

	/**
	 * General constructor for use by subclasses. Can be used to create any type of binary expression.
	 * QGM operators need to be provided as operands
	 */
	protected XTCxqueryBinaryExpr(String operatorName, ArrayList<QgmOperator> qgmOperands) {
		// The given list is kept as is and becomes the live operand list, with every operator
		// reparented to this expression.
		this.translatedToQgm = true;
		this.qgmOperands = qgmOperands;
		for (QgmOperator operator : qgmOperands) {
			operator.setParent(this);
		}
		this.operatorName = operatorName;
	}

	public void addOperand(XTCxqueryExpression expr) {
		this.operands.add(expr);
		expr.setParent(this);
	}

	public void addQgmOperand(QgmOperator operand) {
		this.qgmOperands.add(operand);
		operand.setParent(this);
	}

	/**
	 * Returns the operands of this expression. Should only be called after translating everything to qgm.
	 */
	public ArrayList<QgmOperator> getOperands() {
		return this.qgmOperands;
	}

	public void setQgmOperands(ArrayList<QgmOperator> op) {
		this.qgmOperands = op;
	}

	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		for (int i = 0; i < this.operands.size(); i++) {
			// normalize may return a different object, so the result is written back and
			// reparented.
			XTCxqueryExpression op = operands.get(i).normalize(context);
			op.setParent(this);
			operands.set(i, op);
		}

		return this;
	}

	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (!this.translatedToQgm) {
			for (XTCxqueryExpression operand : this.operands) {
				children.add(operand);
			}

			return children;
		}

		// else
		for (QgmOperator operand : this.qgmOperands) {
			children.add(operand);
		}

		return children;
	}

	@Override
	public String toString() {
		if (!this.translatedToQgm) {
			String out = "";
			// The operator goes between operands, not after the last, so operands a, b, c with "+"
			// give "a + b + c". At least one operand is required.
			for (int i = 0; i < operands.size() - 1; i++) {
				out += operands.get(i).toString() + " " + this.operatorName + " ";
			}

			out += operands.get(operands.size() - 1).toString();

			return out;
		}

		// else
		String out = "";
		for (int i = 0; i < qgmOperands.size() - 1; i++) {
			out += qgmOperands.get(i).toString() + " " + this.operatorName + " ";
		}

		out += qgmOperands.get(qgmOperands.size() - 1).toString();

		return out;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		if (!this.translatedToQgm) {
			// A child that is not found only prints a warning; nothing is replaced and no
			// exception is raised.
			int index = operands.indexOf(oldChild);
			if (index >= 0 && index < operands.size()) {
				this.operands.set(index, (XTCxqueryExpression) newChild);
				newChild.setParent(this);
			} else {
				System.out.println("Warning object to replace not found");
			}
		} else {
			int index = qgmOperands.indexOf(oldChild);
			if (index >= 0 && index < qgmOperands.size()) {
				this.qgmOperands.set(index, (QgmOperator) newChild);
				newChild.setParent(this);
			} else {
				System.out.println("Warning object to replace not found");
			}
		}

	}

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator origin)
	    throws XQueryException {
		/*
		 * Every operand is translated into the housing operator. If no housing operator was given, a select operator is
		 * created and this expression becomes its output expression.
		 */
		boolean housingOperatorWasNull = false;
		if (origin == null) {
			housingOperatorWasNull = true;
			origin = new QgmSelectOp(context);
		}
		this.translatedToQgm = true;

		// create an array list to account for returned QGM Operators
		if (this.qgmOperands == null) {
			this.qgmOperands = new ArrayList<QgmOperator>(this.operands.size());
		}

		QgmOperator op;
		for (int i = 0; i < this.operands.size(); i++) {
			op = this.operands.get(i).translateToQgm(context, origin);
			op.setParent(this);
			qgmOperands.add(op);
		}

		// If this method created the select, the select is returned with this expression as its
		// output. Otherwise this expression is returned for the caller's operator to hold.
		if (housingOperatorWasNull) {
			QgmProjectionSpecification projSpec = origin.createAndGetProjectionSpecification();
			projSpec.addOutputExpression(this);
			return origin;
		}

		// else
		return this;
	}

	@Override
	public String toXmlString(String indent) {
		String result = indent + "<" + operatorName + ">\n";

		result += indent + "  <operands>\n";

		for (QgmOperator operator : this.qgmOperands) {
			result += operator.toXmlString(indent + "    ") + "\n";
		}

		result += indent + "  </operands>\n";

		result += indent + "</" + operatorName + ">";

		return result;
	}

	@Override
	public StringBuilder getSignature() throws XQueryException {
		// The signature is cached after the first call, so later changes to the operands do not
		// alter it.
		if (signature != null) {
			return signature;
		}
		signature = new StringBuilder();

		// Add this expressions acronym
		signature.append(getAcronym());

		for (QgmOperator operator : qgmOperands) {
			signature.append(operator.getSignature());
		}

		return signature;
	}

	protected abstract String getAcronym();

	@Override
	public String toDotString(String indent, DotTranslationContext context) {

		// if this expression was not translated to QGM yet, we will not generate
		// anything.
		if (!translatedToQgm) {
			// Before translation there are no QGM operands to draw, so nothing is emitted.
			return "";
		}

		// recurse
		String result = "";

		// store the id of the root node of the binary subtree
		ArrayList<String> generatedNodes = new ArrayList<String>(this.qgmOperands.size());

		for (QgmOperator operator : this.qgmOperands) {
			result += operator.toDotString(indent, context) + "\n";
			// Each child leaves its own root id in the context, and it must be captured before the
			// next child overwrites it.
			generatedNodes.add(context.getCurrentRootId());
		}

		// position the child nodes at the same rank
		result += indent + "{\n" + indent + "  rank=same;\n";
		for (String childNodeId : generatedNodes) {
			result += indent + "  " + childNodeId + ";\n";
		}
		result += indent + "}\n";

		// make this expression a node.
		String thisNodeId = context.getNewNodeId();
		result += indent + thisNodeId + " [label=\"" + operatorName + "\"];\n";

		// add edges from this node to the child nodes.
		for (String childNodeId : generatedNodes) {
			context.addEdge(thisNodeId + " -> " + childNodeId);
		}
		// The parent reads this id as the root of this subtree.
		context.setCurrentRootId(thisNodeId);

		return result;
	}

	public ArrayList<QgmOperator> getQgmOperands() {
		return this.qgmOperands;
	}

}
