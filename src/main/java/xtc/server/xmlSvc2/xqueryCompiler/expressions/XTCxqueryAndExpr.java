/*
 * Logical "and" over any number of operands, held in one of two lists. The operands list holds
 * expressions before QGM translation and drives static typing and operand removal. The qgmOperands
 * list holds translated operators and drives evaluation and cloning. The translatedToQgm flag, set
 * by the two-argument constructors, records which list is in use. Evaluation short-circuits on the
 * first false operand.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryAndExpr extends XTCxqueryBinaryExpr implements XTCxqueryExpression {
	
	public XTCxqueryAndExpr(){
		super("and");
	}
	
	/**
	 * Copies only the QGM operand list, cloning each operand with the same context and shallow
	 * flag, so the clone is always in translated form.
	 */
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException{
		ArrayList<QgmOperator> operands = new ArrayList<QgmOperator>(qgmOperands.size());
		for(QgmOperator operand : qgmOperands)
			operands.add((QgmOperator)operand.clone(context, shallow));
		return new XTCxqueryAndExpr(operands);
	}

	public XTCxqueryAndExpr(ArrayList<QgmOperator> qgmOperands) {
		super("and", qgmOperands);
	}
	
	/**
	 * Pre-translation form: fills operands, and each operand gets this node as its parent.
	 */
	public XTCxqueryAndExpr(XTCxqueryExpression expr1, XTCxqueryExpression expr2){
		super("and");
		this.translatedToQgm = false;
		this.operands = new ArrayList<XTCxqueryExpression>(2);
		this.operands.add(expr1);
		this.operands.add(expr2);
		expr1.setParent(this);
		expr2.setParent(this);
	}
	
	/**
	 * Translated form: fills qgmOperands instead, and both operators are re-parented to this node.
	 */
	public XTCxqueryAndExpr(QgmOperator op1, QgmOperator op2) {
		super("and");
		this.translatedToQgm = true;
		this.qgmOperands = new ArrayList<QgmOperator>(2);
		this.qgmOperands.add(op1);
		this.qgmOperands.add(op2);
		op1.setParent(this);
		op2.setParent(this);
	}

	/**
	 * Removes only the first equal occurrence and does nothing when the expression is absent.
	 */
	public void removeOperand(XTCxqueryExpression expr){
		if(operands.contains(expr))
			operands.remove(expr);
	}
	
	public int getNoOfOperands(){
		return operands.size();
	}
	
	/**
	 * Throws IndexOutOfBoundsException if all operands have been removed.
	 */
	public XTCxqueryExpression getFirstOperand(){
		return operands.get(0);
	}

	
	/**
	 * The static type is computed once and cached. Each operand is typed first, so an operand's
	 * type error surfaces here. The result is item type code 12 regardless of the operand types.
	 */
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		if(staticType!=null)
			return staticType;
		
		for(XTCxqueryExpression expr : operands)
			expr.getStaticType(context);
		
		staticType = new XTCxqueryItemType(12);
		return staticType;
	}
	
	public boolean isBooleanExpression(){
		return true;
	}
	
	/**
	 * Operands are evaluated in order, and the first false one returns false without evaluating
	 * the rest. An empty operand list yields true.
	 */
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
		PalItem evaluationResult = null;
		for(QgmOperator expr : qgmOperands){
			evaluationResult = ((PalExpression)expr).evaluate(context,tuple);
			if(evaluationResult.booleanValue()==false)
				return new PalBoolean(false);
		}
		return new PalBoolean(true);
	}

	@Override
	protected String getAcronym() {
		// Short label for this operator kind.
		return "V";
	}
}
