/*
 * Represents a double literal whose constructors accept a boxed or a primitive value. The static
 * type is computed once and cached, and evaluation yields a PalDouble. The value is also rendered
 * as text, XML, an "L"-prefixed signature and a DOT graph node.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class DoubleLiteral extends Literal implements XTCxqueryExpression {

  Double doubleLiteral;


  public DoubleLiteral(Double doubleLiteral) {
    this.doubleLiteral = doubleLiteral;
  }

  /**
   * Boxes the primitive so the rest of the class works on a Double.
   */
  public DoubleLiteral(double doubleLiteral) {
    this.doubleLiteral = new Double(doubleLiteral);
  }

  /**
   * Only the primitive form takes the translation flag, which is why clone unboxes the value
   * first.
   */
  public DoubleLiteral(double doubleLiteral, boolean translatedToQgm) {
    this(doubleLiteral);
    this.translatedToQgm = translatedToQgm;
  }

  @Override
  public Matchable clone(final CloningContext context, final boolean shallow) {
    // Unboxing and reboxing keeps the exact value, NaN and infinities included. The copy is always
    // flagged as translated to QGM, and the context and shallow flag are not used.
    return new DoubleLiteral(doubleLiteral.doubleValue(), true);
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
      // Built lazily and stored in staticType; every later call returns the cached instance.
      staticType = new XTCxqueryItemType(14);
      return staticType;
    }
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
    // Tuple and context play no part; the stored value is wrapped in a new PalDouble on each call.
    return new PalDouble(doubleLiteral);
  }

  @Override
  public String toString() {
    return doubleLiteral.toString();
  }

  @Override
  public String toXmlString(final String indentation) {
    return indentation + "<literal type=\"double\" value=\"" + doubleLiteral + "\"/>";
  };

  @Override
  public StringBuilder getSignature() {
    if (signature != null) {
      return signature;
    }

    signature = new StringBuilder();
    signature.append("L");
    // Appends the Double.toString text, e.g. 3.0 gives "L3.0" and 1.0E10 gives "L1.0E10". The
    // builder is cached after the first call and returned itself.
    signature.append(doubleLiteral);

    return signature;
  }

  @Override
  public String toDotString(final String indent, final DotTranslationContext context) {
    final String id = context.getNewNodeId();
    context.setCurrentRootId(id);

    // Registers a fresh node id as the current root, then returns a single box-shaped node line
    // labelled with the value and no trailing newline.
    return indent + id + " [" + getDotFormat() + ",label=\"" + (doubleLiteral) + "\"];";
  }
}
