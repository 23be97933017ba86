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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentHashJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Translates a Select implemented as a value hash join over two tuple variables into a
 * PalDependentHashJoinOperator. The join is wrapped by a projection, an optional CS/CP/DDO
 * operator and an optional tuple sort.
 */
public class ValueHashJoinPattern extends AbstractPattern {
	
	public ValueHashJoinPattern () {
		// Any Select node matches the pattern; the remaining conditions are checked in translate.
		PatternNode node = new PatternNode(Select.class);
		super.setParentNode(node);
	}
	
	@Override
	protected void translate (Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException {
		// The current plan must be an untranslated Select operator
		if (currentPlan instanceof Select && !currentPlan.isTranslated()) {
			// Cast the current plan to a Select operator
			Select select = (Select)currentPlan;
			// Make sure that the select isn't being sorted
			if (select.getSortingSpecification() != null) { return; }
			
			// check that it's an value hash join
			if (currentPlan.getImplementation().getOperatorType() != PhysicalOperator.ValueHashJoin) {
				return;
			}
			
			// Make sure that the select only operates on two tuple variables
			if (select.getTupleVariables().size() != 2) { return; }
			
			// check for null predicate
			if (select.getPredicate() == null) { return; }
			
			// Make sure that the select's predicate root is a comparison
			// and that the select qualifies as a value hash join.
			if (!(select.getPredicate().getExpression() instanceof XTCxqueryComparisonExpr)) {
				return;
			}
			// The body below reads two tuple variables and two predicate references by index, so
			// these checks must rule out smaller inputs.
			if (TranslatorHelp.isValueHashJoin(select) == false) {
				return;
			}
			
			try {
				// Pull some information from the Select Operator need
				// to do the transformation.
				ArrayList<QgmTupleVariable> tupVars = select.getTupleVariables();
				QgmExpression predicate = select.getPredicate();
				XTCxqueryComparisonExpr expr = (XTCxqueryComparisonExpr)predicate.getExpression();
				boolean isGeneralComparison = (expr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON);
				// This records the order of the tuple variables as given to the operator,
				// independent of which operand is hashed.
				boolean forIsFirst = tupVars.get(0).isFor();

				
				// Get the tuple variable references of the for and the let
				ArrayList<QgmTupleVariableRef> tupVarRefs = predicate.getTupleVariableRefs();
				// If the first predicate reference belongs to a for variable, it is the for
				// reference and the second is the let reference; otherwise the roles are reversed.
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
				// The walk starts at the reference's parent and climbs to the node directly below
				// the comparison, which is that side's operand.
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
				// When the for side is not independent, the operands are swapped so that forExpr
				// holds the let operand. The same flag is passed to setHashFor below.
				if (select.getForIndependent()) {
					// Do nothing
					forExpr = new QgmExpression(forOperand);
					letExpr = new QgmExpression(letOperand);
				} else {
					// swap!
					letExpr = new QgmExpression(forOperand);
					forExpr = new QgmExpression(letOperand);
				}
				
				QgmProjectionSpecification projSpec = select.getProjectionSpecification();
				boolean returnFor = projSpec.containsTupleVariable(forTupVar.getId());
				boolean returnLet = projSpec.containsTupleVariable(letTupVar.getId());
				
				// Determine the tuple sizes of both inputs
				int forTupleSize = 1;
				int letTupleSize = 1;
				QgmProjectionSpecification projSpecA = forTupVar.getInput().getProjectionSpecification();
				if (projSpecA != null) { forTupleSize = projSpecA.getTupleSize(true); }
				QgmProjectionSpecification projSpecB = letTupVar.getInput().getProjectionSpecification();
				if (projSpecB != null) { letTupleSize = projSpecB.getTupleSize(true); }
				
				PalTupleGenerator tupGen = new PalDependentHashJoinOperator(context.getXQueryContext(), tupVars, forIsFirst,
						isGeneralComparison, forExpr.transform(context.getXQueryContext(), (PalTupleGenerator)null), 
						letExpr.transform(context.getXQueryContext(), (PalTupleGenerator)null),
						returnFor, returnLet, forTupleSize, letTupleSize);

				((PalDependentHashJoinOperator)tupGen).setHashFor(select.getForIndependent());
				TranslatorHelp.hashTupleGenerator(context, select, tupGen);
				
				PalOperator plan = tupGen;
				PalOperator[] inputOps = new PalOperator[2];
				
				// Pop the input operators
				PalOperator letInput = context.pop();
				PalOperator forInput = context.pop();
				((PalDependentHashJoinOperator)tupGen).setLetInput(letInput);
				((PalDependentHashJoinOperator)tupGen).setForInput(forInput);
				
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
						// Here the sort is added whenever an ordering exists, with no check of
						// whether the join already yields that order.
						plan = new PalTupleSortOperator(context.getXQueryContext(), plan, projSpec.getOutputOrdering());
					}
				}	
				
				// Push the new plan into the translation context and
				// indicate that we have translated the plan.
				if (plan != null) {
					context.push(plan);
				} else {
					throw new TranslationException("ValueHashJoinPattern [transform] could not transform select");
				}
				// The plan is marked as translated only after its operator is pushed.
				currentPlan.setTranslated(true);
			} catch (XQueryException e) {
				throw new TranslationException(e);
			}
		}
	}
}
