/*
 * Holds a unary plus or minus applied to one operand. normalize turns it into an arithmetic
 * operation whose left operand is the literal zero, and toString prints the sign in front of the
 * operand's text.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;

public class XTCxqueryUnaryExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

	/** unary operator */
	private int operation;

	/** unary operand */
	private XTCxqueryExpression expr;

	public XTCxqueryUnaryExpr(int _operation, XTCxqueryExpression _expr) {
		operation = _operation;
		if (_expr != null)
			_expr.setParent(this);
		expr = _expr;
	}

	/**
	 * Rewrites the unary expression as the arithmetic operation "0 op expr".
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext _context) throws XQueryException {
		XTCxqueryArithOp aop = new XTCxqueryArithOp();
		aop.addOperator(operation);
		// The zero is added before the normalized operand so that it becomes the left side,
		// turning, for example, -x into 0 op x.
		aop.addOperand(new IntegerLiteral(0));
		aop.addOperand(expr.normalize(_context));
		return aop;
	}

	@Override
	public String toString() {
		// operation 1 is minus, 0 is plus
		if (operation == 1)
			return new StringBuilder("-").append(expr.toString()).toString();
		if (operation == 0)
			return new StringBuilder("+").append(expr.toString()).toString();
		// Any operation code other than 0 or 1 prints as an empty string, operand included.
		return "";
	}
}
