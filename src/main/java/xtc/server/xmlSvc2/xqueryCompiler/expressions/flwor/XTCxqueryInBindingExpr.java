package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Class for representing inbinding expression,
 * which are used in XQuery for and let expressions.
 */
public class XTCxqueryInBindingExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression
{

  /**
   * The qname part of the inbinding expression for-expr ::= qname "in" Expr
   */
  private String qname;

  /**
   * The declared type of the expression.
   */
  private XTCxquerySequenceTypeExpr typeDecl;

  /**
   * The defined type of the inbinding expression.
   */
  private XTCxqueryType definedType;

  /**
   * Position variable use in particular FLWOR expressions.
   */
  private String posVar;

  /**
   * The Expr of the inbinding expression for-expr ::= qname "in" Expr
   */
  private XTCxqueryExpression exprSingle;
  int i;

  /**
   * Basic constructor that sets all necessary fields
   * to their corresponding values
   * @param qname corresponding qname value.
   * @param typeDecl corresponding type declaration expr
   * @param posVar corresponding position variable.
   * @param exprSingle the value expression of the inbinding expression.
   */
  public XTCxqueryInBindingExpr(String qname, XTCxquerySequenceTypeExpr typeDecl, String posVar,
                                XTCxqueryExpression exprSingle)
  {
    this.qname = qname;
    if(typeDecl!=null) {
      typeDecl.setParent(this);
    }
    this.typeDecl = typeDecl;
    definedType = null;
    this.posVar = posVar;
    // exprSingle is required, while typeDecl and posVar may be null.
    exprSingle.setParent(this);
    this.exprSingle = exprSingle;
    i = 0;
  }

  /**
   * Getter method for the exprSingle.
   *
   * @return the exprSingle
   */
  public XTCxqueryExpression getExprSingle()
  {
    return exprSingle;
  }

  /**
   * Method that sets the exprSingle of an inbinding expression.
   *
   * @param [in] exprSingle The exprSingle that should be set
   *                        for the inbinding expression.
   */
  public void setExprSingle(XTCxqueryExpression exprSingle)
  {
    this.exprSingle = exprSingle;
  }

  /**
   * Getter method for the Qualified Name.
   *
   *@return the qname.
   */
  public String getQName()
  {
    return qname;
  }

  /**
   * Getter method for the posVar.
   *
   * @return the posVar.
   */
  public String getPosVar()
  {
    return posVar;
  }

  /**
   * Method that removes the posVar.
   */
  public void removePosVar()
  {
    posVar = null;
  }

  /**
   * Method that sets a posVar for the for expression.
   */
  public void setPosVar(String posVar)
  {
    this.posVar = posVar;
  }

  /**
   * Method that checks if the for clause uses posVar.
   *
   * @return true if a posVar was set
   *         false otherwise.
   */
  public boolean hasPosVar()
  {
    if(posVar != null) {
      return true;
    }
    return false;
  }

  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException
  {
    //add posvar to the variable table
    if(posVar != null) {
      // The position variable is registered before the bound expression is normalized.
      context.addVariable(posVar, this, false);
    }
    exprSingle = exprSingle.normalize(context);
    exprSingle.setParent(this);
    return this;
  }

  /**
   * Declares the bound variable with the prime type of the expression, or with the declared type
   * when one is given, which must be a supertype of it. Returns the unprimed type so the for
   * clause can use its quantifier. For example, an expression typed as zero or more elements
   * declares the variable as a single element.
   */
  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException
  {
    XTCxqueryType inBindingType = exprSingle.getStaticType(context);
    XTCxqueryType tmpType = inBindingType;
    inBindingType = inBindingType.prime();
    if(typeDecl != null) {
      definedType = typeDecl.getDefinedType();
      if(!definedType.hasSubtype(inBindingType)) {
        throw new XQueryException("Static error: "+
            "The type of $"+qname+" ("+inBindingType.toString()+
            ") has to be a sybtype of the defined type "+
            definedType.toString()+".");
      }
      // A declared type replaces the inferred one for later references to the variable.
      inBindingType = definedType;
    }
    context.declareVariable(qname, inBindingType);
    if(posVar!=null) {
      context.declareVariable(posVar, new XTCxqueryItemType(11));
    }

    return tmpType;
  }


  @Override
  public String toString()
  {
    // Output has the form $name type at $pos in expr, leaving out the parts that are absent.
    String result = "$"+qname+" ";
    if(typeDecl != null) {
      result += typeDecl.toString()+" ";
    }
    if(posVar!=null) {
      result += " at $"+posVar.toString()+" ";
    }
    result += "in "+exprSingle.toString();
    return result;
  }

  /******************************** Implement Matchable ********************************/
  public ArrayList<Matchable> getChildren() throws XQueryException
  {
    if (translatedToQgm) {
      throw new XQueryException(getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
    }
    ArrayList<Matchable> children = new ArrayList<>();
    if (typeDecl != null) {
      children.add(typeDecl);
    }
    if (exprSingle != null) {
      children.add(exprSingle);
    }
    return children;
  }

  @Override
  public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException
  {
    if (translatedToQgm) {
      throw new XQueryException(getClass().getSimpleName() + " [replaceChild] may not be called on a for clause after QGM translation.");
    }
    if (oldChild != null) {
      newChild.setParent(this);
      if (oldChild.equals(typeDecl)) {
        typeDecl = (XTCxquerySequenceTypeExpr) newChild;
      } else if (oldChild.equals(exprSingle)) {
        exprSingle = (XTCxqueryExpression) newChild;
      }
    }
  }

  /**
   * Translates the bound expression; requires the housing operator of the for/let expr.
   */
  @Override
  public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException
  {
    translatedToQgm = true;
    // A housing operator is required, although exprSingle is translated without one, as a separate
    // input.
    if(housingOperator == null) {
      throw new XQueryException("XTCxqueryInBindingExpr [translateToQgm] An inBindingExpression needs a " +
                                "housing operator");
    }
    if(definedType != null || typeDecl != null){
      throw new XQueryException("XTCxqueryInBindingExpr [translateToQgm] Type delcarations are not " +
                                "supported yet");
    } else {
      // The position flag is set only while exprSingle is translated, so only that subtree sees
      // it.
      if(posVar != null) {
        context.setPosVarInfo(true);
      }
      QgmOperator inputOp = exprSingle.translateToQgm(context, null);
      if(posVar != null) {
        context.setPosVarInfo(false);
      }
      return inputOp;
    }
  }
  /**
   * Just calls the super class equals
   *
   * @param matchable The object to compare with.
   * @return true if the objects are equal.
   * @throws XQueryException
   */
  public boolean isEqual(Matchable matchable) throws XQueryException
  {
    return super.equals(matchable);
  }
}
