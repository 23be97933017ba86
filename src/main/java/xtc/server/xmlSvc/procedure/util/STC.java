/*
 * Command front end to the STReporterImpl singleton for the self-tuning reporting service. prepare
 * matches the first argument case-insensitively to a command and, for commands that take one,
 * stores the second argument in stringValue. execute then dispatches on the stored command to
 * start or stop the reporter, enable or disable a feature, report status, or queue a notify or
 * overhead event. All reporting state lives in the singleton, so the effects persist beyond this
 * procedure instance.
 */
package xtc.server.xmlSvc.procedure.util;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.util.ServerException;
import xtc.server.util.reporting.STReporterImpl;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureException;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class STC implements Procedure {

  private static final String INFO = "Self-tuning control (STC) interface.";

  /**
   * The last help line is computed when the class loads and embeds the reporter's feature list at
   * that moment.
   */
  private static final String[] PARAMETER = {
      "START <client>| STOP | (ENABLE|DISABLE <type>) | (STATUS)",
      "",
      " START - starts reporting service and forwards events to client",
      " STOP  - stops reporting service",
      " STATUS - shows status (default if no parameter provided)",
      new StringBuilder(" ENABLE|DISABLE - ")
          .append(STReporterImpl.getInstance().getFeatures()).toString() };

  /**
   * notify and overhead are accepted by prepare but are not described in the parameter help above.
   */
  private enum commands {
    start, stop, enable, disable, status, notify, overhead
  };

  /**
   * Defaults to status, so a fresh instance whose first argument matches no command reports
   * status.
   */
  private commands command = commands.status;

  /**
   * Holds the client for start, the feature for enable and disable, and the optional message for
   * notify; it stays empty for the other commands.
   */
  private String stringValue = "";

  public XQueryResult execute() throws ServerException {
    switch (this.command) {
    case start:

      return new XQueryResult("STR : "
          + STReporterImpl.getInstance().start(stringValue));

    case stop:
      STReporterImpl.getInstance().stop();

      return new XQueryResult("STR : stop command send.");

    case enable: {
      boolean success = STReporterImpl.getInstance().enable(stringValue);
      // The word "not" is inserted only when the reporter's enable call returned false; the
      // feature name always leads the reply.
      return new XQueryResult(new StringBuilder(String.valueOf(stringValue)).append(" ")
          .append(success ? "" : "not ").append(" enabled.").toString());
    }
    case disable: {
      boolean success = STReporterImpl.getInstance().disable(stringValue);
      return new XQueryResult(new StringBuilder(String.valueOf(stringValue)).append(" ")
          .append(success ? "" : "not ").append(" disabled.").toString());
    }

    case status:
      return new XQueryResult("STR status : "
          + STReporterImpl.getInstance().getStatus());

    case notify:
      // The event carries stringValue, which stays empty when notify was given without a second
      // argument.
      STReporterImpl.getInstance().addEvent(
          new ReportEvent<String>(Reportable.ReportComponent.INFO, "STC.NOTIFY",
              this.stringValue));
      return new XQueryResult("Notification send");

    case overhead:
      // Overhead events carry a fixed text, and the reply is a single "+".
      STReporterImpl.getInstance().addEvent(
          new ReportEvent<String>(Reportable.ReportComponent.INFO, "STC.OVERHEAD",
              "Overhead Text "));

      return new XQueryResult("+");
    }

    StringBuilder out = new StringBuilder();

    out.append("\nSTC executed --- functionality not imlpemented yet!");

    return new XQueryResult(out.toString());
  }

  @Override
  public String getInfo() {
    return STC.INFO;
  }

  @Override
  public String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public String[] getParameter() {
    return STC.PARAMETER;
  }

  @Override
  public void prepare(XTCxqueryContext context, String... params)
      throws ServerException {
    // One or two arguments are allowed overall; start, enable and disable additionally demand
    // exactly two, as checked below.
    ProcedureUtil.checkParameterCount(params, 1, 2, PARAMETER);

    // Because compareToIgnoreCase is compared with zero, "START", "Start" and "start" all select
    // the same command.
    if (params[0].compareToIgnoreCase("start") == 0) {
      command = commands.start;
      if (2 != params.length) {
        throw new ProcedureException("Invalid client address");
      }
      stringValue = params[1];

    } else if (params[0].compareToIgnoreCase("stop") == 0) {
      command = commands.stop;

    } else if (params[0].compareToIgnoreCase("status") == 0) {
      command = commands.status;

    } else if (params[0].compareToIgnoreCase("notify") == 0) {
      command = commands.notify;
      if (2 == params.length) {
        stringValue = params[1];
      }
    } else if (params[0].compareToIgnoreCase("overhead") == 0) {
      command = commands.overhead;

    } else if (params[0].compareToIgnoreCase("enable") == 0){
      command = commands.enable;
      if(2 != params.length){
        throw new ProcedureException("Invalid STR feature "); 
      }
      stringValue = params[1];      
      
    } else if (params[0].compareToIgnoreCase("disable") == 0){
      command = commands.disable;      
      if(2 != params.length){
        throw new ProcedureException("Invalid STR feature "); 
      }
      stringValue = params[1];           
    }

  }

}
