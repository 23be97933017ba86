/*
 * Procedure that writes a textual dump of a B+ index, identified by its root page, either into the
 * query result or into a file. prepare parses the first argument as a PageID and optionally
 * records an output file; execute builds a BPlusIndex over the transaction's buffer manager, dumps
 * from that root into a PrintStream over memory or the file, and returns either the dump text or a
 * confirmation. Index access errors and an unopenable file come back as result text rather than as
 * exceptions.
 */
package xtc.server.xmlSvc.procedure.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class DumpIndex implements Procedure {

  private static final String INFO = "Dumps the given index";

  private static final String[] PARAMETER = { "IDXID - ID of the index",
      "[FILE - output file]" };

  private XTCxqueryContext context = null;

  private PageID rootPageID = null;

  private File file = null;

  /*
   * (non-Javadoc)
   * 
   * @see
   * xtc.server.xmlSvc.procedure.Procedure#prepare(xtc.server.xmlSvc2.XTCxqueryContext
   * , java.lang.String[])
   */
  public void prepare(XTCxqueryContext context, String... params)
      throws ServerException {
    ProcedureUtil.checkParameterCount(params, 1, 2, PARAMETER);
    this.context = context;
    // The index is named by its root page; PageID.fromString decides which strings are accepted.
    this.rootPageID = PageID.fromString(params[0]);
    // A second argument switches the output from the in-memory result to this file path.
    if (params.length > 1)
      this.file = new File(params[1]);
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc.procedure.Procedure#execute()
   */
  public XQueryResult execute() throws ServerException {
    this.context.getMetaDataMgr();
    XTCtransaction transaction = this.context.getTransaction();
    BufferManager bufferManager = this.context.getTransaction()
        .getBufferManager();
    int i = 0;
    try {
      Index index = new BPlusIndex(bufferManager);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream stream = null;
      // Opening the file here creates or truncates it, and a FileNotFoundException is turned into
      // the result message below.
      if (this.file != null)
        stream = new PrintStream(file);
      else
        stream = new PrintStream(out);
      index.dump(transaction, rootPageID, stream);
      String result = null;
      if (this.file != null)
        result = String.format("Dumped index %s to file %s", rootPageID,
            this.file);
      else
        result = out.toString();
      stream.close();
      return new XQueryResult(result);
    } catch (IndexAccessException e) {
      return new XQueryResult(e.getMessage());
    } catch (FileNotFoundException e) {
      return new XQueryResult(e.getMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc.procedure.Procedure#getInfo()
   */
  public String getInfo() {
    return INFO;
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc.procedure.Procedure#getName()
   */
  public String getName() {
    return getClass().getSimpleName();
  }

  /*
   * (non-Javadoc)
   * 
   * @see xtc.server.xmlSvc.procedure.Procedure#getParameter()
   */
  public String[] getParameter() {
    return PARAMETER;
  }

}
