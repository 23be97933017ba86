package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;

/**
 * The XPathExpr object in the XQuery grammar has the structure:
 * <br /><code>public class XPathExpr(
 *    int operator,
 *    XRelativePathExpr relativePathExpr
 * ) implements XExp</code>
 * <br />The object of this structure depends of two values:
 * <ul>
 *   <li>The anker that tells where the root is.</li>
 *   <li>The relative path expresision. If this value is 
 *       <code>null</code>, the operator must not be a 
 *       <code>'//'</code>.</li>
 * </ul>
 * After normalization there is no more XPathExpr expression 
 * left.
 * 
 */
public class XTCxqueryPathExpr extends XTCxqueryAbstractNonCoreExpression 
implements XTCxqueryExpression {
	
	/**
	 * The static class types for the operator argument.
	 */
	public static final int SLASH_OPERATOR = 0;
	/**
	 * These are the only operator values that normalize accepts.
	 */
	public static final int DOUBLE_SLASH_OPERATOR = 1;
	
	/**
	 * The anchor, the prefix path operator of the expression.
	 */
	private int operator;
	
	/**
	 * The relative path expression, that follows the anchor 
	 * operator. May be <code>null</code> if the operator says 
	 * that there is an absolute path expression and if the 
	 * shortcut slash is used.
	 */
	private XTCxqueryExpression relativePathExpr;
	
	/**
	 * The default constructor.
	 * @param operator - either {@link #SLASH_OPERATOR} or 
	 *    {@link #DOUBLE_SLASH_OPERATOR}.
	 * @param relativePathExpr - a <code>XTCxqueryRelativePathExpr</code> object or <code>null</code>.
	 */
	public XTCxqueryPathExpr(int operator, XTCxqueryExpression relativePathExpr) {
		this.operator = operator;
		this.relativePathExpr = relativePathExpr;
	}
	
	/**
	 * This method resolves the complete expression into another 
	 * expression that has no prefix slash anymore.
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context)
		throws XQueryException {
		XTCxqueryExpression result = null;
		
		// Builds fn:root(self::node()), the root of the context node, which every branch below
		// uses as the anchor.
		XTCxqueryAnyKindTest anyTest = new XTCxqueryAnyKindTest();
		XTCxqueryForwardStep forwardStep = new XTCxqueryForwardStep(
				XTCxqueryAxisStep.SELF_STEP, 
				anyTest);
		XTCxqueryFunctionCall root = new XTCxqueryFunctionCall("fn:root");
		
		root.addArgument(forwardStep);
 		
		// A lone "/" becomes just the root call.
		if (this.operator == SLASH_OPERATOR 
				&& this.relativePathExpr == null) {
			result = root;
		} else if (this.operator == SLASH_OPERATOR) {
			// The relative path is inserted at position 0, so the step list ends with the root
			// call.
			XTCxqueryRelativePathExpr tmpRelPathExpr = new XTCxqueryRelativePathExpr();
			tmpRelPathExpr.addStepExpr(root);
			tmpRelPathExpr.addStepExpr(0, this.relativePathExpr);
			result = tmpRelPathExpr.normalize(context);			
		} else if (this.operator == DOUBLE_SLASH_OPERATOR
				&& this.relativePathExpr != null) {
			// we have to add the descendant step
			anyTest = new XTCxqueryAnyKindTest();
			forwardStep = new XTCxqueryForwardStep(
					XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP,
					anyTest);
			
			XTCxqueryRelativePathExpr tmpRelPathExpr = new XTCxqueryRelativePathExpr();
			tmpRelPathExpr.addStepExpr(root);
			tmpRelPathExpr.addStepExpr(0, forwardStep);
			tmpRelPathExpr.addStepExpr(0, this.relativePathExpr);
			result = tmpRelPathExpr.normalize(context);
		} 
				
		// This is reached for "//" without a relative path or for an operator value other than the
		// two constants.
		if (result == null) {
			throw new XQueryException("Normalization error: Could not find the prefix " +
					"operator of a path expression.");
		} else {
			return result;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		if (this.operator == SLASH_OPERATOR) {
			if (this.relativePathExpr == null) {
				return "/";
			}
			return "/" + this.relativePathExpr.toString();
		} else if (this.operator == DOUBLE_SLASH_OPERATOR) {
			return "//" + this.relativePathExpr.toString();
		}
		// Unknown operator values print as the empty string.
		return "";
	}

}
