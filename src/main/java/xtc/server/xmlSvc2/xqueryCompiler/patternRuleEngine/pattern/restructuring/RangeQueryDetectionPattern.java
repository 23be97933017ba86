package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.DataFunction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.OperatorFragmentTreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TupVarRefObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class RangeQueryDetectionPattern extends AbstractPattern implements Pattern
{

	@Override
	public boolean keepInMesh()
	{
		return false;
	}
	
	private class OperandStatus
	{
		/**
		 * True when fn:data($x) was the left operand; operator then holds the right operand,
		 * otherwise the left one.
		 */
		private boolean isLeft;
		private QgmTupleVariableRef tupVarRef;
		private QgmOperator operator;
		private XTCxqueryComparisonExpr cmpExpr;
		
		public OperandStatus(boolean isLeft, QgmTupleVariableRef tupVarRef,
				QgmOperator operator, XTCxqueryComparisonExpr cmpExpr)
		{
			this.isLeft = isLeft;
			this.tupVarRef = tupVarRef;
			this.operator = operator;
			this.cmpExpr = cmpExpr;
		}
		
		public PalItem evaluate() throws XQueryException
		{
			// The operand is evaluated with no context; an OperandStatus is only built when this
			// operand holds no tuple variable reference, so it is expected to reduce to a
			// constant.
			return ((PalExpression)operator).evaluate(null, null);
		}
		
		public QgmTupleVariableRef getTupVarRef()
		{
			return tupVarRef;
		}
	}
	
	/**
	 * Checks if an operator tree contains a tuple variable reference
	 * @param op - the operator tree to be checked
	 * @return true if op contains a tuple variable reference
	 */
	private boolean containsTupVarRef(QgmOperator op) throws XQueryException
	{
		OperatorFragmentTreeWalker treeWalker = new OperatorFragmentTreeWalker();
		TupVarRefObserver observer = new TupVarRefObserver();
		treeWalker.register(observer);
		treeWalker.traverseTopDown(op);
		if (observer.getVariableRefs().size() != 0)
			return true;
		return false;
	}
	
	/**
	 * Checks whether an Operator is a call to fn:data($tupleVarRef) function
	 * @param operand
	 * @return the QgmTupleVariableRef, if there is such an operand, null otherwise
	 */
	public static QgmTupleVariableRef checkFnDataFunction(QgmOperator operand)
	{
		if (!(operand instanceof XTCxqueryFunctionCall))
			return null;
		
		XTCxqueryFunctionCall fc = (XTCxqueryFunctionCall)operand;
		
		if (!(fc.getFunction() instanceof DataFunction))
			return null;
		
		// Only the first argument is inspected, so the call must have at least one argument.
		QgmOperator argument = fc.getQgmArguments().get(0);
		
		if (!(argument instanceof QgmTupleVariableRef))
			return null;
		
		return (QgmTupleVariableRef)argument;
	}
	
	/**
	 * Checks if one of the operands of a comparison 
	 * is a call to fn:data($tupleVarRef) function
	 * and the other operand does not contain a tuple variable reference
	 * @return an OperandStatus object having all the details, null otherwise 
	 */
	public OperandStatus checkOperand(QgmOperator operand)
	{
		if (!(operand instanceof XTCxqueryComparisonExpr))
			return null;
		
		XTCxqueryComparisonExpr cmp = (XTCxqueryComparisonExpr)operand;
		
		int cmpMethod = cmp.getComparisonMethod();
		
		/* Check if the comparison method is one of the supported ones */
		if (cmpMethod != XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON &&
			cmpMethod != XTCxqueryComparisonExpr.GE_VALUE_COMPARISON &&
			cmpMethod != XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON &&
			cmpMethod != XTCxqueryComparisonExpr.GT_VALUE_COMPARISON &&
			cmpMethod != XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON &&
			cmpMethod != XTCxqueryComparisonExpr.LE_VALUE_COMPARISON &&
			cmpMethod != XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON &&
			cmpMethod != XTCxqueryComparisonExpr.LT_VALUE_COMPARISON)
			return null;
		
		QgmTupleVariableRef tupVarRef1 = checkFnDataFunction(cmp.getQgmOperands().get(0));
		QgmTupleVariableRef tupVarRef2 = checkFnDataFunction(cmp.getQgmOperands().get(1));
		
		/* If there is no function call to fn:data($variableReference) return */
		if (tupVarRef1 == null && tupVarRef2 == null)
			return null;
		
		try
		{
			// If both operands are fn:data calls, the first one wins; the right operand then
			// contains a tuple variable reference and null is returned.
			if (tupVarRef1 != null)
			{
				/* Check if the other operand does not contain a tuple variable reference */
				if (containsTupVarRef(cmp.getQgmOperands().get(1)) == false)
				{
					return new OperandStatus(true, tupVarRef1, cmp.getQgmOperands().get(1), (XTCxqueryComparisonExpr)operand);
				}
				else
					return null;
			}
			else if (tupVarRef2 != null)
			{
				/* Check if the other operand does not contain a tuple variable reference */
				if (containsTupVarRef(cmp.getQgmOperands().get(0)) == false)
				{
					return new OperandStatus(false, tupVarRef2, cmp.getQgmOperands().get(0), (XTCxqueryComparisonExpr)operand);
				}
				else
					return null;
			}
			else
				return null;
		}
		catch (XQueryException ex)
		{
			// A failure while scanning the other operand is logged and treated as no match rather
			// than passed on.
			log.error(String.format("Exception during range query detection: %s",
					ex.getMessage()), ex);
			return null;
		}
	}
	
	/**
	 * Construct the pattern tree
	 */
	public RangeQueryDetectionPattern() 
	{		
		/* Rewrite ( fn:data($x) op expr ) and ( fn:data($x) op expr) into
		 * a betweenOp expr, where op is
		 * <,<=,>=,>
		 * */
		
		/* Pattern consists of a single node:
		 * - XTCxqueryAndExpr
		 */
		
		
		/* First filter the and expression */
		ProgrammedMatcher selectOpFilter = new ProgrammedMatcher()
		{
			@Override
			public boolean match(PatternNodeHit hit) throws XQueryException
			{
				try
				{

					XTCxqueryAndExpr andExpr = (XTCxqueryAndExpr)hit.getHitMatchable();
					
					/* Check if this and expr has two operands */
					ArrayList<QgmOperator> operands = andExpr.getQgmOperands();
					// The rewrite covers exactly two conjuncts; a larger and-expression is not
					// matched.
					if (operands.size() != 2 )
						return false;
					
					OperandStatus opStatus1 = checkOperand(operands.get(0));
					OperandStatus opStatus2 = checkOperand(operands.get(1));
					
					if (opStatus1 == null || opStatus2 == null)
						return false;
					
					if (opStatus1.getTupVarRef() == null ||
						opStatus2.getTupVarRef() == null )
						return false;
					
					QgmTupleVariableRef tupVarRef1 = opStatus1.tupVarRef;
					QgmTupleVariableRef tupVarRef2 = opStatus2.tupVarRef;
					// Both comparisons must use the same tuple variable and projection mask, or
					// they do not bound one value.
					if (tupVarRef1.equals(tupVarRef2.getTupleVariable().getId(), tupVarRef2.getProjectionMask()) == false)
						return false;
					
					QgmOperator operator1 = opStatus1.operator;
					QgmOperator operator2 = opStatus2.operator;
					
					PalItem value1 = opStatus1.evaluate();
					PalItem value2 = opStatus2.evaluate();
					
					// A numeric value paired with a non-numeric one, or a string paired with a
					// non-string, cannot form a range. Identical values are rejected just below.
					if (value1 instanceof PalNumeric && !(value2 instanceof PalNumeric) ||
						value2 instanceof PalNumeric && !(value1 instanceof PalNumeric))
						return false;
					
					if (value1 instanceof PalString && !(value2 instanceof PalString) ||
						value2 instanceof PalString && !(value1 instanceof PalString))
						return false;
					
					/* Check if their values are not identical */
					if (value1.compareTo(value2) == 0)
						return false;
									
					/* Values are not identical - now determine
					 * whether the two comparisons form a range
					 * */
					
					/* Determine which one was on the left of the comparison */
					boolean isLeft1 = opStatus1.isLeft;
					boolean isLeft2 = opStatus2.isLeft;
					
					/* Determine which one was < or <= */
					XTCxqueryComparisonExpr cmp1 = opStatus1.cmpExpr;
					XTCxqueryComparisonExpr cmp2 = opStatus2.cmpExpr;
					
					// Each comparison must be a less or a greater kind; the other accepted
					// comparison methods stop here.
					if (!cmp1.isLessCmp() && !cmp1.isGreaterCmp())
						return false;
					
					if (!cmp2.isLessCmp() && !cmp2.isGreaterCmp())
						return false;
						
					boolean cmp1LessCmp = cmp1.isLessCmp();
					boolean cmp2LessCmp = cmp2.isLessCmp();
					
					/* Determine which is the smaller value */					
					boolean valueCmp = value1.compareTo(value2) < 0 ? true : false;
					
					/* Lookup table indexed by the bits
					 * isLeft1, isLeft2, cmp1LessCmp, cmp2LessCmp, valueCmp
					 * (from most to least significant); true means the
					 * combination describes a range
					 */
					boolean truthArray[] = 
					{
							false, false, true, false,
							false, true, false, false,
							true, false, false, false,
							false, false, false, true,
							false, true, false, false,
							false, false, true, false,
							false, false, false, true,
							true, false, false, false
					};
					
					// Packs the five flags into an index from 0 to 31, e.g. isLeft1 true, isLeft2
					// false, cmp1LessCmp true, cmp2LessCmp false, valueCmp true gives 16 + 4 + 1 =
					// 21.
					int pos = 0;
					if (valueCmp)
						pos++;
					if (cmp2LessCmp)
						pos += 2;
					if (cmp1LessCmp)
						pos += 4;
					if (isLeft2)
						pos += 8;
					if (isLeft1)
						pos += 16;
					
					return truthArray[pos];
					
				}
				catch (XQueryException e) 
				{
					throw new XQueryException(e);
				}
			}
		};		
		patternRoot = new PatternNode("XTCxqueryAndExpr", null, 1, 1, selectOpFilter);
		patternNodes = exposePatternNodes();
	}
	
	@Override
	public void transform(Match match) throws XQueryException
	{
		MatchNode selectMatchNode = match.getMatchNode();
		XTCxqueryAndExpr andExpr = (XTCxqueryAndExpr)selectMatchNode.getHit().getHitMatchable();
		ArrayList<QgmOperator> operands = andExpr.getQgmOperands();
		
		OperandStatus opStatus1 = checkOperand(operands.get(0));
		OperandStatus opStatus2 = checkOperand(operands.get(1));
		
		QgmOperator operator1 = opStatus1.operator;
		QgmOperator operator2 = opStatus2.operator;
		
		try
		{
			PalItem value1 = opStatus1.evaluate();
			PalItem value2 = opStatus2.evaluate();
			
			boolean valueCmp = value1.compareTo(value2) < 0 ? true : false;
						
			// After the swap value1 always holds the smaller bound and value2 the larger one.
			if (valueCmp == false)			
			{
				/* Swap values */
				PalItem tmpValue = value1;
				value1 = value2;
				value2 = tmpValue;
			}
			
			boolean minInclusive = false;
			boolean maxInclusive = false;
			// The comparison whose constant is smaller supplies the lower bound, so its
			// inclusiveness sets minInclusive; otherwise the roles are reversed.
			if (valueCmp)
			{
				if (opStatus1.cmpExpr.isInclusiveComparison())
					minInclusive = true;
				
				if (opStatus2.cmpExpr.isInclusiveComparison())
					maxInclusive = true;
			}
			else
			{
				if (opStatus1.cmpExpr.isInclusiveComparison())
					maxInclusive = true;
				
				if (opStatus2.cmpExpr.isInclusiveComparison())
					minInclusive = true;				
			}
			
			// Both comparisons were matched against the same tuple variable and mask, so the
			// fn:data call of the first one serves as the between operand.
			XTCxqueryFunctionCall fc = (XTCxqueryFunctionCall)opStatus1.tupVarRef.getParent();
			XTCxqueryBetweenExpr betweenExpr = new XTCxqueryBetweenExpr(
				fc, value1, value2, minInclusive, maxInclusive); 
			
			/* Replace the expr with the new betweenExpr */
			Matchable parent = andExpr.getParent();
			parent.replaceChild(andExpr, betweenExpr);
			
			/* Reorganize tuple variables */
			Matchable ancestor = parent;
			
			// Walk up to the nearest enclosing expression so that its tuple variable references
			// are collected again once one fn:data call has gone.
			while(ancestor != null && (!(ancestor instanceof QgmExpression)) )
			{
				ancestor = ancestor.getParent();
			}
			
			if (ancestor != null)
				((QgmExpression)ancestor).reorganizeTupVarRefs();
			
			notifyModification(selectMatchNode.getHit());
	
			// The parent is marked for retraversal so that the rewritten subtree is matched again.
			parent.setRetraverse(true);
			
			return;
		}
		catch (XQueryException e)
		{
			throw new XQueryException(e);
		}
	}
}
