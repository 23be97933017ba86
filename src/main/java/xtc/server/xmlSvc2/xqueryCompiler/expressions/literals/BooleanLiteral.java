/*
 * Represents a boolean literal in a compiled query. It evaluates to a PalBoolean, reports a cached
 * item type, and renders as text, XML, a one-letter signature or a DOT graph node. Normalization
 * leaves it unchanged, and clones are always marked as already translated to QGM.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class BooleanLiteral extends Literal implements XTCxqueryExpression {
  private boolean booleanLiteral;

  public BooleanLiteral(boolean booleanLiteral) {
    this.booleanLiteral = booleanLiteral;
  }

  /**
   * Used by clone to carry the translatedToQgm flag into the copy.
   */
  public BooleanLiteral(boolean booleanLiteral, boolean translatedToQgm) {
    this(booleanLiteral);
    this.translatedToQgm = translatedToQgm;
  }

  @Override
  public Matchable clone(final CloningContext context, final boolean shallow) {
    // Neither the cloning context nor the shallow flag is consulted, because the only state is the
    // boolean. A new instance with translatedToQgm set to true is returned.
    return new BooleanLiteral(booleanLiteral, true);
  }

  @Override
  public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
    return this;
  }

  @Override
  public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
    // The type is built once and kept in the inherited staticType field, so later calls return
    // that same object.
    if (staticType != null)
      return staticType;
    else {
      staticType = new XTCxqueryItemType(12);
      return staticType;
    }
  }

  @Override
  public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
    // Tuple and context are ignored; each evaluation wraps the stored value in a new PalBoolean.
    return new PalBoolean(this.booleanLiteral);
  }

  public boolean getValue() {
    return booleanLiteral;
  }

  @Override
  public String toString() {
    return "" + booleanLiteral;
  }

  public String toXmlString(final String indentation) {
    return indentation + "<literal type=\"boolean\" value=\"" + booleanLiteral + "\"/>";
  }

  public StringBuilder getSignature() {
    if (signature != null) {
      return signature;
    }
    signature = new StringBuilder();
    // True maps to "q" and false to "v", while the numeric literal signatures start with "L", so
    // the first letter sets boolean signatures apart. The cached builder itself is returned, so
    // appending to it changes every later result.
    if (booleanLiteral == true)
      signature.append("q");
    else
      signature.append("v");

    return signature;
  }

  public String toDotString(final String indent, final DotTranslationContext context) {
    // Takes a fresh node id and records it as the current root before building the node line. The
    // label is "true" or "false", and the line ends with a newline.
    final String id = context.getNewNodeId();
    context.setCurrentRootId(id);

    return indent + id + " [" + getDotFormat() + ",label=\"" + (booleanLiteral ? "true" : "false")
        + "\"];\n";
  }

}
