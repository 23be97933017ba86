package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentMergeJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Translates a Select implemented as a value merge join into a PalDependentMergeJoinOperator,
 * wrapped the same way as the value hash join.
 */
public class ValueMergeJoinPattern extends AbstractPattern {
	
	public ValueMergeJoinPattern () {
		PatternNode node = new PatternNode(Select.class);
		super.setParentNode(node);
	}
	
	@Override
	protected void translate (Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException {
		// Only the type, translated flag and implementation are checked here. The body casts the
		// predicate root to a comparison and reads two tuple variables and two references, so
		// isValueMergeJoin must hold only when these exist.
		if (currentPlan instanceof Select && !currentPlan.isTranslated() &&
				(currentPlan.getImplementation().getOperatorType() == PhysicalOperator.ValueMergeJoin)) {
			try {
				// Cast the current plan to a Select operator
				Select selectOp = (Select)currentPlan;
				
				// If the test fails, nothing is popped and the plan stays untranslated.
				if (TranslatorHelp.isValueMergeJoin(selectOp)) {
					// Pull some information from the Select Operator need
					// to do the transformation.
					ArrayList<QgmTupleVariable> tupVars = selectOp.getTupleVariables();
					QgmExpression predicate = selectOp.getPredicate();
					XTCxqueryComparisonExpr expr = (XTCxqueryComparisonExpr)predicate.getExpression();
					boolean isGeneralComparison = (expr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON);
					boolean forIsFirstTupVar = tupVars.get(0).isFor();
					
					// Get the tuple variable references of the for and the let
					ArrayList<QgmTupleVariableRef> tupVarRefs = predicate.getTupleVariableRefs();
					// Unlike the hash join, the operator receives the operand order of the
					// comparison together with its raw comparison method.
					boolean forIsFirstExpr = tupVarRefs.get(0).getTupleVariable().isFor();
					QgmTupleVariableRef forTupVarRef = ((tupVarRefs.get(0).getTupleVariable().isFor())?tupVarRefs.get(0):tupVarRefs.get(1));
					QgmTupleVariableRef letTupVarRef = ((tupVarRefs.get(0).getTupleVariable().isFor())?tupVarRefs.get(1):tupVarRefs.get(0));
					
					// Determine which tuple variable is the for and which is the let
					QgmTupleVariable forTupVar = ((tupVars.get(0).isFor())?tupVars.get(0):tupVars.get(1));
					QgmTupleVariable letTupVar = ((tupVars.get(0).isFor())?tupVars.get(1):tupVars.get(0));
					
					
					// Find the operands of the comparison root that contain the tuple variable references.
					// Since a reference need not be a direct child of the comparison
					// we have to walk up the tree to find it.
					QgmOperator forOperand = null;
					QgmOperator letOperand = null;
					QgmOperator parent = null;
					
					
					// Find the for operand
					parent = (QgmOperator) forTupVarRef.getParent();
					while (parent.getParent() != expr) {
						parent = (QgmOperator) parent.getParent();
					}
					forOperand = parent;
					
					// Find the let operand
					parent = (QgmOperator) letTupVarRef.getParent();
					while (parent.getParent() != expr) {
						parent = (QgmOperator) parent.getParent();
					}
					letOperand = parent;
					
					
					// Build the two operand expressions children of expr
					// need for the join and build them up as such
					QgmExpression forExpr = null;
					QgmExpression letExpr = null;
					// When the for side is not independent, forExpr and letExpr trade operands,
					// matching the flag passed to setLetDependent.
					if (selectOp.getForIndependent()) {
						// Do nothing
						forExpr = new QgmExpression(forOperand);
						letExpr = new QgmExpression(letOperand);
					} else {
						// swap!
						letExpr = new QgmExpression(forOperand);
						forExpr = new QgmExpression(letOperand);
					}
					
					QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();
					boolean returnFor = projSpec.containsTupleVariable(forTupVar.getId());
					boolean returnLet = projSpec.containsTupleVariable(letTupVar.getId());
					
					// Determine the tuple sizes of both inputs
					int forTupleSize = 1;
					int letTupleSize = 1;
					QgmProjectionSpecification projSpecA = forTupVar.getInput().getProjectionSpecification();
					if (projSpecA != null) { forTupleSize = projSpecA.getTupleSize(true); }
					QgmProjectionSpecification projSpecB = letTupVar.getInput().getProjectionSpecification();
					if (projSpecB != null) { letTupleSize = projSpecB.getTupleSize(true); }
					
					PalTupleGenerator tupGen = new PalDependentMergeJoinOperator(context.getXQueryContext(), tupVars, forIsFirstTupVar, forIsFirstExpr, 
							expr.getComparisonMethod(), 
							forExpr.transform(context.getXQueryContext(), (PalTupleGenerator)null), 
							letExpr.transform(context.getXQueryContext(), (PalTupleGenerator)null),
							returnFor, returnLet, forTupleSize, letTupleSize);
					((PalDependentMergeJoinOperator)tupGen).setLetDependent(selectOp.getForIndependent());
					PalOperator plan = tupGen;
					PalOperator[] inputOps = new PalOperator[2];
					
					// Pop the input operators
					PalOperator letInput = context.pop();
					PalOperator forInput = context.pop();
					((PalDependentMergeJoinOperator)tupGen).setLetInput(letInput);
					((PalDependentMergeJoinOperator)tupGen).setForInput(forInput);
					
		
					// Here the tuple generator is registered after its inputs are set; the hash
					// join pattern registers it before popping them.
					TranslatorHelp.hashTupleGenerator(context, selectOp, tupGen);
					
					// Create a projection operator if needed
					if (projSpec != null) {
						boolean operateOnInputTuples=true;
						plan = new PalProjectOperator (context.getXQueryContext(), projSpec, plan,
								tupGen, operateOnInputTuples);
						
						// Create a CS/CP if needed
						if (projSpec.getContextSize() || projSpec.getContextPosition() || projSpec.getDistinctDocOrder()) {
							plan = new PalDdoCpCsOperator (context.getXQueryContext(), projSpec, plan);
						}
						
						// Add a tuple sorter if it is needed.
						if (projSpec.hasOutputOrdering()) { 
							plan = new PalTupleSortOperator(context.getXQueryContext(), plan, projSpec.getOutputOrdering());
						}
					}	
					
					// Push the new plan into the translation context and
					// indicate that we have translated the plan.
					if (plan != null) {
						context.push(plan);
					} else {
						throw new XQueryException("SelectTransformationPattern [transform] could not transform select");
					}
					currentPlan.setTranslated(true);
				}
			} catch (XQueryException e) {
				throw new  TranslationException(e);
			}
		}
	}
}
