/*
 * Translates a single-document root access into a document access operator named by the access's
 * evaluated name, and pushes that operator on the translation context.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocumentAccessOperator;

/**
 * Translates a document root access of a single document into a document access operator
 */
public class DocumentRootAccessPattern extends AbstractAccessPattern {
	
	protected void translate(Plan plan, TranslationContext context, ArrayList<Plan> results) {
		// Plans already translated are skipped; the plan is then cast to Access without a check,
		// so only Access plans may reach here.
		if (plan.isTranslated()) return;
		Access access = (Access) plan;
		// All three must hold: a root-access implementation, the DOCUMENT access type, and not a
		// collection access.
		if (access.getImplementation().getOperatorType() == PhysicalOperator.DocumentRootAccess
				&& access.getAccessType() == Access.AccessType.DOCUMENT
				&& !access.isCollectionAccess()){
			PalOperator operator = new PalDocumentAccessOperator(context.getXQueryContext(), access.getEvaluatedName());
			context.push(operator);
			plan.setTranslated(true);
		}
	}
}
