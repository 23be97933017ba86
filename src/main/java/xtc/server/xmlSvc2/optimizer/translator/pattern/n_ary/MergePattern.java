/*
 * Translates a Merge plan into a PalMergeOperator fed by one compiled input per tuple variable,
 * popped from the translation context. Selection, sort-and-project or projection,
 * distinct-order/context and output-ordering operators are layered on top, and the result is
 * pushed back. Before building, the first merge group is adjusted for index-access children and
 * the position of the first outer tuple variable is found. Two branches build the merge: one when
 * every tuple variable referenced by the projection appears in the sort specification, and a
 * general one otherwise.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalMergeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Pattern to translate a Merge operator
 *
 */
public class MergePattern extends AbstractPattern
{
	/**
	 * Matches any Merge node regardless of its children.
	 */
	public MergePattern()
	{
		PatternNode node = new PatternNode(Merge.class);
		
		super.setParentNode(node);
	}

	/**
	 * Translates a Merge operator to a PalMergeOperator based plan.
	 */
	@Override
	protected void translate(Plan currentPlan, TranslationContext context,
			ArrayList<Plan> results) throws TranslationException {	
		
		if (currentPlan instanceof Merge)
		{
			try {
				// get the merge
				Merge mergeOp = (Merge)currentPlan;
				QgmExpression predicate = null;
				QgmSortingSpecification sortSpec = null;
				QgmProjectionSpecification projSpec = null;
				QgmMergeSpecification mergeSpec = null;

				// get the components of the merge
				if (mergeOp.getPredicate() != null)
					predicate = mergeOp.getPredicate();

				// get the sorting specification
				if (mergeOp.getSortingSpecification() != null)
					sortSpec = mergeOp.getSortingSpecification();

				// get the projection specification
				if (mergeOp.getProjectionSpecification() != null)
					projSpec = mergeOp.getProjectionSpecification();
				
				// get the merge specification
				mergeSpec = mergeOp.getMergeSpecification();
				// A merge specification is mandatory; without it translation fails with a
				// TranslationException.
				if (mergeSpec == null)
					throw new XQueryException("No merge specification found");
				
				ArrayList<QgmTupleVariable> tupVars = mergeOp.getTupleVariables();
				
				// handle cases where the start of the merge is index access
								
				ArrayList<int[]> mergePositions = mergeSpec.getMergeGroups();
				// For each child i that is an IndexAccess, entry i of the first merge group is set
				// to 0; for children [Access, IndexAccess], group 0 gets index 1 set to 0.
				for (int i = 0; i < mergeOp.getChildren().size(); i++) {
					Plan plan = mergeOp.getChildren().get(i);
					if (plan instanceof IndexAccess)
						mergePositions.get(0)[i] = 0; 
				}
				
				// find the outer position
				int outerPosition = -1;
				// outerPosition stays -1 when no tuple variable is outer; otherwise it is the
				// index of the first outer one.
				for ( int i = 0; i < tupVars.size(); i++){
					if (tupVars.get(i).isOuter()) {
						outerPosition = i;
						break;
					}
				}
				
				// generate code
				PalOperator plan = null;
				boolean projectionContainedInSort = true;
				boolean compiled = false;
				ArrayList<QgmTupleVariable> sortInputTupVars = null;				
				if (sortSpec != null)
				{
					ArrayList<QgmExpression> projExpr = projSpec.getOutputExpressions();
					sortInputTupVars = new ArrayList<QgmTupleVariable>();
					for (QgmExpression expr : projExpr)
					{
						// extract tuple variable refs
						ArrayList<QgmTupleVariableRef> tupVarRefs = expr.getTupleVariableRefs();
											
						for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
							// Any projected reference missing from the sort specification clears
							// the flag; the break leaves only that expression's reference loop.
							if (!sortSpec.containsTupVarRef(tupVarRef))
							{
								projectionContainedInSort = false;
								break;
							}
							sortInputTupVars.add(tupVarRef.getTupleVariable());
						}
					}
					
					if (projectionContainedInSort)
					{
						compiled = true;
						PalTupleGenerator tupleGenerator = null;
						// In this path the inputs are popped from the context and set on the
						// merge as well.
						tupleGenerator = new PalMergeOperator(context.getXQueryContext(), tupVars, mergeSpec, mergePositions, outerPosition);
						plan = tupleGenerator;
						TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);
						int noInputs = tupVars.size();
						PalOperator[] inputOps = new PalOperator[noInputs];
						// Slots are filled from the end, so the operator on top of the context
						// becomes the last input; with three inputs, successive pops land in slots
						// 2, 1, 0.
						for (int i = noInputs-1; i >= 0; i--){
							PalOperator qep = context.pop();
							// With PIPELINED_MERGING set, each input is wrapped in a
							// PalExecutionOperator before the merge sees it.
							inputOps[i] = PIPELINED_MERGING ? new PalExecutionOperator(context.getXQueryContext(), qep) : qep;
						}
						((PalAbstractTupleGenerator)plan).setInputOperators(inputOps);
						if (predicate != null && plan != null)
							plan = new PalSelectOperator(context
							.getXQueryContext(), predicate, plan, tupleGenerator, true, tupVars);
				
						// One operator here both sorts and projects, so no separate projection
						// follows in this branch.
						plan = new PalSortProjectOperator(context.getXQueryContext(), sortSpec,
								projSpec, plan, tupleGenerator, true);
					}
				}
				// General branch: used when there is no sort specification or the projection reads
				// variables outside it.
				if (!compiled){
					PalTupleGenerator tupleGenerator = null;
					boolean operatesOnInputTuples = true;
					tupleGenerator = new PalMergeOperator(context.getXQueryContext(), tupVars, mergeSpec, mergePositions, outerPosition);
					plan = tupleGenerator;
					TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);
					
					// set the input operators of the merge
					int noInputs = tupVars.size();
					PalOperator[] inputOps = new PalOperator[noInputs];
					PalOperator qep;		
					for (int i = noInputs-1; i >= 0; i--){
						qep = context.pop();
						inputOps[i] = PIPELINED_MERGING ? new PalExecutionOperator(context.getXQueryContext(), qep) : qep;
					}
					
					((PalAbstractTupleGenerator)plan).setInputOperators(inputOps);
					
					if (predicate != null && plan != null)
						plan = new PalSelectOperator(context
								.getXQueryContext(), predicate, plan, tupleGenerator, operatesOnInputTuples, tupVars);

					// Sorting with projection takes precedence; otherwise a plain projection is
					// added only when a projection specification exists.
					if (sortSpec != null && plan != null)
						plan = new PalSortProjectOperator(context.getXQueryContext(), sortSpec,
								projSpec, plan, tupleGenerator, operatesOnInputTuples);
					else
						if (projSpec != null)
							plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan, tupleGenerator, operatesOnInputTuples);
				}
				
				// there might be more info (ctx size etc.) needed
				if (projSpec.getContextSize()
						|| projSpec.getContextPosition()
						|| projSpec.getDistinctDocOrder())
					plan = new PalDdoCpCsOperator(context
							.getXQueryContext(), projSpec, plan);
				
				// The tuple sort is applied last, outermost over any distinct-order or context
				// wrapper.
				if (projSpec.hasOutputOrdering())
					plan = new PalTupleSortOperator(context.getXQueryContext(), plan, projSpec.getOutputOrdering());
				
				// Push and mark only once a plan exists; the flag lets the translator skip this
				// Merge afterwards.
				if (plan != null){
					context.push(plan);
					currentPlan.setTranslated(true);
				}
				else
				{
					throw new TranslationException("Could not translate the Merge plan");
				}
			} catch (XQueryException e) {
				// Compiler errors are rethrown as a TranslationException with the cause attached.
				throw new TranslationException("Could not translate the merge plan", e);
			}
		}
	}
}
