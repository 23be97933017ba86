/*
 * Turns an IndexAccess plan implemented as a path index scan into a PalPathIndexScan. The scan is
 * built with a path filter and with the plan's predicate transformed into a PAL expression. It is
 * registered in the context and then wrapped by parent resolution, by a DdoCpCs operator for PCR
 * clustering, and by an execution operator when pipelining. The result is pushed on the context.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.ParentResolutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalPathIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;

/**
 * Translates a path index access into a PathIndexScan operator
 * 
 */

public final class IndexAccessToPathIndexScanPattern extends AbstractIndexAccessPattern {

	protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException{
		// Any other plan class or implementation type is ignored.
		if ((!(currentPlan instanceof IndexAccess)) || (currentPlan.getImplementation().getOperatorType() != PhysicalOperator.PathIndexScan)) return;
		try {
			PalTupleGenerator pathIndexScan = null;
			IndexAccess access = (IndexAccess) currentPlan;
			
			SingleIdxDefinition idxDef = access.getSingleIdxDef();
			
			Collection<?> collection = access.getCollection();
			XTCtransaction transaction = context.getXQueryContext().getTransaction();
		    Filter filter = null;


			collection.getDictionary();

			try {
				// The path filter is built from the path text that is also passed to the scan; its
				// DocumentException is rethrown as XQueryException and then as a translation
				// error.
				filter = collection.getIndexController().createPathFilter(transaction, access.getPathExpr().toString());
			} catch (DocumentException e) {
				throw new XQueryException(e);
			}
			PalExpression transformedPredicate = null;
			// The predicate is transformed with a null tuple generator; with no predicate, the
			// scan gets null instead.
			if (access.getPredicate() != null)
				transformedPredicate = access.getPredicate().transform(context.getXQueryContext(), (PalTupleGenerator)null);
			pathIndexScan = new PalPathIndexScan(context.getXQueryContext(), access.getCollection(), idxDef, access.getPathExpr().toString(), filter, transformedPredicate);
			TranslatorHelp.hashTupleGenerator(context, currentPlan, pathIndexScan);

			PalOperator op = pathIndexScan;
			if (op != null) {
				if (access.isReturnsLeft())
					op = new ParentResolutionOperator(op, context.getXQueryContext(), access.isFullJoin());
				// Unlike the CAS pattern, this wrapper is added for PCR clustering whether or not
				// a projection exists, and this pattern builds no projection operator.
				if (access.getSingleIdxDef().getClustering() == IndexBuilder.Clustering.PCR)
					op = new PalDdoCpCsOperator(context.getXQueryContext(), op);
			    if (PIPELINED_SCAN) 
			    	op = new PalExecutionOperator(context.getXQueryContext(), op);
				context.push(op);
				currentPlan.setTranslated(true);
			}
		} catch (XQueryException e) {
			throw new TranslationException(e);
		}
	}
}
