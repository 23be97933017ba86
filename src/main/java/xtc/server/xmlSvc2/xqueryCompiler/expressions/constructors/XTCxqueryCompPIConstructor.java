package xtc.server.xmlSvc2.xqueryCompiler.expressions.constructors;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

/**
 * Computed processing instruction constructor.
 */
public class XTCxqueryCompPIConstructor
  extends XTCxqueryAbstractNonCoreExpression 
  implements XTCxqueryExpression
{
  /**
   * A non-null qname means the target is fixed and expr1 is the content. A null qname means both
   * expr1 and expr2 are set by the dynamic-target constructor.
   */
  private String qname;
  private XTCxqueryExpression expr1;
  private XTCxqueryExpression expr2;

  /**
   * Computed expression constructor for an processing instruction 
   * node with an explicit target.
   *
   */
  public XTCxqueryCompPIConstructor(String qname, 
                                      XTCxqueryExpression expr1)
  {
    this.qname = qname;

    if (expr1 != null)
      expr1.setParent(this);
    this.expr1 = expr1;

    expr2 = null;
  }
 
  /**
   * Computed expression constructor for an processing instruction 
   * node with a dynamic target.
   *
   */
  public XTCxqueryCompPIConstructor(XTCxqueryExpression expr1, 
                                      XTCxqueryExpression expr2)
  {
    qname = null;

    if (expr1 != null)
      expr1.setParent(this);
    this.expr1 = expr1;

    if (expr2 != null)
      expr2.setParent(this);
    this.expr2 = expr2;

  }
 
  /**
   * Prints this opertor. 
   *
   *
   * @return <code>String</code> representation.
   *
   */
  public String toString()
  {
    String result = "processing-instruction ";

    if (expr1 == null && expr2 == null)
      result += qname + " {}";
    else if (expr2 == null)
      result += qname + " {"
        + expr1.toString()
        + "}";
    else
      result += " {"
        + expr2.toString()
        + "}"
        + " {"
        + expr1.toString()
        + "}";

    result += "\n";

    return result;

  }

}
