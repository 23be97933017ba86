/*
 * Procedure that resolves a path expression against a document's path synopsis and reports the
 * matching PCRs. All of the work happens in prepare: it looks up the collection, requires it to be
 * an ElCollection, parses the second argument with IdxDefinitionParserOld, renders the path as a
 * string using the collection's dictionary, and stores the PCR set. execute only formats the
 * stored path and set, so it depends on prepare having succeeded.
 */
package xtc.server.xmlSvc.procedure.util;

import java.io.StringReader;
import java.util.Set;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitionParserOld;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Collection;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class GetPcrs implements Procedure {

  private static final String INFO = 
    "Retrieves the pcrs for a given index definition";
  
  private static final String[] PARAMETER = {
    "DOCUMENT - path of the document", 
    "PATH - the path expression"};
  
  private Set<Integer> result = null;
  private String pathAsString = null;

  public void prepare(XTCxqueryContext context, String... params) throws ServerException {
    SimplePathExpr simplePathExpr = null;
    try {
      // No argument-count check is made; a missing argument fails with an array index error that
      // the catch below wraps like any other failure.
      Collection<?> collection = context.getMetaDataMgr().getCollection(context.getTransaction(), params[0]);
      if (! ElCollection.class.isInstance(collection))
        throw new DocumentException("Document %s has not path synopsis.", params[0]);
      PathSynopsisMgr psMgr = ElCollection.class.cast(collection).getPathSynopsis();
      DictionaryMgr dictMgr = collection.getDictionary();
      IdxDefinitionParserOld parser = new IdxDefinitionParserOld(new StringReader(params[1]));
      simplePathExpr = parser.path();
      // The string form, not the parsed expression, is what the path synopsis is queried with and
      // what execute reports.
      this.pathAsString = simplePathExpr.getPathAsString(context.getTransaction(), dictMgr);
      this.result = psMgr.getPCRsForPath(context.getTransaction(), pathAsString);
      return;
    } catch (Exception ex) {
      throw new ProcedureException(ex.toString());
    }
  }

  public XQueryResult execute() throws ServerException {
    return new XQueryResult("Found PCRs for path expression " + this.pathAsString + ": " + result.toString());
  }

  public String getName() {
    return getClass().getSimpleName();
  }

  public String getInfo() {
    return INFO;
  }

  public String[] getParameter() {
    return PARAMETER;
  }

}
