package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class DeleteDocument extends AbstractCommand {

  public final static String[] NAMES = new String[] {"DELETE", "DEL"};

  private static final String  USAGE = "DEL <doc name>";

  private static final String  INFO  = "Delete a document from the server.";

  private static final String  HELP  = "Delete a document, identified by <doc name>, from the server.";

  public DeleteDocument() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... params) throws XTCexception {

    if (params.length < 1) {
      return new XTCxqueryResult(USAGE);
    }

    conn.delete(params[0]);
    return new XTCxqueryResult(params[0] + " deleted.");
  }
}
