package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * Represents the normal FLWOR expression in XQuery.
 */
public class XTCxqueryFlworExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression
{
  /**
   * ArrayList of the for and let clauses.
   */
  private ArrayList<XTCxqueryExpression> forLetClauses = new ArrayList<>();
  /**
   * The where clause of the expression.
   */
  private XTCxqueryWhereClause whereClause = null;
  /**
   * The order clause of the expression.
   */
  private XTCxqueryOrderByClause orderByClause = null;
  /**
   * The return clause of the expression.
   */
  private XTCxqueryExpression returnClause = null;

  /**
   * Method that adds the given for clause to the flwor expression,
   * i.e. adds the clause to the arraylist.
   *
   * @param [in] forClause The given for clause which may be added
   *             to the flwor expression.
   */
  public void addForClause(XTCxqueryForClause forClause)
  {
    forLetClauses.add(forClause);
  }

  /**
   * Method that adds the given let clause to the flwor expression,
   * i.e. adds the clause to the arraylist.
   *
   * @param [in] letClause The given let clause which may be added
   *             to the flwor expression.
   */
  public void addLetClause(XTCxqueryLetClause letClause)
  {
    forLetClauses.add(letClause);
  }

  /**
   * Method that sets the where clause of the flwor expression.
   *
   * @param [in] whereClause The where clause that should be added
   *             to the flwor expression.
   */
  public void setWhereClause(XTCxqueryWhereClause whereClause)
  {
    this.whereClause = whereClause;
  }

  /**
   * Method that sets the orderby clause of the flwor expression.
   *
   * @param [in] orderByClause The orderby clause that should be added
   *             to the flwor expression.
   */
  public void setOrderByClause(XTCxqueryOrderByClause orderByClause)
  {
    this.orderByClause = orderByClause;
  }

  /**
   * Sets the return clause of the flwor expression.
   *
   * @param [in] returnClause The return clause that should be added
   *             to the flwor expression.
   */
  public void setReturnClause(XTCxqueryExpression returnClause)
  {
    this.returnClause = returnClause;
  }

  /**
   * Setter method for the for and let clauses.
   *
   * @param [in] forLetClauses the for and let clauses.
   */
  public void setForLetClauses(ArrayList<XTCxqueryExpression> forLetClauses)
  {
    this.forLetClauses = forLetClauses;
  }

  /**
   * Getter method for the for let clauses.
   *
   * @return the for let clauses.
   */
  public ArrayList<XTCxqueryExpression> getForLetClauses()
  {
    return forLetClauses;
  }

  /**
   * Getter method for the return clause.
   *
   * @return the return clause.
   */
  public XTCxqueryExpression getReturnClause()
  {
    return returnClause;
  }

  /**
   * Turns the flat clause list into nested clauses, working from the last clause outward. Every
   * element must implement XTCxqueryForLetClause, and at least one is required. For example, for
   * $a, let $b, for $c where W order by O return R becomes for $a order by O return (let $b return
   * (for $c where W return R)).
   */
  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException
  {
    XTCxqueryForLetClause result = (XTCxqueryForLetClause)forLetClauses.get(forLetClauses.size()-1);
    // The where and return clauses belong to the innermost clause. The null check matters because
    // a for clause calls setParent on the where clause it is given.
    if(whereClause!=null) {
      result.setWhereClause(whereClause);
    }

    result.setReturnClause(returnClause);
    XTCxqueryForLetClause tmpForLetClause = null;
    XTCxqueryForLetClause orderByOwner = result;

    // Each earlier clause takes the nest built so far as its return clause.
    for(int i = forLetClauses.size()-2; i >= 0; i--) {
      tmpForLetClause = (XTCxqueryForLetClause)forLetClauses.get(i);
      tmpForLetClause.setReturnClause(result);
      result = tmpForLetClause;
      if(result instanceof XTCxqueryForClause) {
        orderByOwner = result;
      }
    }
    // The order by goes on the outermost for clause (on the innermost clause if all are let
    // clauses): the let clauses before it bind one tuple each, so it still orders the complete
    // nest, and their variables are in scope there.
    if(orderByClause!=null) {
      orderByOwner.setOrderByClause(orderByClause);
    }
    // Normalization starts at the outermost clause, and the nest replaces this expression in the
    // tree.
    result = (XTCxqueryForLetClause)result.normalize(context);
    return result;
  }

  @Override
  public String toString()
  {
    String result = "";
    for(XTCxqueryExpression expr : forLetClauses) {
      result += expr.toString();
    }
    if(whereClause != null) {
      result += whereClause.toString();
    }
    if(orderByClause != null) {
      result += orderByClause.toString();
    }
    if(returnClause != null) {
      result += "return " + returnClause.toString();
    }
    return result;
  }

}
