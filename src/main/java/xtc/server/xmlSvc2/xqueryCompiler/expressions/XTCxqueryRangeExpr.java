/*
 * Implements the XQuery range expression, which builds a sequence of consecutive integers from two
 * operands. getStaticType checks operand types and reports a sequence of item type 11.
 * translateToQgm wraps the expression in a select operator whose output is the range expression
 * itself, and fills qgmOperands with the translated operands. evaluate and toXmlString read those
 * two QGM operands, so translateToQgm must run before either. An empty operand makes the result an
 * empty sequence.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/** Implements the range expression (<code>to</code>). */
public class XTCxqueryRangeExpr extends XTCxqueryBinaryExpr implements XTCxqueryExpression {


	public XTCxqueryRangeExpr() {
		super("to");
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XQueryException {
		// Only the upper bound on the operand count is checked here.
		if(operands.size() > 2)
			throw new XQueryException("XTCxqueryRangeExpr" + 
			" [getStaticTypes] To many operands for range expression.");
			XTCxqueryType type = null;
			for(int i = 0; i < 1; ++i) {
				/*
				 * The XQuery 1.0 EBNF grammar reduces the ExprSingle
				 * operands by definition to types Node and AnyAtomicType.
				 * But here we make the grammar simpler and allow a greater
				 * set of expressions.
				 */
				type = operands.get(i).getStaticType(context); 
				// An operand passes when its type is the empty sequence or item type 11; anything
				// else is a static error.
				if(!type.isEmptySequenceType() && !type.isItemType(11))
					throw new XQueryException("XTCxqueryRangeExpr" + 
					" [getStaticTypes] Empty sequence or integer expected for operand " +
					"on range expression.");
			}
		
		// This type is built on every call and is not cached in staticType.
		return new XTCxquerySequenceType
			(new XTCxqueryItemType(11), 3);
	}
	
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		translatedToQgm = true;
		
		
		// SELECT sequenceItem
		// FROM sequenceItem.getQgmOperator()
		if(housingOperator == null) {
			// qgmOperands is replaced on each translation, so operators from an earlier call are
			// dropped.
			qgmOperands = new ArrayList<QgmOperator>(operands.size());
		
			QgmSelectOp seqOp = new QgmSelectOp(context);
			QgmOperator op;
			for(XTCxqueryExpression expr: operands) {
					// Operands are translated with the select as housing operator, so any tuple
					// variables they create attach to it; their parent is set to this expression
					// because it becomes the select's output.
					op = expr.translateToQgm(context, seqOp);
					op.setParent(this);
					qgmOperands.add(op);
			}

			seqOp.createAndGetProjectionSpecification().addOutputExpression(this);
			return seqOp;
		}
		
		// Translate as usual if a housing operator is given.
		QgmOperator setOp = translateToQgm(context, null);
		QgmTupleVariable.Quantifier quantifier = context.calculateQuantifier();
		
		QgmTupleVariable tupleVar = new QgmTupleVariable(
				context.getTupVarId(), 
				"fs:dot", 
				housingOperator, 
				setOp, 
				quantifier);
			
		housingOperator.addTupleVar(tupleVar);
		
		// Return a reference to the newly attached tuple variable
		return new QgmTupleVariableRef(tupleVar);
	}
	
	@Override
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple)
			throws XQueryException {
		
		PalExpression operand1 = null;
		PalExpression operand2 = null;
		
		PalInteger item1;
		PalInteger item2;
		
		try {
			// The first two QGM operands are the lower and upper bounds; a cast failure is
			// reported as an XQueryException.
			operand1 = (PalExpression) qgmOperands.get(0);
			operand2 = (PalExpression) qgmOperands.get(1);
		} catch(ClassCastException ex) {
			throw new XQueryException(
					"XTCxqueryRangExpr [evaluate] could not cast QgmOperator to PalExpression");
		}
		
		item1 = null;
		item2 = null;
		
		try {
			// An empty result yields an empty sequence; any other result that is not a PalInteger
			// is reported as a dynamic error.
			PalItem value1 = operand1.evaluate(context, tuple);
			if(value1 == null || (value1 instanceof PalTupleSequence && ((PalTupleSequence)value1).isEmptySequence()))
				return new PalTupleSequence();
			item1 = (PalInteger) value1;
		} catch (ClassCastException ex) {
			throw new XQueryException(
			"DYNAMIC ERROR: " +
			"Could not cast first operand of range expression to integer");
		}
		try {
			// The second operand is only evaluated once the first has produced a non-empty value.
			PalItem value2 = operand2.evaluate(context, tuple);
			if(value2 == null || (value2 instanceof PalTupleSequence && ((PalTupleSequence)value2).isEmptySequence()))
				return new PalTupleSequence();
			item2 = (PalInteger) value2;
		} catch (ClassCastException ex) {
			throw new XQueryException(
			"DYNAMIC ERROR: " +
			"Could not cast second operand of range expression to integer");
		}
		
		PalTupleSequence result = new PalTupleSequence();
		// Both bounds are inclusive: 2 to 4 gives 2, 3, 4, while 5 to 3 gives an empty sequence
		// because the loop body never runs.
		for(int i = item1.intValue(); i <= item2.intValue(); ++i) {
			result.appendToSequence(new PalInteger(i));
		}
		
		return result;
	}

	@Override
	protected String getAcronym() {
		System.out.println(
			"XTCxqueryUnionExpr [getAcronym] Warning: this method should not be called");
		return "";
	}
	
	
	@Override
	public String toXmlString(String indent) {
		
		// The from and to elements print the first and second QGM operands, so this needs the
		// translated operands.
		String result = indent + "<sequenceConstruction>\n";
		result += indent + "  <from>\n";
		result += qgmOperands.get(0).toXmlString(indent + "    ") + "\n";
		result += indent + "  </from>\n";
		result += indent + "  <to>\n";
		result += qgmOperands.get(1).toXmlString(indent + "    ") + "\n";
		result += indent + "  </to>\n";
		result += indent + "</sequenceConstruction>";

	    return result;
	  }
}
