/*
 * Implements a procedure that reads and changes settings of the auto-index manager, which it
 * reaches through the query context's metadata manager, and lists the virtual indexes of a named
 * collection. prepare parses the parameters into one command plus an optional numeric value. For a
 * document-level call, prepare instead resolves a collection and a transaction. execute then
 * dispatches on that command. prepare must succeed before execute, because the context is stored
 * only at the end of prepare.
 */
package xtc.server.xmlSvc.procedure;

import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.Collection;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class AI implements Procedure {

  private static final String INFO = "AutiIndex control interface.";

  /**
   * Usage text returned by getParameter and also passed to the parameter-count check, so it is
   * what a caller sees for a bad call.
   */
  private static final String[] PARAMETER = {
      "HISTORY | PRUNE <threshold> | WAITTIME <time> | PRUNELEVEL | DOCUMENT METHOD",
      "",
      " PRUNE - threshold between [-1|0.0 - 1.0] maximum AI overhead",
      " PRUNELEVEL - prints current query time threshold for pruning",
      " DOCUMENT - document name",
      " METHOD - list, add, drop, clear, generate (TODO)" };

  // declare static the internal enum that contains all supported
  // commands for this procedure
  private enum commands {
    /**
     * Names are matched against a lowercased method in prepare, so list, add, drop, clear,
     * generate, prune and waittime can be reached that way. The mixed-case pruneLevel and
     * netThreshold can be reached only through their own keyword branches.
     */
    list, add, drop, clear, generate, prune, pruneLevel, netThreshold, waittime
  };

  // instance variables used by various methods
  private XTCxqueryContext context = null;

  /**
   * Set only in the document branch of prepare; it stays null for the global keyword commands.
   */
  private Collection<?> locator = null;

  XTCtransaction transaction;

  private commands command = commands.prune;

  /**
   * -2.0 means no value was given, which makes prune, netThreshold and waittime report their
   * setting instead of changing it. An explicit argument of -2 is therefore also treated as a
   * query.
   */
  private double value = -2.0;

  /**
   * Filled only by the waittime branch, together with value.
   */
  private int intValue = -1;

  public AI() {
  }

  /**
   * Dispatches on the command chosen by prepare. The value sentinel picks between the get and set
   * calls of the auto-index manager.
   */
  @Override
  public XQueryResult execute() throws ServerException {

    // grab ref to AIB in order to act on it:

    switch (this.command) {
    // Lists the virtual indexes of the collection resolved in prepare, using the transaction
    // stored there.
    case list:
      StringBuilder out = new StringBuilder();
      // AI listing
      return new XQueryResult(this.context.getMetaDataMgr().getAutoIndexMgr()
          .listVirtualIndexes(this.transaction, locator));

    case prune:
      if (value == -2.0) {
        return new XQueryResult("Pruning is: "
            + this.context.getMetaDataMgr().getAutoIndexMgr()
                .getHeuristicPrune());
      } else {
        return new XQueryResult("Pruning set to: "
            + this.context.getMetaDataMgr().getAutoIndexMgr()
                .setHeuristicPrune(value));
      }

    case pruneLevel:
      return new XQueryResult("Pruning level is: "
          + this.context.getMetaDataMgr().getAutoIndexMgr()
              .getHeuristicPruneLevel()
          / 100000L + "ms"); // display in ms

    case netThreshold:
      if (value == -2.0) {
        return new XQueryResult("NetThreshold is: "
            + AutoIndexManager.getNetBenefitThreshold());
      } else {
        return new XQueryResult("NetThreshold set to: "
            + this.context.getMetaDataMgr().getAutoIndexMgr()
                .setNetBenefitThreshold((int) value));
      }

    case waittime:
      if (value == -2.0) {
        return new XQueryResult("Waittime is: "
            + this.context.getMetaDataMgr().getAutoIndexMgr().waitTime);
      } else {
        // waitTime is written through the class, so the new value applies to the manager class as
        // a whole and not to one instance.
        AutoIndexManager.waitTime = intValue;
        return new XQueryResult("Waittime set to: "
            + this.context.getMetaDataMgr().getAutoIndexMgr().waitTime);
      }

    // Reached by add, drop, clear and generate.
    default:
      StringBuilder outError = new StringBuilder();
      outError.append("\nAI executed --- functionality not imlpemented yet!");
      return new XQueryResult(outError.toString());
    }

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

  @Override
  public void prepare(XTCxqueryContext context, String... params)
      throws ServerException {

    // [document] [method] parameters
    ProcedureUtil.checkParameterCount(params, 1, 3, PARAMETER);

    // try to parse threshold TODO: change this to puneLevel
    if (params[0].compareToIgnoreCase("prune") == 0) {
      this.command = commands.prune;
      // Only exactly two parameters set a value; with three, value stays at -2.0 and execute
      // reports the current pruning.
      if (params.length == 2) {
        try {
          this.value = Double.valueOf(params[1]);
        } catch (NumberFormatException ex) {
          throw new ProcedureException("Invalid prune value " + params[1]);
        }
      }
    } else if (params[0].compareToIgnoreCase("waittime") == 0) {
      this.command = commands.waittime;
      if (params.length == 2) {
        try {
          // Both fields get the parsed integer: intValue is what execute writes, and value is what
          // makes execute take the set branch.
          this.value = this.intValue = Integer.valueOf(params[1]);
        } catch (NumberFormatException ex) {
          throw new ProcedureException("Invalid waittime value " + params[1]);
        }
      }
      // try to parse threshold TODO: change this to puneLevel
    } else if (params[0].compareToIgnoreCase("netThreshold") == 0) {
      this.command = commands.netThreshold;
      if (params.length == 2) {
        try {
          // Parsed as an integer but stored as a double; execute casts it back to int.
          this.value = Integer.valueOf(params[1]);
        } catch (NumberFormatException ex) {
          throw new ProcedureException("Invalid threshold value " + params[1]);
        }
      }
    } else if (params[0].compareToIgnoreCase("prunelevel") == 0) {
      this.command = commands.pruneLevel;
    } else if (params[0].compareToIgnoreCase("history") == 0) {
      // TODO see if this is really used

    } else { // one of the commands acting on a certain document

      // Any first parameter that is not a keyword is taken as a document name, so a method must
      // follow it.
      if (params.length < 2) {
        throw new ProcedureException("Missing method for document " + params[0]);
      }

      // try to interpret command
      try {
        // Lowercasing lets a method such as LIST match the enum constant list.
        this.command = commands.valueOf(params[1].toLowerCase());
      } catch (IllegalArgumentException ex) {
        throw new ProcedureException("Invalid command " + params[1]);
      }

      // look up document
      this.transaction = context.getTransaction();
      this.locator = context.getMetaDataMgr().getCollection(this.transaction,
          params[0]);
      // A name that resolves to no collection is rejected here, so execute never sees a null
      // locator for a document command.
      if (this.locator == null) {
        throw new ProcedureException("Invalid document " + params[0]);
      }

    }

    this.context = context;

  }

}
