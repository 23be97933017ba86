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
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalPathIndexScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class SequenceAccessPathIndexScanPattern extends AbstractAccessPattern {

  @Override
  protected void translate(Plan currentPlan, TranslationContext context,
      ArrayList<Plan> results) throws TranslationException {
    // Each guard returns without pushing anything or marking the plan translated; only the sorting
    // check below throws.
    if (currentPlan.isTranslated())
      return;

    Access access = (Access) currentPlan;
    if (access.getAccessType() != Access.AccessType.SEQUENCE)
      return;
    if (access.isAttributeSequenceAccess())
      return;
    if (access.getImplementation().getOperatorType() != PhysicalOperator.PathIndexScan)
      return;

    QgmExpression predicate = null;
    QgmProjectionSpecification projSpec = null;
    if (access.getPredicate() != null)
      predicate = access.getPredicate();
    // A sorting specification on the access makes translation fail rather than be skipped.
    if (access.getSortingSpecification() != null) {
      throw new TranslationException(
          "SequenceAccessEidxScanPattern Sorting not allowed on access operator");
    }
    if (access.getProjectionSpecification() != null)
      projSpec = access.getProjectionSpecification();

    String name = null;
    NodeTest nodeTest = access.getNodeTest();
    if (nodeTest instanceof XTCxqueryNameTest)
      name = ((XTCxqueryNameTest) nodeTest).getName();
    else if (nodeTest instanceof XTCxqueryElementTest)
      name = ((XTCxqueryElementTest) nodeTest).getElementName();

    PalOperator qep = null;
    Filter filter = null;

    try {

      {
        // The filter has to exist before the scan is built, since the scan's constructor takes it;
        // the transaction comes from the XQuery context.
        Collection<?> collection = access.getCollection();
        XTCtransaction ta = context.getXQueryContext().getTransaction();
        // create filter
        String queryString = "//" + (name == null ? "*" : name);
        try {
          filter = collection.getIndexController().createPathFilter(ta,
              queryString);
        }
        catch (DocumentException e) {
          throw new XQueryException(e);
        }
      }

      SingleIdxDefinition idxDef = access.getImplementation()
          .getIndexDefinition();

      // The predicate is transformed with a null tuple generator and given to the scan itself, so
      // no select operator is added here; without a predicate the scan receives null.
      PalExpression transformedPredicate = null;
      if (access.getPredicate() != null)
        transformedPredicate = access.getPredicate().transform(
            context.getXQueryContext(), (PalTupleGenerator) null);

      // The scan gets the same path string that was used to build the filter.
      PalTupleGenerator tupleGenerator = new PalPathIndexScan(
          context.getXQueryContext(), access.getCollection(), idxDef,
          "//" + (name == null ? "*" : name), filter, transformedPredicate);
      // The bare scan is registered for this plan before any wrapper is added; the project
      // operator also receives it directly.
      TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);

      qep = tupleGenerator;

      // With output expressions a project operator is added, and context size, position or
      // distinct document order add a DdoCpCs operator above it that is told the axis direction.
      if (projSpec != null) {
        if (projSpec.getOutputExpressions().size() > 0)
          qep = new PalProjectOperator(context.getXQueryContext(), projSpec,
              qep, tupleGenerator, true);

        if (projSpec.getContextSize() || projSpec.getContextPosition()
            || projSpec.getDistinctDocOrder())
          qep = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec,
              qep, access.isReverseAxis());
      }

    }
    catch (XQueryException e) {
      // Errors from the filter, the predicate transformation or any operator constructor end here
      // and keep their cause.
      throw new TranslationException(
          "Error while creating the physical operators", e);
    }

    // mapping could not be provided
    if (qep == null) {
      throw new TranslationException("Could not provide a valid mapping");
    }

    // Since the access operator only provides logical clusters, we add a DdoCp
    // operator.
    // TODO Optimize: This should only be done if the query really needs the order...
    if (projSpec == null)
      if (access.getImplementation().getIndexDefinition().getClustering() == IndexBuilder.Clustering.PCR)
        qep = new PalDdoCpCsOperator(context.getXQueryContext(), qep);

    // Add the execution operator for scans (if configured) to the plan.
    if (PIPELINED_SCAN)
      qep = new PalExecutionOperator(context.getXQueryContext(), qep);

    // The finished chain stays on the context stack for a parent pattern to pop as one of its
    // inputs.
    context.push(qep);
    currentPlan.setTranslated(true);
  }

}
