package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;

/**
 * This expression represents a relative path. A relative path contains more
 * than one step expression. When relative path expressions are normalized the
 * result is a chain of for clauses, where each item of a step's output is
 * bound as context item for the following step.
 * 
 * 
 */
public class XTCxqueryRelativePathExpr extends
		XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

	public static final int SLASH_OPERATOR = 0;

	public static final int DOUBLE_SLASH_OPERATOR = 1;

	private ArrayList<XTCxqueryExpression> steps;

	/**
	 * operators.get(i) joins steps i and i+1, so normalize and toString need at least steps.size()
	 * - 1 entries.
	 */
	private ArrayList<Integer> operators;

	{
		this.steps = new ArrayList<XTCxqueryExpression>();
		this.operators = new ArrayList<Integer>();
	}

	public ArrayList<XTCxqueryExpression> getStepExpressions() {
		return this.steps;
	}

	public ArrayList<Integer> getStepOperators() {
		return this.operators;
	}

	/**
	 * A nested relative path is flattened: adding b/c after a stores the steps a, b, c and appends
	 * the nested operators.
	 */
	public void addStepExpr(XTCxqueryExpression stepExpr) {
		if (stepExpr instanceof XTCxqueryRelativePathExpr) {
			for (XTCxqueryExpression expr : ((XTCxqueryRelativePathExpr) stepExpr)
					.getStepExpressions()) {
				this.steps.add(expr);
				expr.setParent(this);
			}
			this.operators
					.addAll(((XTCxqueryRelativePathExpr) stepExpr)
							.getStepOperators());
		} else {
			this.steps.add(stepExpr);
			stepExpr.setParent(this);
		}
	}

	/**
	 * The operator is recorded before the step, so it joins the previous step to this one, or to
	 * the first step of a nested path.
	 */
	public void addStepExpr(int operator, XTCxqueryExpression stepExpr) {
		this.operators.add(operator);
		this.addStepExpr(stepExpr);
	}

	/**
	 * Normalizes all step expressions. In case there is a '//'-operator between
	 * two step expressions in the source query this method inserts a
	 * 'node()'-step between these two steps.
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext context)
			throws XQueryException {

		// At least one step is required; with none, the last-step lookup below fails.
		ArrayList<XTCxqueryExpression> normalizedSteps = new ArrayList<XTCxqueryExpression>(
				this.steps.size());
		ArrayList<Integer> normalizedOperators = new ArrayList<Integer>();

		// Every operator becomes '/'. A '//' also inserts an any-kind forward step, so a//b
		// becomes the steps a, node(), b.
		for (int i = 0; i < this.steps.size() - 1; i++) {
			normalizedSteps.add(this.steps.get(i));
			normalizedOperators.add(new Integer(SLASH_OPERATOR));
			if (this.operators.get(i).intValue() == DOUBLE_SLASH_OPERATOR) {
				XTCxqueryAnyKindTest anyTest = new XTCxqueryAnyKindTest();
				XTCxqueryForwardStep forwardStep = new XTCxqueryForwardStep(
						XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP, anyTest);
				normalizedSteps.add(new XTCxqueryAxisStep(forwardStep, null));
				normalizedOperators.add(new Integer(SLASH_OPERATOR));
			}
		}
		// adds the last step expression
		normalizedSteps.add(this.steps.get(this.steps.size() - 1));

		// set normalized steps
		this.steps = normalizedSteps;

		// wrap fsd around all queries
		XTCxqueryExpression result = this.steps.get(this.steps.size() - 1);
		// Wrapping from the right nests each step around the rest. For steps a, b, c the result is
		// ddo(for fs:dot in a return ddo(for fs:dot in b return c)). A single step is returned
		// unwrapped.
		for (int i = this.steps.size() - 2; i >= 0; i--) {
			XTCxqueryExpression packedExpression = packExpression(
					this.steps.get(i), result, context);
			result = packedExpression;
		}

		// The individual steps are not normalized above; normalize runs once on the assembled
		// expression.
		return result.normalize(context);
	}

	/**
	 * Wraps a step expression into a for clause binding 'fs:dot', whose result
	 * is passed to fn:distinct-doc-order.
	 * 
	 * @param stepExpression
	 *            step expression bound by the for clause
	 * 
	 * @param returnClause
	 *            expression used as return clause
	 * 
	 * @param context
	 *            query context
	 * 
	 * @returns the wrapping function call
	 */
	private XTCxqueryExpression packExpression(
			XTCxqueryExpression stepExpression, XTCxqueryExpression returnClause, XTCxqueryContext context) {

		// create for binding
		XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr("fs:dot", null,
				null, stepExpression);

		// create for clause
		XTCxqueryForClause forClause = new XTCxqueryForClause(inBinding);

		// The return clause is evaluated with fs:dot bound to each item of the step, which is how
		// the next step gets its context item.
		forClause.setReturnClause(returnClause);

		XTCxqueryFunctionCall ddo = new XTCxqueryFunctionCall("fn:distinct-doc-order");
		ddo.addArgument(forClause);

		return ddo;
	}

	public String toString() {
		String result = "";
		// Operators are read by position, so this also needs at least one step and steps.size() -
		// 1 operators.
		for (int i = 0; i < this.steps.size() - 1; i++) {
			result += this.steps.get(i).toString();
			if (this.operators.get(i).intValue() == SLASH_OPERATOR) {
				result += "/";
			}
			if (this.operators.get(i).intValue() == DOUBLE_SLASH_OPERATOR) {
				result += "//";
			}
		}
		result += this.steps.get(this.steps.size() - 1).toString();
		return result;
	}
}
