package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Swaps the FOR-bound input of a Select with the FOR-bound input of a Select nested under one of
 * its LETs. Both must have one FOR and only LETs. Returns null when the pattern does not match.
 */
public class SimpleSelectCommutativityBottomUp implements Transformation {

	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {
		
		if (!(plan instanceof Select) || plan.getChildren().size() <= 1){
			return null;
		}
		
		Select selectTop = (Select)plan.clone();
		
		QgmExpression topPredicate = selectTop.getPredicate();
		if (topPredicate != null){
			if (!(topPredicate.getExpression() instanceof XTCxqueryComparisonExpr)){
				return null;
			}
		}
				
		//Check if the for is the top one.
		ArrayList<QgmTupleVariable> topTupleVariables = selectTop.getTupleVariables();
		QgmTupleVariable forTopTupVar = isSingleForMultiLet(selectTop);
		if (forTopTupVar == null){
			return null;
		}
		
		//Get the topmost child - this is referenced by the for.
		int topTupVarPos = selectTop.getTupleVariables().indexOf(forTopTupVar);
		
		//Check if the bottom one is a select with more than one child - in that case this
		//bottom select would carry the lets onto the top one.
		Select selectBottom = null;
		QgmTupleVariable forBottomTupVar = null;
		int bottomTupVarPos = -1;
		// Variable i binds child i. The first LET child that passes every check is used.
		for (int i=0; i<topTupleVariables.size(); i++){
			QgmTupleVariable tupVar = topTupleVariables.get(i);
			Plan selectChild = selectTop.getChildren().get(i);

			if (tupVar.getQuantifier() == QgmTupleVariable.Quantifier.LET && selectChild instanceof Select) {

				//Check if there are more than 1 tuple variables in the bottom select.
				selectBottom = (Select)selectChild;
				if (selectBottom.getChildren().size() <= 1){
					continue;
				}
				
				//Check if this nested select has a FOR and also some LETs 
				forBottomTupVar = isSingleForMultiLet(selectBottom);
				if (forBottomTupVar == null){
					continue;
				}
				
				bottomTupVarPos = selectBottom.getTupleVariables().indexOf(forBottomTupVar);
				break;
			}
		}
		
		if (selectBottom == null || forBottomTupVar == null || bottomTupVarPos == -1){
			return null;
		}
		
		//Check if the predicate for the bottom select is OK (contains $for)
		QgmExpression bottomPredicate = selectBottom.getPredicate();
		// The nested Select needs a comparison predicate that references its own FOR variable, and
		// no predicate rejects the plan.
		if (bottomPredicate != null) {
			if (bottomPredicate.getExpression() instanceof XTCxqueryComparisonExpr){
				XTCxqueryComparisonExpr bottomCompExpr = (XTCxqueryComparisonExpr)bottomPredicate.getExpression();
				boolean bottomForInPredicate = isForReferencedInPredicate(bottomCompExpr, forBottomTupVar);
				if (!bottomForInPredicate){
					return null;
				}
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
		
		//At this point we can do the transformation. Do it !
		Plan leftHand = selectTop.getChildren().get(topTupVarPos);
		// Both inputs are read before the swap. With top input L and nested input R, the top ends
		// with R and the nested Select with L.
		Plan rightHand = selectBottom.getChildren().get(bottomTupVarPos);
		
		selectTop.replaceChild(leftHand, rightHand);
		selectBottom.replaceChild(rightHand, leftHand);
		
		return selectTop;
		
	}
	
	/**
	 * Only direct operands are examined, so a reference inside a nested operand is not found.
	 * Variables are matched by id.
	 */
	private boolean isForReferencedInPredicate(XTCxqueryComparisonExpr compExpr, QgmTupleVariable forTopTupVar){
		boolean topForInPredicate = false;
		for (QgmOperator op : compExpr.getOperands()){
			if (op instanceof QgmTupleVariableRef){
				QgmTupleVariableRef ref = (QgmTupleVariableRef)op;
				if (ref.getTupleVariable().getId() == forTopTupVar.getId()){
					topForInPredicate = true;
					break;
				}
			}
		}
		
		if (!topForInPredicate){
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Returns the single FOR variable when every other variable is a LET. An empty list, two FORs
	 * or any other quantifier yields null.
	 */
	private QgmTupleVariable isSingleForMultiLet(Select selectTop){
		if (selectTop == null){
			return null;
		}
		
		int letCount = 0;
		int forCount = 0;
		QgmTupleVariable forTupleVar = null;
		ArrayList<QgmTupleVariable> topTupleVariables = selectTop.getTupleVariables();
		for (QgmTupleVariable var : topTupleVariables){
			if (var.getQuantifier() == QgmTupleVariable.Quantifier.FOR){
				forTupleVar = var;
				forCount++;
			}
			else if (var.getQuantifier() == QgmTupleVariable.Quantifier.LET){
				letCount++;
			}
		}
	
		if (forCount != 1 || letCount != topTupleVariables.size()-1){
			return null;
		}
		else {
			return forTupleVar;
		}
	}

}
