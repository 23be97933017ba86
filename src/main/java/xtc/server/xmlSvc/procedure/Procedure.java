package xtc.server.xmlSvc.procedure;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Top level interface to procedures for XQuery
 *
 *
 */
public interface Procedure {

  /**
   * Performs a general verification and preparation phase. The context can be
   * used to lock and access database objects.
   *
   * @param context
   *          the context to be used
   *
   * @param params
   *          Parameters of this prcedure. To what extend the parameters are
   *          required is determined by the concrete implementation of this
   *          method
   *
   * @throws ServerException
   *           iff an error occurs
   */
  void prepare(XTCxqueryContext context, String... params)
      throws ServerException;

  /**
   * Runs the procedure. While running the procedure, objects may be written
   * back into the database (if not read-only) so it is essential to clean up
   * all lost objects inside this method. The method is responsible that the
   * pins which are held on the objects are released.
   *
   * @return query result
   */
  XQueryResult execute() throws ServerException;

  /**
   * @return Name of the procedure
   */
  String getName();

  /**
   * @return Info about the procedure should include a human-readable decription
   *         and a description of parameters.
   */
  String getInfo();

  /**
   * @return Parameters as string array. Each array element contains a pair of
   *         the syntax and documentation of the parameter: Syntax
   *         [-]PARAMETER_NAME [parameters] Documentation Explanation of the
   *         parameter tokens
   */
  String[] getParameter();

}
