package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Implements the select operator of the QGM.
 * 
 *
 */
public class QgmSelectOp extends AbstractQgmOperator implements QgmOperator {

	/**
	 * If a special structural join type is used (instead of the plain one), we need to decide, if it has outer
	 * input relations, and if it does, from which side(s), left, right or both. 
	 *
	 */
	public enum StructuralJoinBuildMode{
		/**
		 * The semi modes project one side only. FULL and the outer modes project both sides, and
		 * the outer modes also mark the named side as outer.
		 */
		LEFT_SEMI, RIGHT_SEMI, FULL, LEFT_OUTER, RIGHT_OUTER
	}
	/**
	 * Constructor initializes the select operator and sets its type 
	 * @param context Translation context.
	 */
	public QgmSelectOp(QgmTranslationContext context) {
		super(context);
		this.type = "select";
	}
	
	/**
	 * Constructor can be used to construct a select operator from existing {@link QgmOperator}
	 * and other QGM constructs. It directly calls the super class constructor.
	 * @param tupVars
	 * @param projSpec
	 * @param sortSpec
	 * @param predicate
	 * @param correlatedInput
	 */
	public QgmSelectOp(ArrayList<QgmTupleVariable> tupVars, QgmProjectionSpecification projSpec, 
			QgmSortingSpecification sortSpec, QgmExpression predicate, QgmTupleVariable correlatedInput) {
		super("select", tupVars, projSpec, sortSpec, predicate, correlatedInput);
	}
	
	/**
	 * Builds a structural join operator from its inputs, connected by an axis predicate on the given axis.
	 * @param translationContext translation context providing the tuple variable IDs
	 * @param input1
	 * @param input2
	 * @param axis
	 * @param mode determines which inputs are projected and which side is outer
	 * @param forceNotOuter marks both tuple variables as never outer
	 * @return the new structural join operator
	 */
	public static QgmSelectOp buildStructuralJoinOp(QgmTranslationContext translationContext, 
			QgmOperator input1, QgmOperator input2, 
			int axis, 
			StructuralJoinBuildMode mode,
			boolean forceNotOuter) throws XQueryException{
		
		// The result is a QgmStructuralJoinOp returned under the select type, so callers needing
		// join-specific members must cast.
		QgmStructuralJoinOp newSelectOp = new QgmStructuralJoinOp(translationContext);
		
		//create the tuple variables and add them to the operator.
		QgmTupleVariable input1TupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", newSelectOp, input1, QgmTupleVariable.Quantifier.FOR);
		QgmTupleVariable input2TupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", newSelectOp, input2, QgmTupleVariable.Quantifier.FOR);
		
		if(forceNotOuter){
			input1TupVar.setForceNotOuter(true);
			input2TupVar.setForceNotOuter(true);
		}
		
		// input1 is added as the first tuple variable and becomes the first argument of the axis
		// predicate. The LEFT modes refer to it and the RIGHT modes to input2.
		newSelectOp.addTupleVar(input1TupVar);
		newSelectOp.addTupleVar(input2TupVar);
		
		//build axis predicate with refs to the specified tuple variables.
		QgmTupleVariableRef tupVarRef1 = new QgmTupleVariableRef(input1TupVar);
		QgmTupleVariableRef tupVarRef2 = new QgmTupleVariableRef(input2TupVar);
		
		QgmAxisPredicate axisPredicate = new QgmAxisPredicate(axis, tupVarRef1, tupVarRef2);
		
		newSelectOp.setPredicate(axisPredicate);
		
		//the projection depends on the build mode: semi joins project only one side.
		QgmProjectionSpecification projSpec = newSelectOp.createAndGetProjectionSpecification();
		
		if (mode == StructuralJoinBuildMode.LEFT_SEMI){
			// Projection uses new references, separate from the ones held by the axis predicate.
			projSpec.addOutputExpression(new QgmTupleVariableRef(input1TupVar));
		} else if (mode == StructuralJoinBuildMode.RIGHT_SEMI) {
			projSpec.addOutputExpression(new QgmTupleVariableRef(input2TupVar));
		} else {
			//all other modes project both tuple variables 
			projSpec.addOutputExpression(new QgmTupleVariableRef(input1TupVar));
			projSpec.addOutputExpression(new QgmTupleVariableRef(input2TupVar));
			
			//if we also have an outer input, mark that side as outer.
			if (mode == StructuralJoinBuildMode.LEFT_OUTER)
				input1TupVar.setOuter(true);
			else if (mode == StructuralJoinBuildMode.RIGHT_OUTER)
				input2TupVar.setOuter(true);
		}
		return newSelectOp;
	}	
	
	public boolean isTrueSelectOp(){
		return true;
	}

	@Override
	public StringBuilder getSignature() throws XQueryException{
		if(signature != null)
			return signature;
		
		// Computed once from the inherited signature with a trailing W, and reused until the field
		// is cleared.
		signature = super.getSignature();
		//add trailing W
		signature.append("W");
		return signature;
	}
	
	/**
	 * Covers only projection, sorting, predicate and the correlated input position. Tuple
	 * variables and the trailing W are left out.
	 */
	private String getShortSignature() throws XQueryException {
		StringBuilder signature = new StringBuilder();
		if(projectionSpec != null)
			signature.append(projectionSpec.getSignature());
		if(sortingSpec != null)
			signature.append(sortingSpec.getSignature());
		if(predicate != null)
			signature.append(predicate.getSignature());
		if(correlatedInput != null)
			signature.append(correlatedInput.getInputOperatorPosition());
		return signature.toString();		
		
	}
	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException {
		if(!(matchable instanceof QgmSelectOp))
			return false;
		QgmSelectOp p1 = this;
		QgmSelectOp p2 = (QgmSelectOp)matchable;
		// Two select operators count as equal when their type strings and short signatures match.
		// Their tuple variables are not compared.
		if(p1.type.equals(p2.type) && p1.getShortSignature().equals(p2.getShortSignature()))
			return true;
		else
			return false;
	}
}
