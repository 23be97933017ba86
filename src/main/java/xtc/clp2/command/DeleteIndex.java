package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class DeleteIndex extends AbstractCommand {
  public final static String[] NAMES = new String[] {"DELETEINDEX", "DI"};

  private static final String  USAGE = "DELETEINDEX <document> <indexID>";

  private static final String  INFO  = "Deletes an indexes";

  private static final String  HELP  = null;

  public DeleteIndex() {
    /* Constructs a new {@code DeleteIndex} object. */
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... params) throws XTCexception {
    if (params.length != 2)
      return new XTCxqueryResult(USAGE);

    String document = params[0];

    int indexID = -1;
    try {
      indexID = Integer.valueOf(params[1]);
    } catch (NumberFormatException e) {
      throw new XTCexception(this.getClass().getName() + " no valid IndexID " + params[1]);
    }

    conn.deleteIndex(document, indexID);
    return new XTCxqueryResult("Index successfully deleted");
  }
}
