package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.driver.XTCexception;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContextMemento;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Class representing an XQuery for clause.
 */
public class XTCxqueryForClause extends XTCxqueryAbstractExpression implements XTCxqueryForLetClause
{
  /**
   * ArrayList of binding expressions.
   */
  ArrayList<XTCxqueryExpression> bindings;
  /**
   * The inbinding expression for a normalized for clause.
   */
  XTCxqueryInBindingExpr inBindingExpr;
  /**
   * The where clause of the for clause.
   */
  XTCxqueryWhereClause whereClause;
  /**
   * The orderBy clause of the for clause.
   */
  XTCxqueryOrderByClause orderByClause;
  /**
   * The return clause of the for clause.
   */
  XTCxqueryExpression returnClause;

  /**
   * Constructor that creates an empty for clause.
   */
  public XTCxqueryForClause()
  {
    bindings = new ArrayList<>();
    inBindingExpr = null;
    returnClause = null;
  }

  /**
   * Constructor that sets the inbinding expression for a for clause.
   *
   * @param [in] inBindingExpr The inBinding expression to which the for
   *             clause is set.
   */
  public XTCxqueryForClause(XTCxqueryInBindingExpr inBindingExpr)
  {
    // Used for the single-binding form. The null bindings list is what getStaticType and toString
    // take as the normalized state.
    this.bindings = null;
    this.inBindingExpr = inBindingExpr;
    this.inBindingExpr.setParent(this);
  }

  /**
   * Method that adds a binding expression to the ArrayList of
   * binding expressions.
   * @param [in] expr The expression that should be added to the list.
   */
  public void addBindingExpr(XTCxqueryInBindingExpr expr)
  {
    expr.setParent(this);
    bindings.add(expr);
  }

  /**
   * Method that sets the inbinding expression of the for clause.
   *
   * @param [in] inBindingExpr The inbinding expression that should
   *             be set for the for clause.
   */
  public void setInBindingExpr(XTCxqueryInBindingExpr inBindingExpr)
    throws XTCexception
  {
    this.inBindingExpr = inBindingExpr;
    this.inBindingExpr.setParent(this);
  }

  /**
   * Getter method for the inbinding expression.
   *
   * @return the inbinding expression of the for clause.
   */
  public XTCxqueryInBindingExpr getInBindingExpr()
  {
    return inBindingExpr;
  }

  /**
   * Method that returns the variable name of the for expression.
   */
  public String getVarName()
  {
    return inBindingExpr.getQName();
  }

  /**
   * Method that removes the where clause from a for clause.
   */
  public void removeWhereClause()
  {
    if(whereClause != null) {
      whereClause = null;
    }
  }

  /**
   * Getter method for the whereclause.
   *
   * @return the whereClause of the for clause.
   */
  public XTCxqueryWhereClause getWhereClause()
  {
    return whereClause;
  }

  /**
   * Method that sets the where clause of a for clause.
   *
   * @param [in] whereClause The whereClause of the for clause.
   */
  public void setWhereClause(XTCxqueryWhereClause whereClause)
    throws XQueryException
  {
    this.whereClause = whereClause;
    this.whereClause.setParent(this);
  }

  /**
   * Getter method for the orderByClause.
   *
   * @return the orderByClause.
   */
  public XTCxqueryOrderByClause getOrderByClause() throws XQueryException
  {
    return orderByClause;
  }

  /**
   * Method that sets the orderByClause of a for clause.
   *
   * @param [in] orderByClause The orderByClause that should be added
   *             to the for clause.
   */
  public void setOrderByClause(XTCxqueryOrderByClause orderByClause)
    throws XQueryException
  {
    this.orderByClause = orderByClause;
    this.orderByClause.setParent(this);
  }

  /**
   * Method that removes the orderByClause of a for clause.
   */
  public void removeOrderByClause()
  {
    if(orderByClause != null) {
      orderByClause.setParent(null);
    }
    orderByClause = null;
  }
  /**
   * Method that sets the return clause of a for clause.
   */
  public void setReturnClause(XTCxqueryExpression returnClause)
  {
    // The return clause is always stored wrapped in XTCxqueryReturnClause, so
    // getReturnClauseVarRefName can cast it. A null argument is wrapped too, so returnClause is
    // non-null after any call.
    if(returnClause instanceof XTCxqueryReturnClause) {
      this.returnClause = returnClause;
    } else {
      this.returnClause = new XTCxqueryReturnClause(returnClause);
    }
    this.returnClause.setParent(this);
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
   * Brings the clause into single-binding form. One binding is moved into inBindingExpr, and
   * several are split into a chain of for clauses, each returning the next. For example, for $x in
   * A, $y in B where W return R becomes for $x in A return (for $y in B where W return R). The
   * caller must use the returned expression, which may not be this object.
   */
  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException
  {
    //in case of single binding normalize the for clause
    if(bindings!=null && bindings.size() == 1) {
      inBindingExpr = (XTCxqueryInBindingExpr) bindings.get(0);
      inBindingExpr.setParent(this);
      bindings = null;

    }
    // Reached with several bindings, where inBindingExpr is still null. The where clause goes to
    // the innermost clause and the order by to the outermost.
    if(inBindingExpr==null || returnClause==null) {

      XTCxqueryForClause result = new XTCxqueryForClause((XTCxqueryInBindingExpr)bindings.get(bindings.size() - 1));
      if(whereClause!=null) {
        result.setWhereClause(whereClause);
      }
      result.setReturnClause(returnClause);
      XTCxqueryForClause tmpForClause = null;

      for(int i = bindings.size()-2; i >= 0; i--) {
        tmpForClause = new XTCxqueryForClause((XTCxqueryInBindingExpr)bindings.get(i));
        tmpForClause.setReturnClause(result);
        result = tmpForClause;
      }
      if(this.orderByClause!=null) {
        result.setOrderByClause(this.orderByClause);
      }
      // Each new clause has one binding and a return clause, so this call takes the other branch
      // all down the chain.
      result = (XTCxqueryForClause)result.normalize(context);
      return result;
    } else {
      // Normalizing may return a different node, so each result is stored back and its parent is
      // reset.
      inBindingExpr = (XTCxqueryInBindingExpr) inBindingExpr.normalize(context);
      inBindingExpr.setParent(this);

      if(whereClause != null) {
        this.whereClause = (XTCxqueryWhereClause) whereClause.normalize(context);
        whereClause.setParent(this);
      }
      if(orderByClause != null) {
        this.orderByClause = (XTCxqueryOrderByClause) orderByClause.normalize(context);
        orderByClause.setParent(this);
      }
      returnClause = returnClause.normalize(context);
      returnClause.setParent(this);
      return this;
    }
  }

  /**
   * Requires a normalized clause. Typing the binding first declares its variable and position
   * variable in the context, and the return, where and order by clauses refer to them.
   */
  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException
  {
    if(bindings != null) {
      throw new XQueryException("Static error: A for clause has multiple binding " +
          "expressions. This means it was not normalized.");
    }
    XTCxqueryType inBindingType = inBindingExpr.getStaticType(context);
    XTCxqueryType returnClauseType = returnClause.getStaticType(context);
    if(whereClause!=null) {
      whereClause.getStaticType(context);
    }
    if(orderByClause!=null) {
      orderByClause.getStaticType(context);
    }
    // An empty binding gives an empty result whatever the return clause is.
    if(inBindingType.isEmptySequenceType()) {
      return inBindingType;
    }
    if(returnClauseType.isSequenceType()) {
      return returnClauseType;
    }
    // Otherwise the return type is combined with the binding's quantifier, since the return is
    // evaluated once per bound item.
    return new XTCxquerySequenceType(returnClause.getStaticType(context),
                                     inBindingType.getQuantifier());
  }

  @Override
  public String toString()
  {
    String result = "for ";
    // The unnormalized form prints only the bindings.
    if(bindings != null) {
      for(XTCxqueryExpression expr : bindings) {
        result += expr.toString() + "\n";
      }
      return result;
    }
    result += inBindingExpr.toString() + "\n";
    if(whereClause!=null) {
      result += whereClause.toString();
    }
    if(orderByClause != null) {
      result += orderByClause.toString();
    }

    if(returnClause != null) {
      result += " return " + returnClause.toString();
    }
    return result;
  }



  /******************************** Implement Matchable ********************************/
  /**
   * Method that returns an ArrayList of all children including the
   * return clause.
   *
   * @return an ArrayList of the children of the expression.
   */
  @Override
  public ArrayList<Matchable> getChildren() throws XQueryException
  {
    // Children come in this order: bindings, single binding, where, order by, return.
    if (translatedToQgm) {
      throw new XQueryException(getClass().getSimpleName() + " [getChildren] may not be called on a for clause after QGM translation.");
    }
    ArrayList<Matchable> children = new ArrayList<>();
    if (bindings != null) {
      children.addAll(bindings);
    }
    if (inBindingExpr != null) {
      children.add(inBindingExpr);
    }
    if (whereClause != null) {
      children.add(whereClause);
    }
    if (orderByClause != null) {
      children.add(orderByClause);
    }
    if (returnClause != null) {
      children.add(returnClause);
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
      if (bindings != null && bindings.contains(oldChild)) {
        bindings.set(bindings.indexOf(oldChild), (XTCxqueryExpression) newChild);
      } else if (oldChild.equals(inBindingExpr)) {
        inBindingExpr = (XTCxqueryInBindingExpr) newChild;
      } else if (oldChild.equals(whereClause)) {
        whereClause = (XTCxqueryWhereClause) newChild;
      } else if (oldChild.equals(orderByClause)) {
        orderByClause = (XTCxqueryOrderByClause) newChild;
      } else if (oldChild.equals(returnClause)) {
        returnClause = (XTCxqueryExpression) newChild;
      }
    }
  }

  /**
   * Builds a select operator for the loop. With a housing operator, the loop is first built on its
   * own and then joined into the housing operator through a new tuple variable, and a reference to
   * that variable is returned.
   */
  @Override
  public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException
  {
    // Set first so that getChildren and replaceChild reject later rewrites of this subtree.
    translatedToQgm = true;
    if(housingOperator == null)
    {
      QgmOperator select = new QgmSelectOp(context);
      QgmProjectionSpecification projSpec = select.createAndGetProjectionSpecification();
      // Restored at the end so the context changes made while translating this loop do not reach
      // sibling expressions.
      QgmTranslationContextMemento memento = context.getMemento();

      /* 1. Translate the input expression to an operator */
      QgmOperator binding = inBindingExpr.translateToQgm(context, select);

      /* 2. Create a tuple varaible */
      QgmTupleVariable inBindingTupleVar = new QgmTupleVariable(context.getTupVarId(),
                                                                inBindingExpr.getQName(),
                                                                select,
                                                                binding,
                                                                QgmTupleVariable.Quantifier.FOR);
      select.addTupleVar(inBindingTupleVar);
      context.pushVarRef(inBindingExpr.getQName(), inBindingTupleVar);
      //push PosVar onto varstack
      if (inBindingExpr.getPosVar() != null) {
        context.pushVarRef(inBindingExpr.getPosVar(), inBindingTupleVar);
        context.addPosVar(inBindingExpr.getPosVar());
      }

      /* 3. Determine if the return expression is a variable reference:*/
      String returnClauseVarName = getReturnClauseVarRefName();
      String qname = inBindingExpr.getQName();
      // True when the return is a direct reference to something this loop binds: its variable, its
      // position variable, fs:pos or fs:last.
      boolean returnFromVarRef = returnClauseVarName != null &&
          (qname.equals(returnClauseVarName) ||
           returnClauseVarName.equals("fs:pos") ||
           returnClauseVarName.equals("fs:last") ||
           returnClauseVarName.equals(inBindingExpr.getPosVar()));

      /* 4.a If it is (returnFromVarRef) then we can generate the projection
       *     immediately in the Select operator because we are returning a variable
       *     reference in a FOR loop: */
      if (returnFromVarRef) {
        // For such a reference the projection is generated before the where and order by operators
        // are added.
        select = returnClause.translateToQgm(context, select);
        context.memoizeCorrelatedInput(inBindingExpr.getQName(), inBindingTupleVar);
        context.memoizeCorrelatedInput("fs:pos", inBindingTupleVar);
        context.memoizeCorrelatedInput("fs:last", inBindingTupleVar);
      }

      /* 6. Generate where expression */
      if(whereClause != null) {
        select = whereClause.translateToQgm(context, select);
      }

      /* 7. Generate order by expression */
      if(orderByClause != null) {
        select = orderByClause.translateToQgm(context, select);
      }

      /* 8.a If it was not a variable reference then we still need to generate
       *     the return clause operations: */
      if (!returnFromVarRef) {
        select = returnClause.translateToQgm(context, select);
        // In both branches these names are recorded only after the return clause is translated.
        context.memoizeCorrelatedInput(inBindingExpr.getQName(), inBindingTupleVar);
        context.memoizeCorrelatedInput("fs:pos", inBindingTupleVar);
        context.memoizeCorrelatedInput("fs:last", inBindingTupleVar);
        // A returned variable that this loop does not bind must come from an enclosing loop.
        if (returnClauseVarName != null) {
          //the returned variable comes from a correlated input
          projSpec.setReturnFromCorrelatedInput();
        }
      }

      /* 9. Pop all the variables from the scope and undo QgmTranslationContext stack modifications */
      context.popVarRef(inBindingExpr.getQName());
      //pop PosVar from varstack
      if (inBindingExpr.getPosVar() != null) {
        context.popVarRef(inBindingExpr.getPosVar());
        context.removePosVar(inBindingExpr.getPosVar());
      }
      context.setMemento(memento);

      return select;
    } else {
      // Recurses with no housing operator to build the loop's own select.
      QgmOperator select = translateToQgm(context, null);

      /* 1. Calculate the appopriate quantifier */
      QgmTupleVariable.Quantifier quantifier = context.calculateQuantifier();

      /* 2. Create a tuple variable ranging over the results of the select operator that
       *    we just created */
      QgmTupleVariable tupleVar = new QgmTupleVariable(context.getTupVarId(),
                                                       inBindingExpr.getQName(),
                                                       housingOperator,
                                                       select,
                                                       quantifier);
      housingOperator.addTupleVar(tupleVar);

      /* 3. Return a new tuple variable reference using the tuple variable that
       *    we just created */
      return new QgmTupleVariableRef(tupleVar);
    }
  }

  /**
   * Helper function that returns the var ref name or NULL if the return clause
   * is not a variable reference.
   */
  private String getReturnClauseVarRefName() throws XQueryException
  {
    // Returns null when the return expression is not a variable reference. A return clause not
    // wrapped in XTCxqueryReturnClause is reported as XQueryException.
    try {
      XTCxqueryReturnClause returnExpr = (XTCxqueryReturnClause) returnClause;
      if (!(returnExpr.getExpression() instanceof XTCxqueryVarRef)) {
        return null;
      }
      XTCxqueryVarRef varRef = (XTCxqueryVarRef) returnExpr.getExpression();
      return varRef.getQName();
    } catch (ClassCastException ex) {
      throw new XQueryException("XTCxqueryForClause [getReturnClauseVarRefName] Could not cast return clause");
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
