package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;
import java.util.TreeSet;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarIdComparator;


/**
 * Helpers deciding whether order-by criteria over a twig match keep document order.
 */
public class StructJoinMappingHelper {

	/**
	 * @param orderSpec - positions contain order-by criteria into projExpressions
	 * @param projExpressions - all result projection expressions of the query
	 * @param tupVar - the tuple variable all order-by criteria must refer to
	 * @param tupleSize - number of positions in the twig match
	 * @return - true if the order-by criteria reference all positions in the twig match
	 * 		uniquely. If the orders only refer to a subset, the normalized doc order 
	 * 			does not hold!
	 */
	public static boolean orderingReferencesCompletely(int[] orderSpec, ArrayList<QgmExpression> projExpressions,
			QgmTupleVariable tupVar, int tupleSize) {

		TreeSet<Integer> referencedPositions = new TreeSet<Integer>();

		// compute the positions in the twig
		for (int i = 0; i < orderSpec.length; i++) {
			// Each orderSpec entry must be a valid position in projExpressions.
			QgmExpression expr = projExpressions.get(orderSpec[i]);
			for (QgmTupleVariableRef tupVarRef : expr.getTupleVariableRefs()){
				if (tupVarRef.getTupleVariable() != tupVar) {
					return false;
				}

				// A reference's projection mask is taken as its position in the twig.
				referencedPositions.add(tupVarRef.getProjectionMask());

			}
		}

		// Only positions 0..tupleSize-1 must be present, and extra ones are ignored. For example,
		// tupleSize 3 with positions {0,2} gives false, and tupleSize 0 always gives true.
		for (int i = 0; i < tupleSize; i++) {
			if (!referencedPositions.contains(i)) {
				return false;
			}
		}

		return true;
	}


	/**
	 * @return - true unless the order-by criteria reference exactly one tuple variable
	 */
	public static boolean orderingReferencesOverlap(int[] orderSpec, ArrayList<QgmExpression> projExpressions) {

		// The comparator orders by tuple variable id, so repeated references collapse. With no
		// references the set is empty and the result is true.
		TreeSet<QgmTupleVariable> tupVars = new TreeSet<QgmTupleVariable>(new TupVarIdComparator());    

		// collect the tuple variables referenced by the order-by criteria
		for (int i = 0; i < orderSpec.length; i++) {
			QgmExpression expr = projExpressions.get(orderSpec[i]);

			for (QgmTupleVariableRef tupVarRef : expr.getTupleVariableRefs()){
				tupVars.add(tupVarRef.getTupleVariable());
			}
		}

		if (tupVars.size() == 1){
			return false; 
		}	
		return true;
	}

}
