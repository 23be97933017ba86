package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * The ChangeDirectory command.
 */
public class ChangeDirectory
  extends AbstractCommand {

  /** Names for the ChangeDirectory command. */
  public final static String[] NAMES = new String[] {"CHDIR", "CD"};

  private static final String  USAGE = "CHDIR <toDir>";

  private static final String  INFO  = "Changes the current working directory";

  private static final String  HELP  = INFO;

  /**
   * Constructs a new {@code ChangeDirectory} object.
   */
  public ChangeDirectory() {
    super(NAMES, USAGE, INFO, HELP);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... params) throws XTCexception {
    String resultStr = "";
    if ((params.length == 1) && (params[0] != null))
      conn.changeDirectory(params[0]);
    else
      resultStr = new StringBuilder("Invalid directory parameter \n\n").append(getUsage())
        .toString();

    return new XTCxqueryResult(resultStr);
  }
}
