/*
 * Turns an IndexAccess plan implemented as a CAS index scan into a sorted PalCasIndexScan. Its
 * output is then optionally projected, parent-resolved, deduplicated and pipelined, and pushed on
 * the translation context. translateToCasIdxScan picks the key bounds. A between expression takes
 * precedence and gives typed lower and upper keys, while a binary comparison takes the bounds
 * already held by the plan. Those bounds live in instance fields, so they carry over between
 * translations on the same pattern object.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;
import java.util.List;

import xtc.driver.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBetweenExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.ParentResolutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalCasIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * Translates CAS index accesses into CasIndexScan operators
 * 
 */

public class IndexAccessToCasIndexScanPattern extends AbstractIndexAccessPattern {

	protected void translate(Plan currentPlan, TranslationContext context, ArrayList<Plan> results) throws TranslationException {
		// Only IndexAccess plans implemented as CasIndexScan are handled; any other plan is
		// ignored.
		if ((!(currentPlan instanceof IndexAccess)) || currentPlan.getImplementation().getOperatorType() != PhysicalOperator.CasIndexScan) return;
		try {
			PalTupleGenerator tupleGenerator = null;
			IndexAccess accessOp = (IndexAccess) currentPlan;
			
		    QgmProjectionSpecification projSpec = accessOp.getProjectionSpecification();
			
		    SingleIdxDefinition idxDef = accessOp.getSingleIdxDef();
		    // Usage statistics are counted only when the index definition exists and carries them.
		    if (idxDef != null && idxDef.hasAIStats())
		    	idxDef.getAIStats().incrementPalUsage();

		    tupleGenerator = translateToCasIdxScan(context, accessOp, idxDef);
			
			PalOperator plan = tupleGenerator;

			if (projSpec != null) {
				if (projSpec.getOutputExpressions().size() > 0) 
					plan = new PalProjectOperator(context.getXQueryContext(), projSpec, plan, tupleGenerator, true);
				// Context size, context position or distinct document order each call for this
				// wrapper. It always gets false here, where the attribute sequence pattern passes
				// the access's reverse-axis flag.
				if (projSpec.getContextSize() || projSpec.getContextPosition() || projSpec.getDistinctDocOrder())
					plan = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec, plan, false);
			}
			// The bare tuple generator, not the wrapped chain, is registered against the plan.
			TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);
			if (tupleGenerator != null) {
			    PalOperator output = plan;
			    if (accessOp.isReturnsLeft())
			    	output = new ParentResolutionOperator(output, context.getXQueryContext(), false);
			    // For PCR-clustered indexes with no projection, a DdoCpCs operator is added on top
			    // of the output.
			    if (projSpec == null && accessOp.getSingleIdxDef().getClustering() == IndexBuilder.Clustering.PCR)
			    	output = new PalDdoCpCsOperator(context.getXQueryContext(), output);
			    // PIPELINED_SCAN, which is not declared in this class, adds an execution operator
			    // as the outermost wrapper.
			    if (PIPELINED_SCAN) 
			    	output = new PalExecutionOperator(context.getXQueryContext(), output);
			    context.push(output);
			    currentPlan.setTranslated(true);
			}
		} catch (XTCexception e) {
			// All three checked exception types map to the same translation error, with the cause
			// kept.
			throw new TranslationException("Error while mapping an index access onto a CasIndexScan operator.", e);
		} catch (XQueryException e) {
			throw new TranslationException("Error while mapping an index access onto a CasIndexScan operator.", e);
		} catch (DocumentException e) {
			throw new TranslationException("Error while mapping an index access onto a CasIndexScan operator.", e);
		}
	}

	/**
	 * Bounds and inclusiveness for the scan, kept on the instance. Only a binary predicate sets
	 * them, so with no usable predicate the scan gets the values left by an earlier call, or null
	 * bounds and inclusive flags on the first call.
	 */
	private PalItem min = null;
	private PalItem max = null;
	private boolean minIncl = true;
	private boolean maxIncl = true;

	private PalTupleGenerator translateToCasIdxScan(TranslationContext context, IndexAccess accessOp, SingleIdxDefinition idxDef) throws XTCexception, XQueryException, DocumentException {
		QgmExpression predicate = accessOp.getPredicate();
		Collection<?> collection = accessOp.getCollection();
		
		PalTupleGenerator casIdxScan = null;
		QgmOperator expression = predicate != null ? predicate.getExpression() : null;
		
	    String queryString;
	    Filter<?> filter = null;

	    // The path is turned into its path-synopsis form using the transaction and the collection
	    // dictionary.
	    queryString = accessOp.getPathExpr().getPathForPathSynopsis(context.getXQueryContext().getTransaction(), collection.getDictionary());
	    String translatedQueryString = accessOp.getPathExpr().toString();
	    
	    // For an attribute index, the vocabulary ID of the last step's name is appended as an
	    // attribute step: synopsis text P with ID 7 becomes "P/@7".
	    if (idxDef.isAttributeIndex()) {
	      List<SimplePathExpr.Step> list = accessOp.getPathExpr().getSteps();
	      SimplePathExpr.Step last = list.get(list.size() - 1);
	      int vocId = collection.getDictionary().getVocabularyID(context.getXQueryContext().getTransaction(), last.getElementName());
	      queryString = queryString + "/" + '@' + vocId;
	    }
	    
	    
		try {
			// The CAS filter is built from the plain path text, the same text given to the scan;
			// its DocumentException is rethrown as XQueryException.
			filter = collection.getIndexController().createCASFilter(context.getXQueryContext().getTransaction(),	accessOp.getPathExpr().toString());
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
			
		if (accessOp.getBetweenExpr() != null) {
			// this has precedence if the binary expr is also available
			expression = accessOp.getBetweenExpr();
		}
		
		if (expression instanceof XTCxqueryBetweenExpr) {
			XTCxqueryBetweenExpr betExpr = (XTCxqueryBetweenExpr) expression;
			// Example: an INTEGER index with between keys "10" and "20" yields PalInteger bounds
			// 10 and 20, with inclusiveness taken from the expression rather than from the plan.
			casIdxScan = new PalCasIndexScan(context.getXQueryContext(), collection, idxDef, translatedQueryString, filter, inferType(betExpr.getLowerKey(), idxDef), inferType(betExpr.getUpperKey(), idxDef), betExpr.isMinInclusive(), betExpr.isMaxInclusive());
			casIdxScan = new PalTupleSortOperator(context.getXQueryContext(), casIdxScan, new int[1]);
			return casIdxScan;
	    } 
		else if (expression instanceof XTCxqueryBinaryExpr) {
			// A binary comparison supplies no keys itself, so the bounds precomputed on the plan
			// are used instead.
			min = accessOp.getMin();
			max = accessOp.getMax();
			minIncl = accessOp.isMinIncluded();
			maxIncl = accessOp.isMaxIncluded();
		}

	    
	    casIdxScan = new PalCasIndexScan(context.getXQueryContext(), collection, idxDef, translatedQueryString, filter, min, max, minIncl, maxIncl);
	    
		// The scan gives the nodes in key order: they are sorted into document order.
		casIdxScan = new PalTupleSortOperator(context.getXQueryContext(), casIdxScan, new int[1]); 
		return casIdxScan;
	}
}
