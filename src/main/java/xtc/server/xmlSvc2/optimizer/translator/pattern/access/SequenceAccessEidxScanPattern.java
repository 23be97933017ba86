/*
 * Translates a logical sequence access over elements, whose chosen implementation is an element
 * index scan, into a chain of physical operators. translate first checks the plan and builds a
 * PalElIdxPartitionScan from the access's collection, element name and index definition. It then
 * wraps that scan in select, project and document-order operators as the access's predicate and
 * projection require. The finished chain is pushed onto the translation context's operator stack
 * and the plan is marked translated, so a second call on the same plan returns at once.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExecutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalElIdxPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class SequenceAccessEidxScanPattern extends AbstractAccessPattern {

  @Override
  protected void translate(Plan currentPlan, TranslationContext context,
      ArrayList<Plan> results) throws TranslationException {
    // Each guard here returns without pushing an operator or marking the plan translated; only the
    // sorting check further down throws.
    if (currentPlan.isTranslated())
      return;

    Access access = (Access) currentPlan;
    if (access.getAccessType() != Access.AccessType.SEQUENCE)
      return;
    if (access.isAttributeSequenceAccess())
      return;
    if (access.getImplementation().getOperatorType() != PhysicalOperator.ElementIndexScan)
      return;

    QgmExpression predicate = null;
    QgmProjectionSpecification projSpec = null;
    if (access.getPredicate() != null)
      predicate = access.getPredicate();
    // An access that carries a sorting specification fails translation with an exception instead
    // of being passed over.
    if (access.getSortingSpecification() != null) {
      throw new TranslationException(
          "SequenceAccessEidxScanPattern Sorting not allowed on access operator");
    }
    if (access.getProjectionSpecification() != null)
      projSpec = access.getProjectionSpecification();

    String name = null;
    // The name comes from a name test or an element test; for any other node test it stays null
    // and is handed to the scan as null.
    NodeTest nodeTest = access.getNodeTest();
    if (nodeTest instanceof XTCxqueryNameTest)
      name = ((XTCxqueryNameTest) nodeTest).getName();
    else if (nodeTest instanceof XTCxqueryElementTest)
      name = ((XTCxqueryElementTest) nodeTest).getElementName();


    PalOperator qep = null;
    PalTupleGenerator tupleGenerator = new PalElIdxPartitionScan(context
        .getXQueryContext(), access.getCollection(), name, access
        .getImplementation().getIndexDefinition());
    // The bare scan is registered for this plan before any wrapper is added, and the select and
    // project operators below also receive it directly besides their input.
    TranslatorHelp.hashTupleGenerator(context, currentPlan, tupleGenerator);

    qep = tupleGenerator;

    try {

      // Wrappers are stacked in the order filter, then project, then context/document order, each
      // taking the previous one as input; with a predicate, output expressions and a context flag
      // the result is DdoCpCs(Project(Select(scan))).
      if (predicate != null) {
        if (qep != null)
          qep = new PalSelectOperator(context.getXQueryContext(), predicate,
              qep, tupleGenerator, true);
      }

      if (projSpec != null) {
        // An empty list of output expressions adds no project operator, but the DdoCpCs check
        // below still runs.
        if (projSpec.getOutputExpressions().size() > 0)
          qep = new PalProjectOperator(context.getXQueryContext(), projSpec,
              qep, tupleGenerator, true);

        // Context size, context position or distinct document order each call for the DdoCpCs
        // operator, which is also told whether the axis runs in reverse.
        if (projSpec.getContextSize() || projSpec.getContextPosition()
            || projSpec.getDistinctDocOrder())
          qep = new PalDdoCpCsOperator(context.getXQueryContext(), projSpec,
              qep, access.isReverseAxis());
      }

    }
    catch (XQueryException e) {
      // An XQueryException from any operator constructor is rethrown as a TranslationException
      // with the original as its cause.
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

    // The chain stays on the context stack, where a parent pattern such as NavTreePattern pops it
    // as one of its inputs.
    context.push(qep);
    currentPlan.setTranslated(true);
  }

}
