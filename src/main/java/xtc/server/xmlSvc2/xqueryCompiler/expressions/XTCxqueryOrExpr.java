/*
 * Represents an XQuery or-expression whose operands are held both as expressions in operands, used
 * for static typing, and as QGM operators in qgmOperands, used for cloning and evaluation.
 * evaluate walks qgmOperands left to right and stops at the first true result.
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

public class XTCxqueryOrExpr extends XTCxqueryBinaryExpr implements XTCxqueryExpression {

	public XTCxqueryOrExpr() {
		super("or");
	}
	
	public XTCxqueryOrExpr(ArrayList<QgmOperator> qgmOperands) {
		super("or", qgmOperands);
	}
	
	@Override
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
		// The clone is built only from the cloned QGM operands, each copied in order with the same
		// context and shallow flag.
		ArrayList<QgmOperator> operands = new ArrayList<QgmOperator>(qgmOperands.size());
		for(QgmOperator operand : qgmOperands)
			operands.add((QgmOperator) operand.clone(context, shallow));
		return new XTCxqueryOrExpr(operands);	
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// The type is cached in staticType, so later calls skip the operands.
		if(staticType != null)
			return staticType;
		
		// Each operand's type is computed but discarded; the or-expression always gets item type
		// 12.
		for(XTCxqueryExpression expr: operands)
			expr.getStaticType(context);
		
		staticType = new XTCxqueryItemType(12);
		return staticType;
	}


	@Override
	public boolean isBooleanExpression() {
		return true;
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
		PalItem evaluationResult = null;
		
		/*
		 * The evaluation will stop as soon as an operand is found to be true.
		 * Then, the whole expression is true. If no operand is true, then 
		 * we return false.
		 */
		for(QgmOperator expr: qgmOperands) {
			// Every QGM operand must be a PalExpression; with operands A, B, C where A is false
			// and B true, C is never evaluated.
			evaluationResult = ((PalExpression)expr).evaluate(context, tuple);
			if(evaluationResult.booleanValue())
				return new PalBoolean(true);
		}
		
		// Reached when no operand is true, including an empty qgmOperands list.
		return new PalBoolean(false);
	}

	@Override
	protected String getAcronym() {
		return "Q";
	}
	
}
