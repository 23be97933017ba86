package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class GetBlob extends AbstractCommand {
  public final static String[] NAMES = new String[] {"GETBLOB"};

  private static final String  USAGE = "GETBLOB <fileName> [<destFileName>]";

  private static final String  INFO  = "Retrieve a BLOB from the server and store it in the file system local to the clp.";

  private static final String  HELP  = "The specified file which is stored as a BLOB is loaded and stored into the file system\n"
      + "of the command line processor. Per default, the file is stored with the same name as the\n"
      + "file is maintained in the XTCserver. Optionally, you can specify a new name with which\n"
      + "the file is stored.\n"
      + "The file must have been stored as a BLOB (command PUTBLOB or PB). In order to get an\n"
      + "XML document use the command GET or G.\n";

  public GetBlob() {
    /* Constructs a new {@code GetBlob} object. */
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(final XTCconnection conn, final String... params)
    throws XTCexception {
    String storedDocument = null;
    String destFileName = null;

    if (params.length < 1) {
      return new XTCxqueryResult(USAGE);
    }
    else if (params.length == 1) {
      storedDocument = params[0];
      // store document with same name
      destFileName = storedDocument;
    }
    else if (params.length > 1) {
      storedDocument = params[0];
      destFileName = params[1];
    }
    conn.getBlob(storedDocument, destFileName);
    return new XTCxqueryResult("BLOB retrieved and saved under the name " + destFileName);
  }
}
