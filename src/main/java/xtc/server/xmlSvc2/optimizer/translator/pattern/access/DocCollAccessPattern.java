/*
 * Translates a collection access that has no predicate, sorting or projection into a document
 * access operator for the access's evaluated name. The operator is pushed on the translation
 * context and the plan is marked translated; any other plan is left untouched.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocumentAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;

/**
 * Implementation and translation of the Plan Operator Access.
 * 
 */
public class DocCollAccessPattern extends AbstractAccessPattern {

	protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException {
		// The instanceof test lets non-Access plans pass through without a cast failure.
		if ((currentPlan instanceof Access) && (isCollectionAccess((Access) currentPlan))) {
			Access access = (Access) currentPlan;
			PalTupleGenerator tupleGenerator = null;
			tupleGenerator = new PalDocumentAccessOperator(context.getXQueryContext(), access.getEvaluatedName());
			context.push(tupleGenerator);
			currentPlan.setTranslated(true);
		}
	}
	
	/**
	 * Any predicate, sorting or projection disqualifies the access, even when the plan itself
	 * reports a collection access.
	 */
	private boolean isCollectionAccess(Access access) {
		if (access.getPredicate() != null) return false;
		if (access.getSortingSpecification() != null) return false;
		if (access.getProjectionSpecification() != null) return false;
		return access.isCollectionAccess();
	}
}
