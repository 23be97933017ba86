/*
 * Turns a non-attribute sequence access implemented as a DocumentIndexScan into a document
 * partition scan, topped in order by select, projection and context or duplicate handling. Plans
 * that are already translated or do not match return silently, while a sorting specification
 * raises a TranslationException. The scan is registered through TranslatorHelp.hashTupleGenerator
 * before operators are stacked on it. The finished tree is pushed onto the translation context,
 * optionally inside an execution operator.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalDocumentPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class SequenceAccessDocScanPattern extends AbstractAccessPattern {

	@Override
	protected void translate(Plan currentPlan, TranslationContext context,
            				final ArrayList<Plan> results) throws TranslationException {
		
		// Already-translated plans are skipped, so applying the pattern again pushes nothing
		// twice.
		if(currentPlan.isTranslated())return;
		// The cast comes before any type check, so callers must supply an Access plan here.
		Access access = (Access) currentPlan;
	    if (access.getAccessType()!= Access.AccessType.SEQUENCE || access.isAttributeSequenceAccess())
	    	return;
		if(currentPlan.getImplementation().getOperatorType() != PhysicalOperator.DocumentIndexScan)
	    	return;
		// get all neccessary components from all globally visible data structures
	    QgmExpression predicate = null;
	    QgmSortingSpecification sortSpec = null;
	    QgmProjectionSpecification projSpec = null;
	    if (access.getPredicate() != null) {
	    	predicate = access.getPredicate();
	    }
	    // A sorting specification on this access is reported as an error instead of being skipped.
	    if (access.getSortingSpecification() != null) {
          	throw new TranslationException("SequenceAccessDocScanPattern Sorting not allowed on access operator");
	    }
	    if (access.getProjectionSpecification() != null) {
	    	projSpec = access.getProjectionSpecification();
	    }
	    NodeTest nodeTest = access.getNodeTest();
	    PalOperator qep = null;
	    PalTupleGenerator tupleGenerator = new PalDocumentPartitionScan(context
	            .getXQueryContext(), access.getCollection(), nodeTest);
	    // The scan is handed to TranslatorHelp.hashTupleGenerator together with this plan before
	    // any operator is stacked on it.
	    TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);
	    qep = tupleGenerator;
		// add remaining operators in the following order: select - project - dupelim
		try {
			// The select applies directly to the scan, so the predicate sees unprojected tuples;
			// projection and DdoCpCs then follow in that order.
			if (predicate != null && qep != null) {
		    	qep = new PalSelectOperator(context.getXQueryContext(), predicate, qep,
		            tupleGenerator, true);
			}
		    if (projSpec != null) {
		         if (projSpec.getOutputExpressions().size() > 0) {
		        	 qep = new PalProjectOperator(context.getXQueryContext(), projSpec, qep,
		                  tupleGenerator, true);
		         }
		         if (projSpec.getContextSize() || projSpec.getContextPosition()
		                  || projSpec.getDistinctDocOrder()) {
		           qep = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec, qep, access.isReverseAxis());
		          }
		      }
		} catch (XQueryException e) {
			// An XQueryException from building the select or projection becomes a
			// TranslationException.
			throw new TranslationException(e);
		}
		// After an optional execution wrapper, the tree is pushed and the logical plan is marked
		// translated.
		if (qep != null) {
			if (PIPELINED_SCAN)
				qep = new PalExecutionOperator(context.getXQueryContext(), qep);
			context.push(qep);
			currentPlan.setTranslated(true);
		}
	}
}
