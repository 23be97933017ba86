package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * Interface that represents common functionality of the xquery for and let clause,
 * to allow the the usage of these classes in mixed arraylists.
 */
public interface XTCxqueryForLetClause extends XTCxqueryExpression
{
  /**
   * Method that sets the where clause of a for let clause.
   */
  public void setWhereClause(XTCxqueryWhereClause whereClause)
    throws XQueryException;
  /**
   * Method that returns the where clause of a for let clause.
   */
  public XTCxqueryWhereClause getWhereClause();
  /**
   * Method that sets the orderby clause of a for let clause.
   */
  public void setOrderByClause(XTCxqueryOrderByClause orderByClause)
    throws XQueryException;
  /**
   * Method that removes the orderby clause of a for let clause.
   */
  public void removeOrderByClause();
  /**
   * Method that removes the where clause of a for let clause.
   */
  public void removeWhereClause();
  /**
   * Method that sets the return clause of a for let clause.
   */
  public void setReturnClause(XTCxqueryExpression returnClause)
    throws XQueryException;
  /**
   * Method that returns the orderBy clause of a for let clause.
   */
  public XTCxqueryOrderByClause getOrderByClause() throws XQueryException;
  /**
   * Method that returns the variable name of the for/let expression.
   */
  public String getVarName();
}
