/*
 * Test procedure that looks up the named document's locator through the metadata manager and reads
 * its Indexes object. It then returns every index definition's text, each one followed by a blank
 * line. prepare stores the context and the name, and execute does the lookups with the context's
 * transaction, so prepare must run first.
 */
package xtc.server.xmlSvc.procedure;

import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class IdxDefinitionsReadTest implements Procedure {

  private static final String INFO = "Tests the MetaDataMgr.getIndexDefinitions() method";

  private static final String[] PARAMETER = { "DOCUMENT - name of the document" };

  private XTCxqueryContext context;
  private String documentName;

  public IdxDefinitionsReadTest() {
  }

  @Override
  public void prepare(final XTCxqueryContext context, final String... params)
      throws ServerException {
    // Exactly one parameter, the document name, is accepted.
    ProcedureUtil.checkParameterCount(params, 1, 1, PARAMETER);

    this.context = context;
    this.documentName = params[0];
  }

  @Override
  public XQueryResult execute() throws ServerException {
    final MetaDataMgr mdm = this.context.getMetaDataMgr();
    // Stays empty when the document has no index definitions, so the result is then an empty
    // string.
    String result = "";

    final Locator<?> locator = mdm
        .getLocator(context.getTransaction(), documentName);
    final Indexes indexes = locator.get(context.getTransaction(), Indexes.class);
    final List<SingleIdxDefinition> idxes = indexes.getIdxDefinitions();
    for (final SingleIdxDefinition idxDef : idxes) {
      // Each definition is followed by two newlines; for example, two definitions give
      // "A\n\nB\n\n".
      result = result + idxDef.toString() + "\n\n";
    }
    return new XQueryResult(result);
  }

  @Override
  public String getInfo() {
    return INFO;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String[] getParameter() {
    return PARAMETER;
  }
}
