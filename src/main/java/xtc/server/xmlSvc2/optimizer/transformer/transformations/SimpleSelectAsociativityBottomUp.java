package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Rotates the FOR-bound inputs of a chain of three Selects, each holding one FOR and only LETs,
 * where the middle and bottom Selects sit under a LET of their parent. Returns null whenever the
 * pattern does not match.
 */
public class SimpleSelectAsociativityBottomUp implements Transformation {

	@Override
	public Plan apply(Plan plan, XTCxqueryContext context) {
	
		//Quick checks... is the operations even right?
		if (plan == null){
			return null;
		}
		plan.getImplementation().getOperatorType();
		
		if (!(plan instanceof Select) || plan.getChildren().size() <= 1){
			return null;
		}
		
		Select selectTop = (Select)plan.clone();
		
		QgmExpression topPredicate = selectTop.getPredicate();
		// A missing top predicate is accepted, but a present one must be a comparison.
		if (topPredicate != null){
			if (!(topPredicate.getExpression() instanceof XTCxqueryComparisonExpr)){
				return null;
			}
		}
				
		//Check if the for is the top one.
		ArrayList<QgmTupleVariable> topTupleVariables = selectTop.getTupleVariables();
		QgmTupleVariable forTopTupVar = TransformationUtil.isSingleForMultiLet(selectTop);
		if (forTopTupVar == null){
			return null;
		}
		
		//Get the topmost child - this is referenced by the for.
		int topTupVarPos = selectTop.getTupleVariables().indexOf(forTopTupVar);
		
		//Check if the middle one is a select with more than one child - in that case this
		//middle select would carry the lets onto the bottom one.
		Select selectMiddle = null;
		QgmTupleVariable forMiddleTupVar = null;
		int middleTupVarPos = -1;
		// Tuple variables and children are taken as parallel lists, so variable i binds child i.
		// The first LET child that passes every check is used.
		for (int i=0; i<topTupleVariables.size(); i++){
			QgmTupleVariable tupVar = topTupleVariables.get(i);
			Plan selectChild = selectTop.getChildren().get(i);

			if (tupVar.getQuantifier() == QgmTupleVariable.Quantifier.LET && selectChild instanceof Select) {

				//Check if there are more than 1 tuple variables in the middle
				selectMiddle = (Select)selectChild;
				if (selectMiddle.getChildren().size() <= 1){
					continue;
				}
				
				//Check if this nested select has a FOR and also some LETs 
				forMiddleTupVar = TransformationUtil.isSingleForMultiLet(selectMiddle);
				if (forMiddleTupVar == null){
					continue;
				}
				
				middleTupVarPos = selectMiddle.getTupleVariables().indexOf(forMiddleTupVar);
				break;
			}
		}
		
		// middleTupVarPos is only set on a full match, while selectMiddle alone may still hold a
		// rejected candidate.
		if (selectMiddle == null || forMiddleTupVar == null || middleTupVarPos == -1){
			return null;
		}
		
		//Check if the predicate for the middle select is OK (contains $for)
		QgmExpression middlePredicate = selectMiddle.getPredicate();
		// Unlike the top, the middle Select must have a comparison predicate that references its
		// own FOR variable.
		if (middlePredicate != null) {
			if (middlePredicate.getExpression() instanceof XTCxqueryComparisonExpr){
				XTCxqueryComparisonExpr middleCompExpr = (XTCxqueryComparisonExpr)middlePredicate.getExpression();
				boolean middleForInPredicate = TransformationUtil.isForReferencedInPredicate(
						middleCompExpr, forMiddleTupVar);
				if (!middleForInPredicate){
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
		
		//Check if the bottom one is a select with more than one child - in that case this
		//bottom select would carry the lets onto the bottom one.
		Select selectBottom = null;
		QgmTupleVariable forBottomTupVar = null;
		int bottomTupVarPos = -1;
		ArrayList<QgmTupleVariable> middleTupleVariables = selectMiddle.getTupleVariables();
		for (int i=0; i<middleTupleVariables.size(); i++){
			QgmTupleVariable tupVar = middleTupleVariables.get(i);
			Plan selectChild = selectMiddle.getChildren().get(i);

			if (tupVar.getQuantifier() == QgmTupleVariable.Quantifier.LET && selectChild instanceof Select) {

				//Check if there are more than 1 tuple variables in the bottom
				selectBottom = (Select)selectChild;
				if (selectBottom.getChildren().size() <= 1){
					continue;
				}
				
				//Check if this nested select has a FOR and also some LETs 
				forBottomTupVar = TransformationUtil.isSingleForMultiLet(selectBottom);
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
		
		//Finally, check the bottom select's select condition
		QgmExpression bottomPredicate = selectBottom.getPredicate();
		// The bottom Select is held to the same predicate rule as the middle one.
		if (bottomPredicate != null) {
			if (bottomPredicate.getExpression() instanceof XTCxqueryComparisonExpr){
				XTCxqueryComparisonExpr bottomCompExpr = (XTCxqueryComparisonExpr)bottomPredicate.getExpression();
				boolean bottomForInPredicate = TransformationUtil.isForReferencedInPredicate(
						bottomCompExpr, forBottomTupVar);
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
		Plan top = selectTop.getChildren().get(topTupVarPos);
		// All three inputs are read before any replacement, so each replaceChild moves an original
		// child. With FOR inputs T, M and B, top ends with M, middle with B and bottom with T.
		Plan middle = selectMiddle.getChildren().get(middleTupVarPos);
		Plan bottom = selectBottom.getChildren().get(bottomTupVarPos);
		
		selectTop.replaceChild(top, middle);
		selectMiddle.replaceChild(middle, bottom);
		selectBottom.replaceChild(bottom, top);
		
		return selectTop;
	}


}
