/*
 * Represents a decimal literal held as a Double. It reports a cached item type, evaluates to a
 * PalDecimal, and renders as text, XML, an "L"-prefixed signature or a DOT graph node.
 * Normalization returns the instance unchanged.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class DecimalLiteral extends Literal implements XTCxqueryExpression {

  /**
   * Package-private boxed value that clones share. Double is immutable, so sharing the object
   * cannot change either literal's value.
   */
  Double decimalLiteral;
  public DecimalLiteral(Double decimalLiteral) {
    this.decimalLiteral = decimalLiteral;
  }

  public DecimalLiteral(Double decimalLiteral, boolean translatedToQgm) {
    this(decimalLiteral);
    this.translatedToQgm = translatedToQgm;
  }

  @Override
  public Matchable clone(final CloningContext context, final boolean shallow) {
    // Passes the same Double on and forces translatedToQgm to true, ignoring the context and the
    // shallow flag.
    return new DecimalLiteral(decimalLiteral, true);
  }

  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
    return this;
  };

  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
    if (staticType != null)
      return staticType;
    else {
      // Created on the first call and cached in staticType, so each later call returns the same
      // object.
      staticType = new XTCxqueryItemType(15);
      return staticType;
    }
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
    return new PalDecimal(decimalLiteral);
  }

  @Override
  public String toString() {
    return decimalLiteral.toString();
  }

  public String toXmlString(final String indentation) {
    return indentation + "<literal type=\"decimal\" value=\"" + decimalLiteral + "\"/>";
  };

  public StringBuilder getSignature() {
    if (signature != null) {
      return signature;
    }

    signature = new StringBuilder();
    signature.append("L");
    // The value is appended as its Double text, e.g. 2.5 gives "L2.5" and 100.0 gives "L100.0".
    // The builder is cached and handed out as is, so callers share it.
    signature.append(decimalLiteral);

    return signature;
  }

  public String toDotString(final String indent, final DotTranslationContext context) {
    // Allocates a new node id and makes it the current root. It then emits a box-shaped node
    // labelled with the value and terminated by a newline.
    final String id = context.getNewNodeId();
    context.setCurrentRootId(id);

    return indent + id + " [" + getDotFormat() + ",label=\"" + (decimalLiteral) + "\"];\n";
  }
}
