/*
 * Arithmetic chain of n operands and n-1 operator codes, where operator i sits between operand i
 * and operand i+1. The chain is evaluated strictly left to right, with no precedence among
 * operators. normalize wraps each operand in fn:data, and getStaticType infers a numeric result
 * type from the operand types and the operators. After translation, evaluate runs over
 * qgmOperands, with an empty-sequence operand propagating as the result. The text, XML, signature
 * and DOT renderings all walk the same operand/operator pairing, so the operators list must stay
 * aligned with whichever operand list is active.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.DataFunction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryArithOp extends XTCxqueryBinaryExpr implements XTCxqueryExpression{
	
	/**
	 * Operator codes stored in the operators list; every switch below dispatches on these values.
	 */
	public static final int PLUS_OPERATION = 0;
	public static final int MINUS_OPERATION = 1;
	public static final int STAR_OPERATION = 2;
	public static final int DIV_OPERATION = 3;
	public static final int IDIV_OPERATION = 4;
	public static final int MOD_OPERATION = 5;
		
	/**
	 * Entry i joins operand i and operand i+1, so it must hold exactly one fewer entry than the
	 * operand list.
	 */
	private ArrayList<Integer> operators;
	
	/**
	 * Operators are appended afterwards through addOperator, in source order.
	 */
	public XTCxqueryArithOp(){
		super();
		operators = new ArrayList<Integer>();
	}
	
	/**
	 * The given operator list is stored as it is, not copied.
	 */
	public XTCxqueryArithOp(ArrayList<Integer> operators, ArrayList<QgmOperator> qgmOperands){
		super("",qgmOperands);
		this.operators = operators;
	}
	
	/**
	 * The operator list is cloned with ArrayList.clone; its Integer entries are immutable, so the
	 * copy is independent. Only QGM operands are carried over.
	 */
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException{
		@SuppressWarnings("unchecked")
		ArrayList<Integer> operatorsClone = (ArrayList<Integer>)operators.clone();
		ArrayList<QgmOperator> operandsClone = new ArrayList<QgmOperator>(qgmOperands.size());
		for(QgmOperator operator : qgmOperands)
			operandsClone.add((QgmOperator)operator.clone(context, shallow));
		return new XTCxqueryArithOp(operatorsClone, operandsClone);
	}
	
	public void addOperator(int operator){
		operators.add(new Integer(operator));
	}
	
	/**
	 * Each operand is normalized first and then wrapped as fn:data(operand), so "$a + $b" becomes
	 * "fn:data($a) + fn:data($b)". The node itself is returned and stays in the tree.
	 */
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		// apply fn:data on each operand and replace it
		ArrayList<XTCxqueryExpression> result = new ArrayList<XTCxqueryExpression> (operands.size());
		for(XTCxqueryExpression operand : operands){
			XTCxqueryFunctionCall dataFunction = new XTCxqueryFunctionCall("fn:data");
			dataFunction.addArgument(operand.normalize(context));
			dataFunction.setParent(this);
			result.add(dataFunction);
		}
		operands = result;
		return this;
	}

	/**
	 * The result is cached in staticType through getReturnType, so operand typing runs only once.
	 */
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		if(staticType!=null)
			return staticType;
		
		XTCxqueryType[] operandTypes = new XTCxqueryType[operands.size()];
		for(int i=0; i<operands.size(); i++)
			operandTypes[i] = operands.get(i).getStaticType(context);
		
		// Only the first operator decides this branch. For "a + b * c" with all operands of type
		// 11 the result is 11. If any operand is of a different type, the result is 14.
		int firstOperator = operators.get(0);
		if(firstOperator==XTCxqueryArithOp.PLUS_OPERATION || firstOperator==XTCxqueryArithOp.MINUS_OPERATION){
			for(int i=0; i<operandTypes.length; i++)
				if(!operandTypes[i].isItemType(11))
					return this.getReturnType(14);
			return this.getReturnType(11);
		}
		
		// Chains starting with *, div, idiv or mod yield 14 if any operand has type 14 or 15, or
		// if a div appears anywhere. For example, "2 * 3 div 4" with all operands of type 11 gives
		// 14; otherwise the result is 11.
		for(int i=0; i<operandTypes.length; i++)
			if(operandTypes[i].isItemType(14) || operandTypes[i].isItemType(15))
				return this.getReturnType(14);
		
		for(int i=0; i<operators.size(); i++)
			if(operators.get(i)==XTCxqueryArithOp.DIV_OPERATION)
				return this.getReturnType(14);
		return this.getReturnType(11);
	}
	
	/**
	 * Stores the type as the cached static type so later calls return it directly.
	 */
	private XTCxqueryType getReturnType(int type){
		staticType = new XTCxqueryItemType(type);
		return staticType;
	}
	
	public boolean isSeqToItemConvertible(){
		return true;
	}
	
	/**
	 * returns the arithmetic operation (where all children are guaranteed
	 * to be singletons, if the conversion was done correctly)
	 */
	public QgmOperator seqToItemConversion(){
		// Replaces each QGM operand in place with its converted form.
		for(int i=0; i<qgmOperands.size(); i++)
			qgmOperands.set(i, qgmOperands.get(i).seqToItemConversion());
		
		return this;
	}
	
	/**
	 * Runs left to right, so "1 + 2 * 3" yields (1 + 2) * 3 = 9. A PalTupleSequence comes back
	 * from evaluateOperand only when it is empty, and it is returned as the whole result without
	 * evaluating later operands.
	 */
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
		PalNumeric numeric = null;
		PalItem returnedNumeric = evaluateOperand(context,qgmOperands.get(0),tuple);
		if(returnedNumeric instanceof PalTupleSequence){
			return returnedNumeric;
		} else {
			numeric = (PalNumeric)returnedNumeric;
		}
		
		for(int i=1; i<qgmOperands.size(); i++){
			// Operator i-1 joins the accumulated value with operand i.
			int operator = operators.get(i-1);
			returnedNumeric = evaluateOperand(context, qgmOperands.get(i),tuple);
			if(returnedNumeric instanceof PalTupleSequence){
				return returnedNumeric;
			} else {
				PalNumeric nextNumeric = (PalNumeric)returnedNumeric;
				// There is no default branch, so an unrecognised code leaves the accumulated value
				// unchanged.
				switch(operator){
					case PLUS_OPERATION:
						numeric = numeric.plus(nextNumeric);
						break;
					case MINUS_OPERATION:
						numeric = numeric.minus(nextNumeric);
						break;
					case STAR_OPERATION:
						numeric = numeric.times(nextNumeric);
						break;
					case DIV_OPERATION:
						numeric = numeric.div(nextNumeric);
						break;
					case IDIV_OPERATION:
						numeric = numeric.idiv(nextNumeric);
						break;
					case MOD_OPERATION:
						numeric = numeric.mod(nextNumeric);
						break;
				}
			}
		}
		return numeric;
	}
	
	/**
	 * A sequence operand must hold exactly one tuple with one entry, which is atomized; a numeric
	 * entry is returned as it is. Any other entry or item is parsed from its string, trying int
	 * first: "7" gives PalInteger 7, "7.5" and "3000000000" give PalDouble. A string such as "abc"
	 * ends as an XQueryException.
	 */
	private PalItem evaluateOperand(XTCxqueryContext context, QgmOperator operand, PalTuple tuple) throws XQueryException{
		PalExpression expr = null;
		
		// A non-PalExpression operand is reported as an XQueryException naming its class.
		try{
			expr = (PalExpression)operand;
		} catch (ClassCastException e){
			throw new XQueryException("XTCxqueryArithOp [evaluateOperand] could not cast operand of type "+operand.getClass().getSimpleName()+" to PalExpression");
		}
		
		PalNumeric numeric = null;
		PalItem item = null;
		try{
			item = expr.evaluate(context, tuple);
			if(item instanceof PalTupleSequence){
				PalTupleSequence seq = (PalTupleSequence)item;
				if(seq.isEmptySequence())
					return seq;
				if(!seq.isSingletonSequence())
					throw new XQueryException("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: cannot evaluate arithmetic operation with non-singleton sequence");
				
				PalTuple seqTuple = seq.getFromSequence(0);
				if(!seqTuple.isSingletonTuple())
					throw new XQueryException("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: cannot evaluate arithmetic operation on tuple");
				
				item = DataFunction.atomize(context, seqTuple.getSingletonItemFromTuple());
				if(item instanceof PalNumeric)
					return item;
			}
			// This path is reached for non-sequence items and for atomized values that are not
			// already numeric.
			try{
				numeric = new PalInteger(Integer.parseInt(item.toString()));
			} catch(NumberFormatException e){
				numeric = new PalDouble(Double.parseDouble(item.toString()));
			}
		} catch (NumberFormatException e){
			throw new XQueryException("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: could not cast item of type "+item.getClass().getSimpleName()+" to PalNumeric: "+item.toString());
		} catch(ClassCastException e){
			System.out.println(e.toString());
			throw new XQueryException("XTCxqueryArithOp [evaluateOperand] DYNAMIC ERROR: could not cast item of type "+item.getClass().getSimpleName()+" to PalNumeric: "+item.toString());
		}
		
		return numeric;
	}
	
	/**
	 * Before translation the operands list is printed; afterwards qgmOperands is printed.
	 * Operators are printed as XQuery keywords between operands, as in "1 + 2 div 3". At least one
	 * operand is needed, since the last one is read unconditionally.
	 */
	public String toString(){
		if(!translatedToQgm){
			String result = "";
			for(int i=0; i<operands.size()-1; i++){
				result += operands.get(i).toString();
				switch(operators.get(i)){
					case PLUS_OPERATION:
						result += " + ";
						break;
					case MINUS_OPERATION:
						result += " - ";
						break;
					case STAR_OPERATION:
						result += " * ";
						break;
					case DIV_OPERATION:
						result += " div ";
						break;
					case IDIV_OPERATION:
						result += " idiv ";
						break;
					case MOD_OPERATION:
						result += " mod ";
						break;
				}
			}
			result += operands.get(operands.size()-1).toString();
			return result;
		} else {
			String result = "";
			for(int i=0; i<qgmOperands.size()-1; i++){
				result += qgmOperands.get(i).toString();
				switch(operators.get(i)){
					case PLUS_OPERATION:
						result += " + ";
						break;
					case MINUS_OPERATION:
						result += " - ";
						break;
					case STAR_OPERATION:
						result += " * ";
						break;
					case DIV_OPERATION:
						result += " div ";
						break;
					case IDIV_OPERATION:
						result += " idiv ";
						break;
					case MOD_OPERATION:
						result += " mod ";
						break;
				}
			}
			result += qgmOperands.get(qgmOperands.size()-1).toString();
			return result;
		}
	}
	
	/**
	 * Always renders qgmOperands, with each operator as an empty element between its two operand
	 * children, indented two extra spaces.
	 */
	public String toXmlString(String indent){
		String result = indent+"<arithOp>\n";
		for(int i=0; i<qgmOperands.size()-1; i++){
			result += qgmOperands.get(i).toXmlString(indent+"  ")+"\n";
			switch(operators.get(i)){
				case PLUS_OPERATION:
					result+=indent+"  <plus/>\n";
					break;
				case MINUS_OPERATION:
					result+=indent+"  <minus/>\n";
					break;
				case STAR_OPERATION:
					result+=indent+"  <times/>\n";
					break;
				case DIV_OPERATION:
					result+=indent+"  <div/>\n";
					break;
				case IDIV_OPERATION:
					result+=indent+"  <idiv/>\n";
					break;
				case MOD_OPERATION:
					result+=indent+"  <mod/>\n";
					break;
			}
		}
		result += qgmOperands.get(qgmOperands.size()-1).toXmlString(indent+"  ")+"\n";
		result += indent+"</arithOp>";
		return result;
	}
	
	/**
	 * Built once and cached in signature. Both div and idiv map to "/", so their signatures
	 * coincide.
	 */
	public StringBuilder getSignature() throws XQueryException{
		if(signature!=null)
			return signature;
		
		signature = new StringBuilder();
		for(int i=0; i<qgmOperands.size()-1; i++){
			signature.append(qgmOperands.get(i).getSignature());
			signature.append(getOperatorAsString(operators.get(i)));
		}
		signature.append(qgmOperands.get(qgmOperands.size()-1).getSignature());
		return signature;
	}

	@Override
	protected String getAcronym() {
		return "";
	}

	/**
	 * Unknown codes yield an empty string.
	 */
	private String getOperatorAsString(int operator){
		switch(operator){
			case PLUS_OPERATION:
				return "+";
			case MINUS_OPERATION:
				return "-";
			case STAR_OPERATION:
				return "*";
			case DIV_OPERATION:
				return "/";
			case IDIV_OPERATION:
				return "/";
			case MOD_OPERATION:
				return "%";
		}
		return "";
	}
	
	/**
	 * Wraps the current DOT root: the operand is rendered, then a new operator node gets edges to
	 * the operand's node and to the previous root, and becomes the new root.
	 */
	private String packOperand(String indent, int operator, QgmOperator op, DotTranslationContext context){
		String result = "";
		String rootId = context.getCurrentRootId();
	
		// Generate the node for the operand
		result += op.toDotString(indent,context)+"\n";
		String childId = context.getCurrentRootId();
		String thisNodeId = context.getNewNodeId();
		result += indent+thisNodeId+" [label=\""+getOperatorAsString(operator)+"\"];\n";
		context.setCurrentRootId(thisNodeId);
		context.addEdge(thisNodeId + " -> " +childId);
		context.addEdge(thisNodeId + " -> " +rootId);
		return result;
	}
	
	public String toDotString(String indent, DotTranslationContext context){
		// Nothing is drawn before QGM translation.
		if(!translatedToQgm)
			return "";
		String result = "";
	
		// Generate the inner-most operator
		int operator = operators.get(operators.size()-1);
		QgmOperator opA = qgmOperands.get(operators.size()-1);
		QgmOperator opB = qgmOperands.get(operators.size());
		String [] ids = new String[2];
		result += opA.toDotString(indent, context)+"\n";
		ids[0] = context.getCurrentRootId();
		result += opB.toDotString(indent, context)+"\n";
		ids[1] = context.getCurrentRootId();
		String thisNodeId = context.getNewNodeId();
		result += indent+thisNodeId+" [shape=circle,height=0.3,width=0.3,fixedsize=true,label=\""+getOperatorAsString(operator)+"\"];\n";
		context.setCurrentRootId(thisNodeId);
		context.addEdge(thisNodeId + " -> " +ids[0]);
		context.addEdge(thisNodeId + " -> " +ids[1]);
		
		// Each wrapping step's text is prepended, so earlier operands' DOT lines come first in the
		// output.
		for(int i = operators.size()-2; i >= 0; i--){
			result = packOperand(indent, operators.get(i).intValue(),
					qgmOperands.get(i),context)+result+"\n";
		}
		return result;
	}
	
}
