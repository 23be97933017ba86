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
 * A node test to test for nodes of type kind document in node sequences. You can specify the just
 * an element test or an schema element test.
 */
public class XTCxqueryDocumentTest extends XTCxqueryKindTest implements NodeTest {
    /** The element or NULL, if not used. */
    private XTCxqueryElementTest elementTest;
    /** The schema element test or NULL, if not used. */
    private XTCxquerySchemaElementTest schemaElementTest;

    /**
     * Constructs a new node test to test for nodes of type kind document in node sequences.
     */
    public XTCxqueryDocumentTest() {
        // With both nested tests null this is document-node(), the only form that normalize
        // accepts.
        this.elementTest = null;
        this.schemaElementTest = null;
    }

    /**
     * Constructs a new node test to test for nodes of type kind document in node sequences.
     * 
     * You can specify also an element test or an schema element test.
     * 
     * @param elementTest Element test or null, if not used.
     * @param schemaElementTest Schema element test or null, if not used.
     */
    public XTCxqueryDocumentTest(XTCxqueryElementTest elementTest,
            XTCxquerySchemaElementTest schemaElementTest) {
        // This constructor always marks the node as translated. clone relies on it, so copies are
        // always translated.
        this.translatedToQgm = true;
        this.elementTest = elementTest;
        if (elementTest != null) {
            // Nested tests point back to this node as parent. clone therefore clones them first,
            // rather than passing the originals and repointing their parent.
            elementTest.setParent(this);
        }
        this.schemaElementTest = schemaElementTest;
        if (schemaElementTest != null) {
            schemaElementTest.setParent(this);
        }
    }

    /**
     * Clone method used to make a deep copy of this parse tree expression by copying all
     * components.
     * 
     * @param context Cloning context.
     * @param shallow True if the deep copy should be done.
     * 
     * @return The deep copied (shallow copied for performance enhancement) parse tree expression.
     * @throws XQueryException Cloning of a contained test failed.
     */
    @Override
    public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
        // The four cases keep clone from being called on a null child. Each present child is
        // cloned with the same context and shallow flag.
        if (elementTest == null && schemaElementTest == null) {
            return new XTCxqueryDocumentTest(elementTest, schemaElementTest);
        } else if (elementTest == null) {
            return new XTCxqueryDocumentTest(elementTest,
                    (XTCxquerySchemaElementTest) schemaElementTest.clone(context, shallow));
        } else if (schemaElementTest == null) {
            return new XTCxqueryDocumentTest((XTCxqueryElementTest) elementTest.clone(context,
                    shallow), schemaElementTest);
        }
        return new XTCxqueryDocumentTest((XTCxqueryElementTest) elementTest.clone(context, shallow),
                (XTCxquerySchemaElementTest) schemaElementTest.clone(context, shallow));
    }

    /**
     * Sets the element test expression.
     * 
     * @param elementTest The Element test.
     */
    public void setElementTest(XTCxqueryElementTest elementTest) {
        // setParent is called on the argument first, so null is not accepted. The parent is set
        // before the field is assigned.
        elementTest.setParent(this);
        this.elementTest = elementTest;
    }

    /**
     * Sets the schema element test expression.
     * 
     * @param schemaElementTest The schema element test.
     */
    public void setSchemaElementTest(XTCxquerySchemaElementTest schemaElementTest) {
        // Same rule as setElementTest: null is not accepted.
        schemaElementTest.setParent(this);
        this.schemaElementTest = schemaElementTest;
    }

    /**
     * Returns the defined type for this node test.
     * 
     * @return The defined type.
     */
    @Override
    public XTCxqueryType getDefinedType() {
        // The defined type (1) differs from the static type (12) returned by getStaticType.
        return new XTCxqueryItemType(1);
    }

    /**
     * Normalizes this node test expression. Nothing is changed.
     * 
     * @param context Evaluation context.
     * 
     * @return A new or the same normalized node.
     * @throws XQueryException Element test and schema element test statements in documentTest are
     *         not implemented yet.
     */
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
        // Any nested element or schema element test makes normalization throw.
        if (elementTest == null && schemaElementTest == null) {
            return this;
        }
        throw new XQueryException("The "
            + "docuement test with element or schema element is not implemented yet.");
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
     * Evaluates if the specified PAL node is a document node.
     * 
     * @param transaction Transaction context (not used in this implementation).
     * @param node The node that is evaluated against this node test.
     * 
     * @return True iff the node is a document node.
     * @throws DocumentException An issue occurred during node evaluation.
     */
    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {
        // TODO: add checks against element nodes
        if (node.getType() == XTCnode.NODETYPE_DOCUMENT) {
            // Only the node type is checked. Nested tests are not applied to the node.
            return true;
        }
        return false;
    }

    /**
     * Returns this document node test as a string.
     * 
     * @return This document node test.
     */
    @Override
    public String toString() {
        // If both nested tests are set, their strings are joined with no separator.
        String out = "document-node(";
        if (elementTest != null) {
            out += elementTest.toString();
        }
        if (schemaElementTest != null) {
            out += schemaElementTest.toString();
        }
        out += ")";
        return out;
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
        return indentation + "<nodeTest type=\"documentTest\"/>";
        // TODO add output of element and schema element tests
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
        // The constant "O" is the same for every document test, whatever it contains.
        signature.append("O");
        // TODO add signature of element and schema element test.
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
        // The label is constant, so nested tests do not appear in the DOT output.
        return indent + id + " [shape=box,label=\"document()\"];\n";
        // TODO add element and schema element tests
    }

    /**
     * Checks whether this node test and the given node test are equal, i.e. evaluate() will always
     * return the same result for both node tests and the given node.
     * 
     * @param nodeTest The node test that is checked if it equals this node test.
     * 
     * @return True iff both node tests are equal. False iff they differ.
     */
    @Override
    public boolean equals(NodeTest nodeTest) {
        // Exactly the same type.
        if (!(nodeTest instanceof XTCxqueryDocumentTest)) {
            // Only the class is compared. Document tests with different nested tests still compare
            // equal.
            return false;
        }
        // TODO element and schema element test comparison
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
        // All document node test, all document node tests overlaps
        if (test instanceof XTCxqueryDocumentTest) {
            // Given the equals above, this is always true for two document tests.
            return equals(test);
        }
        // An any kind test overlaps unless its principal node kind is attribute
        if (test instanceof XTCxqueryAnyKindTest && test.getPrincipalNodeKind() != XTCnode.NODETYPE_ATTRIBUTE) {
            // An any-kind test with a principal kind other than attribute matches document nodes,
            // which are the nodes this test accepts.
            return true;
        }
        // Every other node test, including attribute and name tests, is treated as not
        // overlapping.
        return false;
    }
}
