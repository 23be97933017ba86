package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Implements: UnionExpr ::= IntersectExceptExpr ( (&quot;union&quot; | &quot;|&quot;) IntersectExceptExpr)
 */
public class XTCxqueryUnionExpr extends XTCxqueryBinaryExpr implements XTCxqueryExpression {

	/**
	 * Creates an empty XTCxqueryUnionExpr.
	 */
	public XTCxqueryUnionExpr() {
		super("union");
	}

	public XTCxqueryUnionExpr(ArrayList<QgmOperator> operands) {
		super("union");
		// The operands are already in QGM form, so translation is marked as done and each operand
		// takes this union as its parent.
		translatedToQgm = true;
		qgmOperands = operands;
		for (QgmOperator o : qgmOperands) {
			o.setParent(this);
		}
	}

	/**
	 * Computes the static type of all operands and returns a fixed
	 * sequence type for the union expression.
	 * 
	 * @param _context
	 * @return the sequence type
	 * @throws XQueryException
	 */
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext _context) throws XQueryException {

		// The type is computed once and cached. The operands are typed only so that their own
		// types get computed; the union's type is the same fixed value whatever they return.
		if (staticType == null) {
			for (XTCxqueryExpression expr : operands) {
				expr.getStaticType(_context);
			}
			staticType = new XTCxquerySequenceType(new XTCxqueryItemType(52), 3);
		}
		return staticType;
	}

	/**
	 * Constructs QGM for this expression.
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext _context, QgmOperator _housingOperator) throws XQueryException {
		translatedToQgm = true;

		if (_housingOperator == null) {
			qgmOperands = new ArrayList<QgmOperator>(operands.size());


			QgmSetOp setOp = new QgmSetOp(_context, QgmSetOp.SetMode.UNION);
				for(XTCxqueryExpression expr : operands){

					QgmOperator op = expr.translateToQgm(_context, null);


					// An operand that translates to this same set operator gets no tuple variable,
					// so the operator never feeds itself.
					if(op != setOp){
						qgmOperands.add(op);
						// add a tuple variable from the root of each operand and
						// feed it into the union operator
						QgmTupleVariable tupVar = new QgmTupleVariable(_context.getTupVarId(),
								"fs:dot",setOp, op,QgmTupleVariable.Quantifier.LET);

						setOp.addTupleVar(tupVar);
					}

				}
				return setOp;

		}

		// With a housing operator, the union is first built standalone. The housing operator then
		// gets a LET tuple variable over it, and the caller receives a reference to that variable,
		// not the set operator.
		QgmOperator setOp= this.translateToQgm(_context, null);

		// create a tuple variable off of the setOp operator.
		QgmTupleVariable tuple = new QgmTupleVariable(
						_context.getTupVarId(),"fs:dot", _housingOperator,setOp,QgmTupleVariable.Quantifier.LET
				);
		_housingOperator.addTupleVar(tuple);

		return new QgmTupleVariableRef(tuple);
	}

	@Override
	protected String getAcronym() {
		return "F";
	}

}
