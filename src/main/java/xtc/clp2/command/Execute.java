package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public final class Execute
  extends AbstractCommand {

  public final static String[] NAMES = new String[] {"EXECUTE", "EX"};

  private final static String  USAGE = NAMES[0] + " <PROCEDURE> [PARAMS]*";

  private static final String  INFO  = "Executes a pre-compiled (parameterized) procedure/query plan";

  private final static String  HELP  = "Example: EXECUTE LIST   to list all available procedures";

  /**
   * Constructs a new {@code Execute} object.
   */
  public Execute() {
    super(NAMES, USAGE, INFO, null);
  }

  @Override
  public XTCxqueryResult call(XTCconnection conn, String... params) throws XTCexception {
    XTCxqueryResult result = null;

    if (params.length < 1)
      result = new XTCxqueryResult(getUsage());
    else
      result = executePlan(conn, params);

    return result;
  }

  private XTCxqueryResult executePlan(XTCconnection conn, String... params) throws XTCexception {
    XTCxqueryResult result = null;

    if ((params.length >= 1) && (params[0] != null)) {
      final String procedureName = params[0];
      final String[] planParams = new String[params.length - 1];

      if (params.length > 1)
        System.arraycopy(params, 1, planParams, 0, params.length - 1);

      XTCxqueryResult queryResult = conn.executeProcedure(procedureName, planParams);
      result = queryResult;

    }
    else {
      result =
          new XTCxqueryResult(new StringBuilder("No procedure specified\n\n").append(getUsage())
            .toString());
    }

    return result;
  }
}
