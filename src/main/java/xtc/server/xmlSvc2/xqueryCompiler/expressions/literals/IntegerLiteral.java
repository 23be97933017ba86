/*
 * Represents an integer literal stored as a boxed Integer. It evaluates to a PalInteger, reports a
 * cached item type and exposes its value. It renders as text, XML, an "L"-prefixed signature and a
 * DOT graph node, and normalization keeps the instance.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class IntegerLiteral extends Literal implements XTCxqueryExpression {


  Integer integerLiteral;
  /**
   * Returns the stored Integer object itself. Integer is immutable, so callers cannot alter the
   * literal through it.
   */
  public Integer getIntegerLiteral() {
    return integerLiteral;
  }

  public IntegerLiteral(Integer integerLiteral) {
    this.integerLiteral = integerLiteral;
  }

  /**
   * Boxes the primitive; the two-argument constructor, and through it clone, route through here.
   */
  public IntegerLiteral(int integerLiteral) {
    this.integerLiteral = new Integer(integerLiteral);
  }

  public IntegerLiteral(int integerLiteral, boolean translatedToQgm) {
    this(integerLiteral);
    this.translatedToQgm = translatedToQgm;
  }

  @Override
  public Matchable clone(final CloningContext context, final boolean shallow) {
    // Unboxes the value and rebuilds it through the primitive constructor with translatedToQgm set
    // to true. The context and shallow flag are not consulted.
    return new IntegerLiteral(integerLiteral.intValue(), true);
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
      // Created once per instance and cached in staticType.
      staticType = new XTCxqueryItemType(11);
      return staticType;
    }
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
    // Each evaluation wraps the stored Integer in a new PalInteger; the tuple is not used.
    return new PalInteger(integerLiteral);
  }

  @Override
  public String toString() {
    return integerLiteral.toString();
  }

  public String toXmlString(final String indentation) {
    return indentation + "<literal type=\"integer\" value=\"" + integerLiteral + "\"/>";
  };

  public StringBuilder getSignature() {
    if (signature != null) {
      return signature;
    }

    this.signature = new StringBuilder();
    signature.append("L");
    // Appends the decimal text of the value, e.g. 42 yields "L42" and -7 yields "L-7". The result
    // is cached in signature and returned as that same builder.
    signature.append(this.integerLiteral);

    return signature;
  }

  public String toDotString(final String indent, final DotTranslationContext context) {
    final String id = context.getNewNodeId();
    context.setCurrentRootId(id);

    // Allocates a fresh node id and marks it as the current root. It returns a box-shaped node
    // line labelled with the number and no trailing newline.
    return indent + id + " [" + getDotFormat() + ",label=\"" + (integerLiteral) + "\"];";
  }
}
