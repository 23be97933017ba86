package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * A step of a path expression: an axis step (<code>XTCxqueryAxisStep</code>) or a filter
 * expression (<code>XTCxqueryFilterExpr</code>), each with optional predicates.
 * 
 * [69] StepExpr ::= FilterExpr | AxisStep
 */
public interface XTCxqueryStepExpression extends XTCxqueryExpression {
}
