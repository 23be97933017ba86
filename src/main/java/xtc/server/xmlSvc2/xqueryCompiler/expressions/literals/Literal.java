/*
 * Defines the base for literal expressions, which also serve as QGM operators. Subclasses supply
 * typing, evaluation, cloning and rendering. This class contributes the shared QGM translation,
 * the sequence-to-item conversion answers and the DOT node attributes.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public abstract class Literal extends XTCxqueryAbstractExpression implements
    XTCxqueryExpression, QgmOperator {

  public abstract XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException;

  public abstract XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException;

  public abstract String toString();

  public abstract String toXmlString(final String indentation);

  public abstract StringBuilder getSignature();

  @Override
  public abstract Matchable clone(final CloningContext c, boolean copyRewriteExclusionProperties);

  @Override
  public abstract PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException;

  /**
   * Returns the literal itself as the operator when currentOperator is given, and in that case
   * leaves currentOperator untouched. Only when currentOperator is null does it build a
   * QgmSelectOp from the context and return that instead.
   */
  public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator currentOperator)
      throws XQueryException {
    boolean wasNull = false;

    if (currentOperator == null) {
      wasNull = true;
      currentOperator = new QgmSelectOp(context);
    }

    // Set before the branch so the literal counts as translated on both paths.
    translatedToQgm = true;
    
    // Without a housing operator, a new select operator wraps the literal as its output
    if (wasNull) {
      QgmProjectionSpecification projSpec = currentOperator.createAndGetProjectionSpecification();
      projSpec.addOutputExpression(this);
      return currentOperator;
    } else
      return this;

  }

  @Override
  public boolean isSeqToItemConvertible() {
    return false;
  }

  @Override
  public QgmOperator seqToItemConversion() {
    return this;
  }

  protected String getDotFormat() {
    return "shape=box,height=0.3,fixedsize=false";
  }
}
