package xtc.server.xmlSvc2.xqueryCompiler.expressions;

/**
 * Expression evaluating validate{expr} according to grammar rules.
 * 
 */
public class XTCxqueryValidateExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

	/** Expression to be validated */
	private XTCxqueryExpression expression;

	/** Validation mode */
	private String mode;

	/**
	 * Creates a new validate expression with given validate expression and validation mode.
	 * 
	 * @param _expr parsed expression
	 * @param _mode parsed validation mode
	 */
	public XTCxqueryValidateExpr(XTCxqueryExpression _expr, String _mode) {
		if (_expr != null) {
			_expr.setParent(this);
		}
		expression = _expr;
		mode = _mode;
	}

	@Override
	public String toString() {
		// A mode goes between the keyword and the brace. Either form needs a non-null expression.
		if (mode != null) {
			return new StringBuilder("validate ").append(mode).append(" {").append(expression.toString()).append("}").toString();
		} else {
			return new StringBuilder("validate {").append(expression.toString()).append("}").toString();
		}
	}
}
