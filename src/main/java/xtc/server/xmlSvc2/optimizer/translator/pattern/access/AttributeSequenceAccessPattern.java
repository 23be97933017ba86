/*
 * Builds the operator chain for a sequence access over attributes. A document partition scan feeds
 * an attribute navigational operator, which may be wrapped by a select for the predicate. The
 * projection specification can then add a project operator and a distinct-document-order/context
 * operator. The top of the chain is pushed on the translation context and the plan is marked
 * translated, so a later call on the same plan does nothing. Plans that carry a sorting
 * specification are rejected with an exception.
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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAttributeNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalDocumentPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Translates an attribute sequence access into an attribute navigational operator,
 * optionally followed by a select operator for the predicate and the operators of the projection
 */
public class AttributeSequenceAccessPattern extends AbstractAccessPattern {

	protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException {
		if (currentPlan.isTranslated()) return;
		Access access = (Access) currentPlan;
		// The plan is cast to Access without a check, so only Access plans may reach here; content
		// and CAS index-scan implementations are skipped.
		if (access.getAccessType() != Access.AccessType.SEQUENCE || !access.isAttributeSequenceAccess() || access.getImplementation().getOperatorType() == PhysicalOperator.ContentIndexScan || access.getImplementation().getOperatorType() == PhysicalOperator.CasIndexScan)
			return;

		PalOperator rootSequenceOp = null;

	    QgmExpression predicate = null; 
	    QgmSortingSpecification sortSpec = null; 
	    QgmProjectionSpecification projSpec = null;

	     
	    if (access.getPredicate() != null) 
	      predicate = access.getPredicate();
	    // Sorting is checked before any operator is built, so a rejected plan leaves the context
	    // untouched.
	    if (access.getSortingSpecification() != null)
	      throw new TranslationException("AttributeSequenceAccessPattern Sorting not allowed on access operator");
	    if (access.getProjectionSpecification() != null)
	      projSpec = access.getProjectionSpecification();
	     
	    NodeTest nodeTest = ((Access) currentPlan).getNodeTest();

	    PalOperator qep = null;
			
	    PalDocumentPartitionScan ciProvider = null;
	    ciProvider = new PalDocumentPartitionScan(context.getXQueryContext(),access.getCollection(), nodeTest);

	    PalTupleGenerator tupleGenerator = null;
	    // The navigational operator reads from the partition scan and is the tuple generator that
	    // the select and project operators are also given.
	    tupleGenerator = new PalAttributeNavigationalOperator(context.getXQueryContext(), nodeTest, ciProvider);
	    // The generator is registered in the context against this access plan through
	    // TranslatorHelp.
	    TranslatorHelp.hashTupleGenerator(context, access, tupleGenerator);
	    rootSequenceOp = tupleGenerator;
	    qep = rootSequenceOp;
	    
	    try {
	    	if (predicate != null && qep != null) {
	    		qep = new PalSelectOperator(context.getXQueryContext(), predicate, qep, tupleGenerator, true);
	    	}
	    	// The projection follows the select, as for the other sequence accesses.
	    	if (projSpec != null) {
	    		if (projSpec.getOutputExpressions().size() > 0)
	    			qep = new PalProjectOperator(context.getXQueryContext(), projSpec, qep, tupleGenerator, true);
	    		// Added when the projection asks for context size, context position or distinct
	    		// document order; the access's reverse-axis flag is passed along.
	    		if (projSpec.getContextSize() || projSpec.getContextPosition() || projSpec.getDistinctDocOrder())
	    			qep = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec, qep, access.isReverseAxis());
	    	}
		}
	    catch (XQueryException e) {
	    	// Errors from building the operators are rethrown as translation errors.
	    	throw new TranslationException(e);
	    }
		
		context.push(qep);
	    currentPlan.setTranslated(true);
	}
}
