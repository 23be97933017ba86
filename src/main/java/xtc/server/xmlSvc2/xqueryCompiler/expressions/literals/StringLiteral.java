package xtc.server.xmlSvc2.xqueryCompiler.expressions.literals;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;
import xtc.server.xmlSvc2.xqueryCompiler.util.XTCxqueryXMLStringConverter;

/**
 * A string literal expression.
 */
public class StringLiteral extends Literal implements XTCxqueryExpression {
    
    /**
     * Holds the literal text. normalize replaces it in place, so evaluate, toString and the
     * signature show the converted form only once normalize has run.
     */
    private String stringLiteral;

    /**
     * Constructs a new string literal.
     * 
     * @param stringLiteral The string literal.
     */
    public StringLiteral(String stringLiteral) {
        this.stringLiteral = stringLiteral;
    }
    
    /**
     * Constructs a new string literal.
     * 
     * @param stringLiteral The string literal.
     * @param translatedToQgm True if the object was already translated to a QGM object.
     */
    public StringLiteral(String stringLiteral, boolean translatedToQgm) {
        this(stringLiteral);
        this.translatedToQgm = translatedToQgm;
    }

    /**
     * Clone method used to make a deep copy of this parse tree expression by copying all
     * components.
     * 
     * @param context Cloning context.
     * @param shallow True if the deep copy should be done.
     * 
     * @return The deep copied (shallow copied for performance enhancement) parse tree expression.
     */
    @Override
    public Matchable clone(CloningContext context, boolean shallow) {
        // The context and shallow flag are unused. A String cannot change, so sharing it is a full
        // copy. The copy is always marked as translated to QGM.
        return new StringLiteral(stringLiteral, true);
    }
    
    /**
     * Normalizes the node.
     * 
     * @param context Evaluation context.
     * 
     * @return A new or the same normalized node.
     * @throws XQueryException The normalizing of the tree failed.
     */
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
        // Converts in place and returns this same node, so every holder of a reference sees the
        // converted text.
        stringLiteral = XTCxqueryXMLStringConverter.convert(stringLiteral);
        return this;
    }

    /**
     * Returns the static type of this node.
     * 
     * @param context Evaluation context.
     * 
     * @return The static type.
     * @throws XQueryException The fetching of the static type failed.
     */
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        if (staticType != null) {
            return staticType;
        }
        // Computed once and cached. Every string literal gets the same item type code 10.
        staticType = new XTCxqueryItemType(10);
        return staticType;
    }

    /**
     * Evaluates the expression.
     * 
     * @param context Evaluation context needed for evaluation.
     * @param tuple Tuple needed for evaluation.
     * 
     * @return A PAL object.
     */
    @Override
    public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
        // Builds a new PAL value on each call. The context and tuple do not affect the result.
        return new PalString(stringLiteral);
    }

    /**
     * Returns this string literal as a string.
     * 
     * @return The literal.
     */
    @Override
    public String toString() {
        return stringLiteral;
    }

    /**
     * Returns this string literal XML representation for debug purposes.
     * 
     * @param indentation The current indentation string.
     * 
     * @return This string literal as a XML string.
     */
    @Override
    public String toXmlString(String indentation) {
        return indentation + "<literal type=\"string\" value=\"" + stringLiteral + "\"/>";
    }
    
    /**
     * Refreshes the signature of this expression.
     * 
     * @return The signature of this expression.
     */
    @Override
    public StringBuilder getSignature() {
        // Cached on first call and never reset, so it keeps the text as it was then. For example,
        // the literal abc gives "Labc".
        if (signature != null) {
            return signature;
        }
        signature = new StringBuilder();
        signature.append("L");
        signature.append(stringLiteral);
        return signature;
    }

    /**
     * Returns this string literal DOT representation for debug purposes.
     * 
     * @param indent The current indentation.
     * @param context The context of the translation.
     * 
     * @return This string literal as a DOT string.
     */
    @Override
    public String toDotString(String indent, DotTranslationContext context) {
        // Each call draws a fresh node id and makes it the current root, because a literal has no
        // children.
        String id = context.getNewNodeId();
        // id is a leaf and so a root node
        context.setCurrentRootId(id);
        return indent + id + " [" + getDotFormat() + ",label=\"" + stringLiteral + "\"" + "];";
    }
}
