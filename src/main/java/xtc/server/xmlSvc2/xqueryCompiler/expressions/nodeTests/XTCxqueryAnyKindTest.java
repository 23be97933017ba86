package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * A node test to test for any kind of node.
 */
public class XTCxqueryAnyKindTest extends XTCxqueryKindTest implements NodeTest {
    /**
     * Constructs a new node test to test for any kind of node.
     */
    public XTCxqueryAnyKindTest() {
        // Parser-built instances start untranslated. Only clone uses the other constructor to mark
        // copies as translated.
        translatedToQgm = false;
    }

    /**
     * Constructs a new node test to test for any kind of node.
     * 
     * @param translatedToQgm True if the object was already translated to a QGM object.
     */
    public XTCxqueryAnyKindTest(boolean translatedToQgm) {
        this.translatedToQgm = translatedToQgm;
    }

    /**
     * Checks whether this node test and the given node test are equal, i.e. evaluate() will always
     * return the same result for both node tests and the given node.
     * 
     * In this case only the type must be equal.
     * 
     * @param nodeTest The node test that is checked if it equals this node test.
     * 
     * @return True iff both node tests are equal. False iff they differ.
     */
    @Override
    public boolean equals(NodeTest nodeTest) {
        // The principal node kind is ignored here, so any two any-kind tests compare equal.
        return (nodeTest instanceof XTCxqueryAnyKindTest);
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
        // The copy is marked as translated and takes over the principal node kind of this test.
        XTCxqueryAnyKindTest copy = new XTCxqueryAnyKindTest(true);
        copy.principalNodeKind = principalNodeKind;
        return copy;
    }

    /**
     * Returns the defined type for this node test.
     * 
     * @return The defined type.
     */
    @Override
    public XTCxqueryType getDefinedType() {
        // The defined type (7) differs from the static type (12) returned by getStaticType.
        return new XTCxqueryItemType(7);
    }

    /**
     * Normalizes this node test expression. So, there is nothing to do.
     * 
     * @param context Evaluation context.
     * 
     * @return A new or the same normalized node.
     */
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
        return this;
    }

    /**
     * Returns the static type of this node test.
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
        // Cached on first call. The code 12 is shared with the other node tests in this package.
        staticType = new XTCxqueryItemType(12);
        return staticType;
    }

    /**
     * Evaluates if the specified PAL node is of any kind where the principal node kind might
     * differ.
     * 
     * @param transaction Transaction context (not used in this implementation).
     * @param node The node that is evaluated against this node test.
     * 
     * @return True iff the node type fits the principal node kind.
     */
    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {
        // A document node matches unless the principal node kind is attribute
        if (node.getType() == XTCnode.NODETYPE_DOCUMENT && principalNodeKind != XTCnode.NODETYPE_ATTRIBUTE) {
            // Net effect of the three branches: with principal kind attribute only attribute nodes
            // match. With any other principal kind, every node except attributes matches.
            return true;
            // Principal node kind attribute only matches attribute nodes
        } else if (principalNodeKind == XTCnode.NODETYPE_ATTRIBUTE && node.getType() == XTCnode.NODETYPE_ATTRIBUTE) {
            return true;
            // Any other principal node kind matches all nodes that are not attributes
        } else if (principalNodeKind != XTCnode.NODETYPE_ATTRIBUTE && node.getType() != XTCnode.NODETYPE_ATTRIBUTE){
            return true;
        }
        // Reached only when exactly one of the principal node kind and the node type is attribute.
        return false;
    }

    /**
     * Returns this node test as a string.
     * 
     * @return This node test.
     */
    @Override
    public String toString() {
        return "node()";
    }

    /**
     * Returns the XML representation for debug purposes.
     * 
     * @param indentation The current indentation.
     * 
     * @return A XML representation as a string.
     */
    @Override
    public String toXmlString(String indentation) {
        return indentation + "<nodeTest type=\"anyKindTest\"/>";
    }

    /**
     * Returns the signature for this node test.
     * 
     * @return The signature.
     */
    @Override
    public StringBuilder getSignature() {
        if (signature != null) {
            return signature;
        }
        signature = new StringBuilder();
        // The signature is the constant "N" whatever the principal node kind.
        signature.append("N");
        return signature;
    }

    /**
     * Returns the DOT representation for debug purposes.
     * 
     * @param indent The current indentation.
     * @param context The current translation context.
     * 
     * @return A DOT representation as a string.
     */
    @Override
    public String toDotString(String indent, DotTranslationContext context) {
        String id = context.getNewNodeId();
        context.setCurrentRootId(id);
        StringBuilder out = new StringBuilder();
        out.append(indent);
        out.append(id);
        out.append(" [shape=box,label=\"node()\"];\n");
        return out.toString();
    }

    /**
     * Compares signatures. These are always "N", so any two any-kind tests count as equal.
     */
    @Override
    public boolean isEqual(Matchable matchable) throws XQueryException {
        if (!(matchable instanceof XTCxqueryAnyKindTest)) {
            return false;
        }
        XTCxqueryAnyKindTest xtcxqueryAnyKindTest = (XTCxqueryAnyKindTest) matchable;
        return xtcxqueryAnyKindTest.getSignature().toString().equals(getSignature().toString());
    }

    /**
     * Checks whether this node test and the specified node test have a common sub set, i.e.
     * {@code evaluate()} will match any node for this node test and the specified node test.
     * 
     * For an any kind test only the principal node kinds must be equal.
     * 
     * @param test The node test that is now compared to this node test.
     * 
     * @return True iff both node tests have the same principal node kind.
     */
    @Override
    public boolean overlaps(NodeTest test) {
        // Depends only on the principal node kinds, not on the class of the other test. An
        // attribute test with the same principal kind also overlaps.
        if (principalNodeKind != test.getPrincipalNodeKind()){
            return false;
        }
        return true;
    }
}
