/*
 * Represents a chain of intersect and except operations: operators.get(i) joins operands i and
 * i+1, so a three-operand chain holds two operator codes. getStaticType computes every operand's
 * type but returns a fixed sequence type. translateToQgm folds the chain left to right into
 * QgmSetOp nodes whose inputs are bound as LET tuple variables named fs:dot. Inside a housing
 * operator the chain is bound to a tuple variable there and referenced.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryIntersectExceptExpr extends XTCxqueryBinaryExpr implements XTCxqueryExpression
{

	/**
	 * Operator codes kept in operators; printing treats any code other than INTERSECT_OPERATOR as
	 * except.
	 */
	public static final int INTERSECT_OPERATOR = 0x00;

	public static final int EXCEPT_OPERATOR = 0x01;

	/**
	 * Starts as an intersect with no operands; callers add operands and codes through addOperator.
	 */
	public XTCxqueryIntersectExceptExpr()
	{
		super("intersect");
		operators = new ArrayList<Integer>();
	}

	public XTCxqueryIntersectExceptExpr(String operatorName, ArrayList<Integer> operators,
			ArrayList<QgmOperator> operands)
	{
		super(operatorName, operands);
		this.operators = operators;
	}

	@Override
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException
	{
		ArrayList<QgmOperator> operandsClone = new ArrayList<QgmOperator>(qgmOperands.size());
		for (QgmOperator operand : qgmOperands)
		{
			operandsClone.add((QgmOperator) operand.clone(context, shallow));
		}
		// The operator list is copied as a new list, so the clone and the original can change
		// their codes independently.
		return new XTCxqueryIntersectExceptExpr(operatorName, (ArrayList<Integer>) operators.clone(),
				operandsClone);
	}

	public void addOperator(int operator)
	{
		operators.add(operator);
	}

	public XTCxqueryIntersectExceptExpr(XTCxqueryExpression exprA, XTCxqueryExpression exprB, int operator)
	{
		this();
		operands.add(exprA);
		operands.add(exprB);
		operators.add(operator);
		// The name follows the single operator, so a code of 1 yields "except".
		operatorName = (operator == INTERSECT_OPERATOR) ? "intersect" : "except";
		exprA.setParent(this);
		exprB.setParent(this);
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException
	{
		/* Compute the static types of all operands */
		for (XTCxqueryExpression expr : operands)
		{
			expr.getStaticType(context);

		}
		// The result type does not depend on the operand types, which are computed only for their
		// effect on the operands.
		return new XTCxquerySequenceType(new XTCxqueryItemType(52), 3);
	}

	/**
	 * QGM translation.
	 * 
	 * @throws XQueryException
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator)
			throws XQueryException
	{
		translatedToQgm = true;

		// Without a housing operator a standalone set-operator tree is built and returned.
		if (housingOperator == null)
		{
			qgmOperands = new ArrayList<QgmOperator>(operands.size());
			QgmSetOp.SetMode setMode = null;
			// The set mode of the first set operator comes from the first operator. Later
			// intersects join it; each except, and an intersect after an except, builds a new set
			// operator whose first input is the one before, so the chain folds left to right.
			if (operators.get(0).intValue() == 0)
			{
				setMode = QgmSetOp.SetMode.INTERSECTION;
			}
			else
			{
				setMode = QgmSetOp.SetMode.DIFFERENCE;
			}
			QgmSetOp setOp = new QgmSetOp(context, setMode);
			for (int i = 0; i < operands.size(); i++)
			{
				QgmOperator op = operands.get(i).translateToQgm(context, null);
				// For a intersect b except c with codes [0,1]: operands a and b join an
				// INTERSECTION node; at i=2 the except code starts a DIFFERENCE node whose first
				// input is that intersection, then c joins it. With codes [0,0], c joins the first
				// node.
				if (i > 1 && (operators.get(i - 1).intValue() != INTERSECT_OPERATOR
						|| operators.get(i - 2).intValue() != INTERSECT_OPERATOR))
				{
					QgmSetOp left = setOp;
					setOp = new QgmSetOp(context, (operators.get(i - 1).intValue() == INTERSECT_OPERATOR)
							? QgmSetOp.SetMode.INTERSECTION : QgmSetOp.SetMode.DIFFERENCE);
					setOp.addTupleVar(new QgmTupleVariable(context.getTupVarId(), "fs:dot", setOp, left,
							QgmTupleVariable.Quantifier.LET));
				}
				// Skips binding the set operator as an input of itself.
				if (op != setOp)
				{
					qgmOperands.add(op);
					QgmTupleVariable tupVar = new QgmTupleVariable(context.getTupVarId(), "fs:dot", setOp, op,
							QgmTupleVariable.Quantifier.LET);
					setOp.addTupleVar(tupVar);
				}
			}
			return setOp;
		}
		else
		{

			// The chain is built standalone by recursion, bound to a LET tuple variable in the
			// housing operator, and a reference to that variable stands for the expression.
			QgmOperator setOp = translateToQgm(context, null);
			QgmTupleVariable tupleVar = new QgmTupleVariable(context.getTupVarId(), "fs:dot", housingOperator,
					setOp, QgmTupleVariable.Quantifier.LET);
			housingOperator.addTupleVar(tupleVar);
			return new QgmTupleVariableRef(tupleVar);
		}
	}

	@Override
	public String toString()
	{
		String out = "(";
		String opName;
		for (int i = 0; i < operands.size() - 1; i++)
		{
			opName = (operators.get(i).intValue() == INTERSECT_OPERATOR) ? "intersect" : "except";
			out += operands.get(i).toString() + " " + opName + " ";
		}
		// Needs at least one operand; operators.get(i) supplies the word between operands i and
		// i+1.
		out += operands.get(operands.size() - 1).toString() + ")";
		return out;
	}

	@Override
	public String toXmlString(String indent)
	{
		String opName;
		// The element name comes from the first operator only, even when the chain mixes intersect
		// and except.
		opName = (operators.get(0).intValue() == INTERSECT_OPERATOR) ? "intersect" : "except";
		String result = indent + "<" + opName + ">\n";
		result += indent + "  <operands>\n";
		for (QgmOperator operator : qgmOperands)
		{
			result += operator.toXmlString(indent+"    ") + "\n";
		}
		result += indent + "  </operands>\n";
		result += indent + "</" + opName + ">";

		return result;
	}

	@Override
	protected String getAcronym()
	{
		return "I";
	}

	/**
	 * Holds one code fewer than there are operands.
	 */
	private ArrayList<Integer> operators;

}
