/*
 * Holds the bracketed predicates of one path step in bracket order, and sets itself as the parent
 * of each predicate added. transformToSinglePredicate folds two or more predicates into one
 * conjunction, and rewrites each integer-literal predicate as a comparison with fs:pos. normalize
 * instead rewrites every predicate in place as a typeswitch on its normalized value. toString
 * prints the predicates back in brackets.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.path;

import java.util.ArrayList;

import xtc.driver.XTCexception;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCaseClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTypeswitchExpr;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;

/**
 * This class represents a sequence of predicates, each of them written
 * between [ ] in a path expression.
 * 
 */
public class XTCxqueryPredicates extends
		XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

	/**
	 * Order matters: getPredicate indexes, the conjunction's operand order and toString output all
	 * follow the order of addExpression calls.
	 */
	private ArrayList<XTCxqueryExpression> predicates;

	{
		predicates = new ArrayList<XTCxqueryExpression>();
	}

	public void addExpression(XTCxqueryExpression expr) {
		expr.setParent(this);
		this.predicates.add(expr);
	}

	public int size() {
		return this.predicates.size();
	}

	public XTCxqueryExpression getPredicate(int i) {
		return this.predicates.get(i);
	}

	/**
	 * Combines several predicates into a single predicate which holds the
	 * conjunction of all predicates, e.g. X[1][p] -> X[fs:pos = 1 and p].
	 * 
	 * @param context
	 * @return
	 * @throws XTCexception
	 */
	public XTCxqueryPredicates transformToSinglePredicate(
			XTCxqueryContext context) throws XTCexception {
		// An empty or single-predicate list is returned as the same object, not as a new instance.
		if (this.predicates.size() <= 1) {
			return this;
		}

		// Builds a new instance, so this object's own list stays unchanged.
		XTCxqueryPredicates result = new XTCxqueryPredicates();
		XTCxqueryAndExpr andExpr = new XTCxqueryAndExpr();
		// Trace for X[1][p]: the literal 1 becomes (fs:pos eq 1) and p is added as is, giving
		// and((fs:pos eq 1), p) as the single predicate.
		for (XTCxqueryExpression expr : this.predicates) {
			// normalize all integer literals -> p[n]\== p[position() = n]
			if (expr instanceof IntegerLiteral) {
				XTCxqueryVarRef varRef = new XTCxqueryVarRef("fs:pos");
				XTCxqueryComparisonExpr cmp = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);
				cmp.addOperand(varRef);
				cmp.addOperand(expr);
				andExpr.addOperand(cmp);
			} else {
				andExpr.addOperand(expr);
			}
		}

		result.addExpression(andExpr);

		return result;
	}

	/**
	 * Wraps every predicate into a typeswitch: a numeric predicate value is
	 * compared with the context position, any other value is used as is.
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext context)
			throws XQueryException {
		// Each slot is replaced with set(i), so the size and indices stay the same. Each iteration
		// takes two fresh internal names from the context, so the case and default variables of
		// different predicates never share a name.
		for (int i = 0; i < this.predicates.size(); i++) {
			String vName1 = context.getInternalVarName();
			String vName2 = context.getInternalVarName();

			XTCxqueryVarRef v1 = new XTCxqueryVarRef(vName1);
			XTCxqueryVarRef v2 = new XTCxqueryVarRef(vName2);
			XTCxqueryVarRef pos = new XTCxqueryVarRef("fs:pos");

			XTCxqueryComparisonExpr comp = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);
			comp.addOperand(v1);
			comp.addOperand(pos);

			// The case clause binds vName1 to a value of the item type built from code 11, and
			// yields vName1 eq fs:pos.
			XTCxqueryItemType case1PredefType = new XTCxqueryItemType(11);
			XTCxqueryCaseClause case1 = new XTCxqueryCaseClause(vName1,
							  case1PredefType, comp);

			XTCxqueryTypeswitchExpr typeswitch = new XTCxqueryTypeswitchExpr();
			typeswitch.addCaseClause(case1);
			// The predicate is normalized first, and the expression it returns becomes the switch
			// operand, since that may be a different object.
			typeswitch.setSwitchExpression(this.predicates.get(i).normalize(
					context));
			// A value that does not match the case is bound to vName2 and returned unchanged.
			typeswitch.setDefaultVarName(vName2);
			typeswitch.setReturnExpression(v2);

			this.predicates.set(i, typeswitch);
		}
		return this;
	}

	public String toString() {
		// An empty list prints "". The predicates a and 1 print "[a][1]".
		String result = "";
		for (XTCxqueryExpression expr : this.predicates) {
			result += "[" + expr.toString() + "]";
		}
		return result;
	}
}
