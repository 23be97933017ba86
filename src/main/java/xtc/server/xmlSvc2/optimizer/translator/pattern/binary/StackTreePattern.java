package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;
import java.util.TreeSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarIdComparator;

/**
 * Translates a structural join implemented as a stack tree join into a chain of PAL operators:
 * stack tree join, projection, an optional context size/position operator and an optional tuple
 * sort. It pops two operators from the translation context and pushes one.
 */
public class StackTreePattern extends AbstractStructJoinPattern {

	@Override
	protected void translate (Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException {
		// A translated plan has already consumed its inputs from the context, so translating it
		// again would pop the wrong operators.
		if (currentPlan.isTranslated()) { return; }
		
		// The current plan must be a structural Join.
		StructuralJoin join = (StructuralJoin)currentPlan;
		join.getChildren();
		
		// The implementation must be a stack tree join
		// and the translation context must
		// have at least two elements in the stack.
		if (join.getImplementation().getOperatorType() != PhysicalOperator.StackTree ||
				context.getSize() < 2) { return; }
		
		try {
			// Get all the needed helper info for the transformation
			QgmProjectionSpecification projSpec = join.getProjectionSpecification();
			QgmExpression predicate = join.getPredicate();
			ArrayList<QgmTupleVariable> tupVars = join.getTupleVariables();
			
			// The first operand is B and the second operand is A
			QgmTupleVariable tupVarA = tupVars.get(1);
			QgmTupleVariable tupVarB = tupVars.get(0);
			
			// The first tuple variable reference in the predicate is B, the second is A
			ArrayList<QgmTupleVariableRef> tupVarRefs = predicate.getTupleVariableRefs();
			QgmTupleVariableRef predTupVarRefA = tupVarRefs.get(1);
			QgmTupleVariableRef predTupVarRefB = tupVarRefs.get(0);
			
			// Which Input Tuple to Return
			boolean returnA = join.getReturns(StructuralJoin.InputType.A);
			boolean returnB = join.getReturns(StructuralJoin.InputType.B);
			// Set up the needed flags and operators for the pal tree
			// join code.
			int aTupleSize = join.getTupleSize(StructuralJoin.InputType.A);
			int bTupleSize = join.getTupleSize(StructuralJoin.InputType.B);
			
			// Determine the stack tree code type
			// If we need to add a tuple sorter and determine the
			// order in which the stack must be navigated.
			boolean rtlOrder = false;
			// The sorter is added by default and is dropped only when the output ordering is shown
			// to be covered by the order the join produces.
			boolean addTupleSortOperator = true;
			// When only A is returned, the stack is navigated root-to-leaf. The sorter is dropped
			// only if the ordering covers every position of A's tuple and nothing else.
			if (returnA && !returnB) {
				rtlOrder = true;
				if (projSpec.hasOutputOrdering()) {
					// if the return ordering references on the A tuple variable
					// in the input expressions then we do not need to add
					// to add the tuple sorter.
					if (orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), tupVarA, aTupleSize)) {
						addTupleSortOperator = false;
					}
				}
			} else if (!returnA && returnB) {
				rtlOrder = false;
				if (projSpec.hasOutputOrdering()) {
					// if the return ordering references on the B tuple variable
					// in the input expressions then we do not need to add
					// to add the tuple sorter.
					if (orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), tupVarB, bTupleSize)) {
						addTupleSortOperator = false;
					}
				}
			} else {
				// Default order
				rtlOrder = false;
				// Use root-to-leaf order if the join requires it.
				if (join.getRootLeafOrder()) {
					// A root-to-leaf requirement takes precedence, and the sorter stays in place
					// whenever an output ordering exists.
					rtlOrder = true;
				}
				// Check what the ordering is and see if we can avoid
				// adding the tuple sorter.
				// first make sure that the return specification does not
				// order on both tuple variables.
				else if (projSpec.hasOutputOrdering() && !orderingReferencesOverlap(projSpec.getOutputOrdering(), projSpec.getOutputExpressions())) {
					
					// It does not reference both tuple variables in different
					// dimensions of the ordering specification.
					// Determine if it references A only
					boolean tupVarAcomplete = orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), tupVarA, aTupleSize);
					// If both or neither are complete, the flags keep their defaults:
					// left-to-right navigation with a sorter.
					boolean tupVarBcomplete = orderingReferencesCompletely(projSpec.getOutputOrdering(), projSpec.getOutputExpressions(), tupVarB, bTupleSize);
					
					// If it references one and not the other then we can order on that tuple
					// variable.
					if (tupVarAcomplete && !tupVarBcomplete) {
						rtlOrder = true;
						addTupleSortOperator = false;
					} else if (tupVarBcomplete && !tupVarAcomplete) {
						rtlOrder = false;
						addTupleSortOperator = false;
					}
				}
			}
			
			// Finally we are ready to create the physical
			// operator to be placed in the plan
			PalStackTreeOperator stackTreeOp = null;
			
			// The operator is built before the inputs are popped; the inputs are attached to it
			// later through setInputOperators.
			stackTreeOp = new PalStackTreeOperator (context.getXQueryContext(), tupVars,
					join.getAxis(),	tupVarA.isOuter(), tupVarB.isOuter(), returnA,
		        	returnB, predTupVarRefA.getProjectionMask(), predTupVarRefB.getProjectionMask(), 
		        	aTupleSize, bTupleSize, rtlOrder);
			stackTreeOp.setEstimatedOutput(join.getOutputCardinality());
			PalOperator plan = restoreInputOrder(context, join, stackTreeOp, bTupleSize, aTupleSize);
			
			// Create the projection operator
			boolean operateOnInputTuples=true;
			// The projection wraps the join and also gets the join itself as the source of input
			// tuples, so it works on the join's input tuples.
			plan = new PalProjectOperator (context.getXQueryContext(), projSpec, plan,
					stackTreeOp, operateOnInputTuples);
			
			// Create a DDO/CS/CP if needed (a join whose inputs a rewrite rotated may repeat nodes)
			if (projSpec.getContextSize() || projSpec.getContextPosition() || join.isDdo()) {
				plan = new PalDdoCpCsOperator (context.getXQueryContext(), projSpec, plan);
			}
			
			// Add a tuple sorter if it is needed.
			if (addTupleSortOperator && projSpec.hasOutputOrdering()) { 
				plan = new PalTupleSortOperator(context.getXQueryContext(), plan, projSpec.getOutputOrdering());
			}

			// Pop the Left and Right operands and add them
			// to the current Plan
			PalOperator rightInput = context.pop();
			PalOperator leftInput = context.pop();
			PalOperator[] inputs = new PalOperator[2];
			inputs[0] = leftInput;
			inputs[1] = rightInput;
			stackTreeOp.setInputOperators(inputs);
			// Only the outermost operator is pushed, so the context shrinks by one entry.
			context.push(plan);
			currentPlan.setTranslated(true);
		} catch (XQueryException e) {
			throw new  TranslationException(e);
		}
	}

	/**
	 * Returns true only if every tuple variable reference in the ordered projection expressions
	 * belongs to tupVar (compared by identity), and the projection masks of those references cover
	 * every position from 0 to tupleSize-1. For example, with tupleSize 2, masks {0,1} give true
	 * and {0} gives false. Masks at tupleSize or above are ignored. Each orderSpec entry is an
	 * index into projExpressions.
	 */
	public static boolean orderingReferencesCompletely(int[] orderSpec, ArrayList<QgmExpression> projExpressions, QgmTupleVariable tupVar, int tupleSize) {
		TreeSet<Integer> referencedPositions = new TreeSet<Integer>();
		
		for (int i = 0; i < orderSpec.length; i++) {
			// Get the projection expression referenced in the
			// current ordering dimension
			QgmExpression expr = projExpressions.get(orderSpec[i]);
			for (QgmTupleVariableRef tupVarRef : expr.getTupleVariableRefs()) {
				
				// If this tuple variable reference is not related to the tuple variable that
				// we are currently checking then we cannot reference completely the parameter
				// tuple variable.
				if (tupVarRef.getTupleVariable() != tupVar) { return false; }
				referencedPositions.add(tupVarRef.getProjectionMask());
			}
		}
		
		for (int i = 0; i < tupleSize; i++) {
			if (!referencedPositions.contains(i)) { return false; }
		}
		return true;
	}
	
	/**
	 * Returns false only if the ordered expressions reference exactly one distinct tuple variable,
	 * with distinctness decided by TupVarIdComparator. An empty ordering, or one whose expressions
	 * reference no tuple variable, counts as overlapping.
	 */
	public static boolean orderingReferencesOverlap(int[] orderSpec, ArrayList<QgmExpression> projExpressions) {
		TreeSet<QgmTupleVariable> tupVars = new TreeSet<QgmTupleVariable>(new TupVarIdComparator());
		
		for (int i = 0; i < orderSpec.length; i++) {
			// Get the projection expression referenced in the
			// current ordering dimension
			QgmExpression expr = projExpressions.get(orderSpec[i]);
			for (QgmTupleVariableRef tupVarRef : expr.getTupleVariableRefs()) {
				tupVars.add(tupVarRef.getTupleVariable());
			}
		}
		
		// Unless exactly one tuple variable is referenced,
		// the ordering overlaps.
		if (tupVars.size() != 1) { return true; }
		return false;
	}
}
