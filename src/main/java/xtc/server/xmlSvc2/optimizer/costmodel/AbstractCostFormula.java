/*
 * Shared base for index cost formulas. It keeps cost constants in static fields shared by every
 * subclass and fills the configurable ones from Config when formulas are constructed. It also
 * provides estimateSelectivity, a heuristic for the fraction of index entries a search predicate
 * keeps. Subclasses read the constants in evaluate and combine them with index statistics into
 * separate I/O and CPU costs.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import java.util.ArrayList;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.util.Config;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

abstract class AbstractCostFormula implements CostFormula {
	/**
	 * Fixed CPU factors; unlike the fields below, the constructor never loads these from Config.
	 */
	public static double GROUPING_COST_CPU = 1.5;
	public static double UNNESTING_COST_CPU = 1.5;
	public static double SORTING_COST_CPU = 1.2;
	// 0.0 means not yet loaded from the configuration
	public static double STACK_TREE_AXIS_COMPARISON_COST = 0.0;
	public static double PATH_INDEX_PAGEFETCH_COST = 0.0;
	public static double DOC_INDEX_PAGEFETCH_COST = 0.0;
	public static double ELEMENT_INDEX_PAGEFETCH_COST = 0.0;	
	public static double CONTENT_INDEX_PAGEFETCH_COST = 0.0;
	public static double CAS_INDEX_PAGEFETCH_COST = 0.0;
	public static double PREDICATE_EVALUATION_COST_CPU = 0.0;
	public static double HASHING_COST_CPU = 0.0;
	public static double PROBING_COST_CPU = 0.0;
	public static double ATTRIBUTE_NAVIGATION_COST = 0.0;
	/**
	 * The subclasses' evaluate methods multiply their CPU cost by this factor.
	 */
	public static double WEIGHT_CPU = 0.0;
	
	/**
	 * Each key is passed unchanged to Config.getDouble, so a key spelled here must match the
	 * configuration exactly.
	 */
	private static final String S_DOC_INDEX_PAGEFETCH_COST = "xtc.server.xmlSvc.Optimizer.costmodel.DocumentIndexRecordAccessCost";
	private static final String S_ELEMENT_INDEX_PAGEFETCH_COST = "xtc.server.xmlSvc.Optimizer.costmodel.ElementIndexRecordAccessCost";
	private static final String S_PATH_INDEX_PAGEFETCH_COST = "xtc.server.xmlSvc.Optimizer.costmodel.PathIndexRecordAccessCost";
	private static final String S_CONTENT_INDEX_PAGEFETCH_COST = "xtc.server.xmlSvc.Optimizer.costmodel.ContetIndexRecordAccessCost";
	private static final String S_CAS_INDEX_PAGEFETCH_COST = "xtc.server.xmlSvc.Optimizer.costmodel.CASIndexRecordAccessCost";
	private static final String S_PREDICATE_EVALUATION_COST_CPU = "xtc.server.xmlSvc.Optimizer.costmodel.predicateEvaluationCostCPU";
	private static final String S_ATTRIBUTE_NAVIGATION_COST_IO = "xtc.server.xmlSvc.Optimizer.costmodel.AttributeNavigationCost";
	private static final String S_STACK_TREE_AXIS_COMPARISOM_COST_CPU = "xtc.server.xmlSvc.Optimizer.costmodel.StackTreeAxisComparisonCostCPU";
	private static final String S_HASHING_COST_CPU = "xtc.server.xmlSvc.Optimizer.costmodel.hashingCostCPU";
	private static final String S_PROBING_COST_CPU = "xtc.server.xmlSvc.Optimizer.costmodel.probingCostCPU";
	private static final String S_WEIGHT_CPU = "xtc.server.xmlSvc.Optimizer.costmodel.weightCPU";
	
	/**
	 * Because the fields are static, the first formula constructed loads each constant, and later
	 * constructions skip the lookup. A constant whose configured value is 0.0 stays equal to the
	 * sentinel and is read again on every construction. The static-access suppression covers
	 * reaching static fields through this.
	 */
	@SuppressWarnings("static-access")
	public AbstractCostFormula() {
		if(this.DOC_INDEX_PAGEFETCH_COST == 0.0)
			this.DOC_INDEX_PAGEFETCH_COST = Config.getDouble(this.S_DOC_INDEX_PAGEFETCH_COST);
		if(this.ELEMENT_INDEX_PAGEFETCH_COST == 0.0)
			this.ELEMENT_INDEX_PAGEFETCH_COST = Config.getDouble(this.S_ELEMENT_INDEX_PAGEFETCH_COST);
		if(this.PATH_INDEX_PAGEFETCH_COST == 0.0)
			this.PATH_INDEX_PAGEFETCH_COST = Config.getDouble(this.S_PATH_INDEX_PAGEFETCH_COST);
		if(this.CONTENT_INDEX_PAGEFETCH_COST == 0.0)
			this.CONTENT_INDEX_PAGEFETCH_COST = Config.getDouble(this.S_CONTENT_INDEX_PAGEFETCH_COST);
		if(this.CAS_INDEX_PAGEFETCH_COST == 0.0)
			this.CAS_INDEX_PAGEFETCH_COST = Config.getDouble(this.S_CAS_INDEX_PAGEFETCH_COST);
		if(this.HASHING_COST_CPU == 0.0)
			this.HASHING_COST_CPU = Config.getDouble(this.S_HASHING_COST_CPU);
		if(this.PROBING_COST_CPU == 0.0)
			this.PROBING_COST_CPU = Config.getDouble(this.S_PROBING_COST_CPU);
		if(this.PREDICATE_EVALUATION_COST_CPU == 0.0)
			this.PREDICATE_EVALUATION_COST_CPU = Config.getDouble(this.S_PREDICATE_EVALUATION_COST_CPU);
		if(this.ATTRIBUTE_NAVIGATION_COST == 0)
			this.ATTRIBUTE_NAVIGATION_COST = Config.getDouble(this.S_ATTRIBUTE_NAVIGATION_COST_IO);
		if(this.STACK_TREE_AXIS_COMPARISON_COST == 0)
			this.STACK_TREE_AXIS_COMPARISON_COST = Config.getDouble(this.S_STACK_TREE_AXIS_COMPARISOM_COST_CPU);
		if(this.WEIGHT_CPU == 0)
			this.WEIGHT_CPU = Config.getDouble(this.S_WEIGHT_CPU);
	}

	/**
	 * Estimates the selectivity of an index search predicate.
	 * 
	 * @param totalCard total instances of the candidate node
	 * @param keyType type of the index key
	 * @param minKey smallest key in the index
	 * @param maxKey largest key in the index
	 * @param predicate the search predicate
	 * @return the estimated selectivity
	 */
	static double estimateSelectivity(long totalCard,
			FieldType keyType,
			String minKey,
			String maxKey,
			QgmOperator predicate){

	double selectivity;
	// Keys that are not DOUBLE, LONG or INTEGER cannot be placed on a numeric range, so fixed
	// guesses are used: 0.25 for a between predicate, 0.1 for equality, and one third for any
	// other comparison or any other predicate.
	if(keyType != FieldType.DOUBLE && keyType != FieldType.LONG && keyType != FieldType.INTEGER) {
		if(predicate instanceof XTCxqueryBetweenExpr)
			return 0.25;
		else
			if(predicate instanceof XTCxqueryComparisonExpr){
				final XTCxqueryComparisonExpr e = (XTCxqueryComparisonExpr)predicate;
				final int cm = e.getComparisonMethod();
				// equals or not equals
				if(cm == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON || cm == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)
					selectivity = 0.1;
				else
					selectivity = 0.3333333333333333;
			}
			else
				return 0.3333333333333333;
		
	} else {
		
		// On the numeric path, both boundary keys must parse as doubles, and max - min is the
		// domain that every range fraction below is divided by.
		double min = Double.parseDouble(minKey);
		double max = Double.parseDouble(maxKey);
		if(predicate instanceof XTCxqueryBetweenExpr){
			final XTCxqueryBetweenExpr e = (XTCxqueryBetweenExpr)predicate;
	
			// The between bounds are parsed from their string forms; a range whose high bound is
			// below its low bound selects nothing.
			double lowKey = Double.parseDouble(e.getLowerKey().toString());
			double highKey = Double.parseDouble(e.getUpperKey().toString());
			if(highKey < lowKey)
				return 0.0;
			// Example: keys from 0 to 200 and BETWEEN 50 AND 100 give (100 - 50) / (200 - 0) =
			// 0.25.
			selectivity = (highKey - lowKey) / (max - min);
			
		} else
			if(predicate instanceof XTCxqueryComparisonExpr){
				final XTCxqueryComparisonExpr e = (XTCxqueryComparisonExpr)predicate;
				final int cm = e.getComparisonMethod();
				// equals or not equals
				if(cm == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON || cm == XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON){
					// Equality is assumed to match one instance out of totalCard; for example, 500
					// instances give 1 / 500 = 0.002.
					selectivity = 1/(double)totalCard;
				}
				else
				// range from the minimum key up to the constant
				if(cm == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON ||
						cm == XTCxqueryComparisonExpr.LE_VALUE_COMPARISON ||
							cm == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON ||
							cm == XTCxqueryComparisonExpr.LT_VALUE_COMPARISON){
					
					// Only a function call on the left compared with a literal on the right is
					// estimated; any other operand layout gets one third.
					final ArrayList<QgmOperator> operands = e.getOperands();
					if(operands.size() != 2
							|| !(operands.get(0) instanceof XTCxqueryFunctionCall)
							|| !(operands.get(1) instanceof Literal))
						return 0.3333333333333333;
					
					double constVal = Double.parseDouble(operands.get(1).toString());
					if (constVal < min)
						return 0.0;
					// Example: min 10, max 110 and constant 35 give (35 - 10) / (110 - 10) = 0.25;
					// a constant below the minimum returns 0 instead.
					selectivity = (constVal-min)/(max - min);
				} else
				// range from the constant up to the maximum key
					if(cm == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON ||
							cm == XTCxqueryComparisonExpr.GE_VALUE_COMPARISON ||
								cm == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON ||
								cm == XTCxqueryComparisonExpr.GT_VALUE_COMPARISON){

						final ArrayList<QgmOperator> operands = e.getOperands();
						if(operands.size() != 2
								|| !(operands.get(0) instanceof XTCxqueryFunctionCall)
								|| !(operands.get(1) instanceof Literal))
							return 0.3333333333333333;
						
						double constVal = Double.parseDouble(operands.get(1).toString());
						if (constVal > max)
							return 0.0;
						// Mirror of the less-than case: min 10, max 110 and constant 85 give (110
						// - 85) / 100 = 0.25; a constant above the maximum returns 0.
						selectivity = (max - constVal)/(max - min);
				} else
					selectivity = 0.3333333333333333;
			} else
				selectivity = 0.3333333333333333;
	}
	return selectivity;
	}
}
