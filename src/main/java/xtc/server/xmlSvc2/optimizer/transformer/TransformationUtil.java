/*
 * Static helpers for the transformer package. combine and combineHelp build the cross product of
 * goal lists popped from a stack for BottomUpTransformer. The remaining methods inspect structural
 * join return flags, reverse expression lists, and look at tuple variables of QGM predicates and
 * Select operators.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class TransformationUtil {
		
	/**
	 * Consumes the stack. It pops the top list as first and the next as second, then pairs every
	 * plan of first with every plan of second. For example, {a1, a2} and {b1} give [a1, b1] and
	 * [a2, b1]. It returns null with fewer than two lists or when either popped list is empty.
	 */
	public static ArrayList<ArrayList<Plan>> combine(Stack<ArrayList<Plan>> list, int noCombinations) {
		
		if (list == null || list.size() <= 1)
			return null;
		
		ArrayList<ArrayList<Plan>> result = new ArrayList<ArrayList<Plan>>();
		
		ArrayList<Plan> first = list.pop();
		ArrayList<Plan> second = list.pop();
		
		if ( first.size() == 0 || second.size() == 0) 
			return null;
		
		for (Plan i : first) {
			for (Plan j : second) {
				ArrayList<Plan> l = new ArrayList<Plan>();
				l.add(i);
				l.add(j);
				result.add(l);
			}
		}
		
		// For any other count, every list left on the stack is folded in, whatever the value of
		// noCombinations.
		if ( noCombinations == 2)
			return result;
		else
			return combineHelp(result, list);
	}
	
	/**
	 * Each call pops one list and appends each of its plans to a copy of every partial
	 * combination, then recurses until the stack is empty. With result [x, y] and popped {t1, t2}
	 * the new result is [x+t1, y+t1, x+t2, y+t2]. It returns null on an empty result or an empty
	 * list on top.
	 */
	private static ArrayList<ArrayList<Plan>> combineHelp(ArrayList<ArrayList<Plan>> result, Stack<ArrayList<Plan>> stack) {
					
		ArrayList<Plan> tos;
		ArrayList<ArrayList<Plan>> temp;
		
		if ( result.size() == 0 || (stack.size() > 0 && stack.peek().size() == 0))
			return null;
		
		if (stack.size() > 0) {
			tos = stack.pop();
			temp = new ArrayList<ArrayList<Plan>>();
			
			for(int i = 0; i < tos.size(); i++) {
				for( int j = 0; j < result.size(); j++) {
					ArrayList<Plan> t = new ArrayList<Plan>();
					t.addAll(result.get(j));
					t.add(tos.get(i));
					temp.add(t);
				}
			}
			return combineHelp(temp, stack);
		}
		else {
			return result;
		}
	}

	
	/**
	 * True only when join1 matches the first pair of flags and join2 the second.
	 */
	public static boolean checkInputMask(boolean returnsA, boolean returnsB, boolean returnsC, boolean returnsD, StructuralJoin join1, StructuralJoin join2) {
		
		if (checkInputMask(returnsA, returnsB, join1) && checkInputMask(returnsC, returnsD, join2))
			return true;

		return false;
	}
	
	/**
	 * Both the A and B return flags must equal the requested values.
	 */
	public static boolean checkInputMask(boolean returnsA, boolean returnsB, StructuralJoin join) {
			
			if (join.getReturns(StructuralJoin.InputType.A) == returnsA && join.getReturns(StructuralJoin.InputType.B) == returnsB)
				return true;
			
			return false;
		}
		
	/**
	 * Builds a new list in reverse order and leaves the argument unchanged.
	 */
	public static ArrayList<QgmExpression> invertOutputExpression(ArrayList<QgmExpression> outputExpressions) {
		
		ArrayList<QgmExpression> expr = new ArrayList<QgmExpression>();
		
		for (int i = outputExpressions.size() - 1; i >= 0; i--)
			expr.add(outputExpressions.get(i));
		
		return expr;
	}

	/**
	 * Only operands that are tuple variable references are checked, matched by tuple variable id.
	 * Any match is enough.
	 */
	public static boolean isForReferencedInPredicate(XTCxqueryComparisonExpr compExpr, QgmTupleVariable forTopTupVar) {
		
		// check whether for reference in the predicate
		boolean topForInPredicate = false;
		for (QgmOperator op : compExpr.getOperands()) {
			
			if ( !(op instanceof QgmTupleVariableRef))
				continue;
			
			QgmTupleVariableRef ref = (QgmTupleVariableRef)op;
			if ( ref.getTupleVariable().getId() == forTopTupVar.getId()) {
				topForInPredicate = true;
				break;
			}
		}
		
		return topForInPredicate;
	}

	/**
	 * Returns the FOR tuple variable when it is the only FOR and every other tuple variable is a
	 * LET, and returns null otherwise. For example, [FOR x, LET y, LET z] gives x, while [FOR x,
	 * FOR y] gives null.
	 */
	public static QgmTupleVariable isSingleForMultiLet(Select selectTop) {
		
		if ( selectTop == null)
			return null;
		
		int letCount = 0;
		int forCount = 0;
		
		QgmTupleVariable forTupleVar = null;
		
		ArrayList<QgmTupleVariable> topTupleVariables = selectTop.getTupleVariables();
		for ( QgmTupleVariable var : topTupleVariables) {
			if ( var.getQuantifier() == QgmTupleVariable.Quantifier.FOR) {
				forTupleVar = var;
				forCount++;
			}
			else if ( var.getQuantifier() == QgmTupleVariable.Quantifier.LET)
				letCount++;
		}
		
		if ( forCount != 1 || letCount != (topTupleVariables.size() - 1))
			return null;

		return forTupleVar;
	
	}
}
