package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * A node test to test for nodes of type kind attribute in node sequences. You can
 * specify the attribute name and the type name attribute().
 */
public class XTCxqueryAttributeTest extends XTCxqueryKindTest implements NodeTest {
    /** The name of the attribute that should be fetched. */
    private String attributeName;
    /** The type of the attribute. */
    private String typeName;

    /**
     * Constructs a new attribute test to test for nodes of type kind attribute in node sequences.
     * You can specify the attribute name and the type name attribute().
     * 
     * @param attributeName The name of the attribute that should be fetched.
     * @param typeName The type of the attribute.
     */
    public XTCxqueryAttributeTest(String attributeName, String typeName) {
        // A null attribute name stands for attribute() and matches any attribute node. A non-null
        // type name is rejected by normalize.
        this.attributeName = attributeName;
        this.typeName = typeName;
    }

    /**
     * Constructs a new attribute test to test for nodes of type kind attribute in node sequences.
     * You can specify the attribute name and the type name attribute().
     * 
     * @param attributeName The name of the attribute that should be fetched.
     * @param typeName The type of the attribute.
     * @param translatedToQgm True if the object was already translated to a QGM object.
     */
    public XTCxqueryAttributeTest(String attributeName, String typeName, boolean translatedToQgm) {
        this(attributeName, typeName);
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
        // Both names are immutable strings, so passing them on is a full copy. The copy is always
        // marked as translated.
        return new XTCxqueryAttributeTest(attributeName, typeName, true);
    }

    /**
     * Returns the defined type for this node test.
     * 
     * @return The defined type.
     */
    @Override
    public XTCxqueryType getDefinedType() {
        // The defined type (2) differs from the static type (12) returned by getStaticType.
        return new XTCxqueryItemType(2);
    }

    /**
     * Normalizes this node test expression. Nothing is changed.
     * 
     * @param context Evaluation context.
     * 
     * @return A new or the same normalized node.
     * @throws XQueryException Testing an attribute by its type is not implemented.
     */
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
        // Only tests with a null type name survive normalization, which is why evaluate never
        // looks at typeName.
        if (typeName != null) {
            throw new XQueryException("Testing an attribute by its type is not implemented yet.");
        }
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
        staticType = new XTCxqueryItemType(12);
        return staticType;
    }

    /**
     * Evaluates if the specified PAL node fulfills the node test condition with the attribute
     * name.
     * 
     * @param transaction Transaction context used for node lookups.
     * @param node The node that is evaluated against this node test.
     * 
     * @return True iff the node matches the node test statement. False iff the node does not fit
     *         into the node test.
     * @throws DocumentException An issue occurred during node evaluation.
     */
    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {
        // A node that is not an attribute never matches, whatever name is set.
        if (node.getType() != XTCnode.NODETYPE_ATTRIBUTE) {
            return false;
        } else if (attributeName != null) {
            // ToDo typename matching
            if (attributeName.equals("*")) {
                // "*" matches any name without looking the name up.
                return true;
            }
            // Exact, case-sensitive comparison. The name lookup through the transaction runs only
            // for a concrete name.
            return attributeName.equals(node.getName(transaction));
        }
        return true;
    }

    /**
     * Returns this attribute node test as a string.
     * 
     * @return This attribute node test.
     */
    @Override
    public String toString() {
        if (attributeName == null) {
            return "attribute()";
        } else if (typeName == null) {
            return "attribute(" + attributeName + ")";
        } else {
            return "attribute(" + attributeName + ", " + typeName + ")";
        }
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
        String result = indentation + "<nodeTest type=\"attributeTest\"";
        if (attributeName != null) {
            result += " attributeName=\"" + attributeName + "\" ";
        } else {
            // A null name is printed as "*", so this output shows attribute() and attribute(*)
            // alike.
            result += " attributeName=\"*\" ";
        }
        if (typeName != null) {
            result += " typeName=\"" + typeName + "\"";
        }
        result += "/>";
        return result;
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
        // The parts are joined without a separator. Name "ab" with a null type gives "Aab", a null
        // name gives "A", and "*" gives "A*".
        signature.append("A");
        if (attributeName != null) {
            signature.append(attributeName);
        }
        if (typeName != null) {
            signature.append(typeName);
        }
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
        // The type name is left out of the DOT label.
        if (attributeName == null) {
            return indent + id + " [shape=box,label=\"attribute()\"];\n";
        }
        return indent + id + " [shape=box,label=\"attribute(" + attributeName + ")\"];\n";
    }

    /**
     * Returns the attribute name.
     * 
     * @return The attribute name.
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Returns the type name.
     * 
     * @return The type name.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Checks whether this node test and the given node test are equal, i.e. evaluate() will always
     * return the same result for both node tests and the given node.
     * 
     * Both attribute names and also type names must match. For wildcards be aware that the check is
     * made with issuing identifier. (null must be null)
     * 
     * @param nodeTest The node test that is checked if it equals this node test.
     * 
     * @return True iff both node tests are equal. False iff they differ.
     */
   @Override
   public boolean equals(NodeTest nodeTest) {
        // Matching is strict: null and "*" are different names, and a type name must be null in
        // both or equal in both.
        if (!(nodeTest instanceof XTCxqueryAttributeTest)) {
            return false;
        } else {
            XTCxqueryAttributeTest attrTest = (XTCxqueryAttributeTest) nodeTest;
            if (attributeName != null) {
                String attrName = attrTest.getAttributeName();
                if (attrName == null) {
                    return false;
                } else if (!attrName.equals(attributeName)) {
                    return false;
                }
            } else if (attrTest.getAttributeName() != null) {
                return false;
            }
            if ((typeName != null)) {
                String tName = attrTest.getTypeName();
                if (!typeName.equals(tName)) {
                    return false;
                }
            } else if (attrTest.getTypeName() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether this node test and the specified node test have a common sub set, i.e.
     * {@code evaluate()} will match any node for this node test and the specified node test.
     * 
     * @param test The node test that is now compared to this node test.
     * 
     * @return True iff this node test overlaps with the specified node test.
     */
    @Override
    public boolean overlaps(NodeTest test) {
        // Checked before anything else, so no test with a principal kind other than attribute
        // overlaps, not even an any-kind test.
        if (test.getPrincipalNodeKind() != XTCnode.NODETYPE_ATTRIBUTE){
            return false;
        }
        if ((test instanceof XTCxqueryAttributeTest) || (test instanceof XTCxqueryNameTest)) {
            if (equals(test)) {
                return true;
            }
            // Names come from the test objects. If neither test yields a name, they are taken to
            // overlap.
            String nameA = IndexMatchingUtil.getQnameFromNodeTest(this, false);
            String nameB = IndexMatchingUtil.getQnameFromNodeTest(test, false);
            if (nameA == null && nameB == null) {
                return true;
            } 
            // When only one side has a name, this block finds no overlap and falls through.
            if (nameA != null && nameB != null) {
                // test A wildcard test
                if (nameA.equals("*")) {
                    return true;
                }
                // test B wildcard test
                if (nameB.equals("*")) {
                    return true;
                }
                // complete equality test
                if (nameA.equals(nameB)) {
                    return true;
                }
            }
        }
        // any kind test include this node test
        if (test instanceof XTCxqueryAnyKindTest) {
            // Reached only for principal kind attribute, because of the first check.
            return true;
        }
        return false;
    }
}
