/*
 * Translates a Set plan into a PAL union, except or intersect tuple generator chosen by its set
 * mode. One input per tuple variable is popped from the translation context, and the generator is
 * pushed back as the translated plan. Each tuple variable's input projection specification that
 * exists is given a one-entry output ordering before the inputs are attached.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.n_ary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExceptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalIntersectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

public class SetPattern extends AbstractPattern
{
	/**
	 * Matches any Set node regardless of its children.
	 */
	public SetPattern()
	{
		PatternNode sj = new PatternNode(Set.class);
		super.setParentNode(sj);
	}

	/**
	 * Translates a Set operator to a PAL union, except or intersect operator.
	 */
	@Override
	protected void translate(Plan currentPlan, TranslationContext context,
			ArrayList<Plan> results) throws TranslationException {	
		try {
			if (currentPlan instanceof Set)
			{			
				Set setOp = (Set)currentPlan;
				
				ArrayList<QgmTupleVariable> tupVars = setOp.getTupleVariables();
				PalOperator plan = null;
				PalTupleGenerator tupGen = null;
				
				// Each supported mode maps to one generator; any other mode raises an exception
				// before inputs are popped.
				if (setOp.getSetMode() == QgmSetOp.SetMode.UNION)
				{
					tupGen = new PalUnionOperator(context.getXQueryContext(), tupVars);
					plan = tupGen;
				}
				else if (setOp.getSetMode() == QgmSetOp.SetMode.DIFFERENCE)
				{
					tupGen = new PalExceptOperator(context.getXQueryContext(), tupVars);
					plan = tupGen;
				}
				else if (setOp.getSetMode() == QgmSetOp.SetMode.INTERSECTION) {
					tupGen = new PalIntersectOperator(context.getXQueryContext(), tupVars);
					plan = tupGen;
				}
				else
					throw new XQueryException("Unknown set operator " + setOp.getSetMode());

				TranslatorHelp.hashTupleGenerator(context, currentPlan, tupGen);
				for (QgmTupleVariable tupVar : tupVars)
				{
					// Every input that has a projection specification gets a new one-entry output
					// ordering; inputs without one are skipped.
					QgmProjectionSpecification projSpec = tupVar.getInput().getProjectionSpecification();
					if (projSpec != null)
						projSpec.setOutputOrdering(new int[1]);
				}
				
				if (plan != null) {
					// set the inputs
					int noChildren = setOp.getTupleVariables().size();

					// compile inputs
					PalOperator[] inputs = new PalOperator[noChildren];
					PalOperator qep;
					// Filling from the last slot keeps inputs in tuple variable order: the context
					// top becomes the last input.
					for (int i = noChildren - 1; i >= 0; i--) {
						qep = context.pop();
						inputs[i] = PIPELINED_MERGING ? new PalExecutionOperator(context
								.getXQueryContext(), qep) : qep;
					}
					
					((PalAbstractTupleGenerator)plan).setInputOperators(inputs);
										
					// The generator itself is the pushed plan; no projection is layered over set
					// results here.
					context.push(plan);
					currentPlan.setTranslated(true);
				}
				else
					throw new XQueryException("SelectTransformationPattern [transform] could not transform select");

			}
		} catch (XQueryException e) {
			// Failures, including an unknown set mode, reach the translator as a
			// TranslationException.
			throw new TranslationException(e);
		}		
	}

}
