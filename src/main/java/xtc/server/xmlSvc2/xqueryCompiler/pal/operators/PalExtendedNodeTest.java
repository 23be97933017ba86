package xtc.server.xmlSvc2.xqueryCompiler.pal.operators;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

/**
 * Helper class offering stand-alone capabilities for checking a hierarchical
 * relationship between a context node and a candidate node which is expressed
 * by means of an axis.
 */
public class PalExtendedNodeTest extends XTCxqueryAbstractExpression implements NodeTest {

    /**
     * This field holds the current context node.
     */
    private XTCdeweyID contextID;

    /**
     * This field holds a valid XPath axes specifying the relationship between
     * the context node and the candidate node.
     */
    private int axis;

    /**
     * This field is used to hold the current node test.
     */
    private NodeTest nodeTest;

    /**
     * This field specifies whether this test is working negatively (i.e. if the
     * relationsship should NOT hold)
     */
    private boolean anti;

    /**
     * Standard constructor.
     * 
     * @param contextID
     *            ID of the context node.
     * @param axis
     *            axis to apply.
     * @param test
     *            node test to apply.
     */
    public PalExtendedNodeTest(XTCdeweyID contextID, int axis, NodeTest test) {
        this.contextID = contextID;
        this.axis = axis;
        this.nodeTest = test;
        this.anti = false;
    }

    /**
     * Extended constructor.
     * 
     * @param contextID
     *            ID of the context node.
     * @param axis
     *            axis to apply.
     * @param test
     *            node test to apply.
     * @param anti
     *            Work negatively? Note that this works as follows: The
     *            negation applies to the relationship between the two nodes
     *            only; it does not apply to the node test.
     */
    public PalExtendedNodeTest(XTCdeweyID contextID, int axis, NodeTest test, boolean anti) {
        // The delegated constructor sets anti to false, and that value is overwritten here.
        this(contextID, axis, test);
        this.anti = anti;
    }

    @Override
    public boolean equals(NodeTest other) {
        // Always false, even for the same instance, so no two such tests are ever treated as
        // equal.
        return false;
    }

    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {
        // The negation covers only the structural check. A node qualifies when its relationship
        // result differs from anti, and only then is the node test applied, unnegated. A null node
        // test accepts every node that qualifies structurally.
        return (anti && matchesStructure(node))
                || (!anti && !matchesStructure(node)) ? 
                        false : /* node qualified */
                            nodeTest == null ? 
                                    true : 
                                    nodeTest.evaluate(transaction, node);
    }

    private boolean matchesStructure(PalNode<?> node) {
        XTCdeweyID recordID = node.getDeweyID();

        // Returning anti makes evaluate reject nodes of this type in both modes: with anti the
        // match counts as true and is negated, and without it the match is false.
        if (node.getType() == 2) {
            // Nodes of this kind never qualify, regardless of negation
            return anti;
        }

        // The candidate record is the subject of each check, so on the ancestor axis it must be an
        // ancestor of the context node. An axis value without a case here falls through to true,
        // so every node matches structurally.
        switch (axis) {
        case XTCxqueryAxisStep.SELF_STEP:
            if (!recordID.equals(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.ATTRIBUTE_STEP:
            if (!recordID.isAttributeOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
            if (!recordID.isPrecedingSiblingOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
            if (!recordID.isFollowingSiblingOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.DESCENDANT_STEP:
            if (!recordID.isDescendantOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
            if (!recordID.isDescendantOrSelfOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.ANCESTOR_STEP:
            if (!recordID.isAncestorOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
            if (!recordID.isAncestorOrSelfOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.FOLLOWING_STEP:
            if (!recordID.isFollowingOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.PRECEDING_STEP:
            if (!recordID.isPrecedingOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.PARENT_STEP:
            if (!recordID.isParentOf(contextID))
                return false;
            break;
        case XTCxqueryAxisStep.CHILD_STEP:
            if (!recordID.isChildOf(contextID))
                return false;
            break;
        }

        return true;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public String toXmlString(String prefix) {
        return "";
    }

    @Override
    public String toDotString(String prefix, DotTranslationContext context) {
        return "";
    }

    @Override
    public StringBuilder getSignature() {
        return new StringBuilder();
    }

    @Override
    public byte getPrincipalNodeKind() {
        // Reports 0 regardless of any value passed to setPrincipalNodeKind.
        return 0;
    }

    @Override
    public boolean wasTransformed() {
        // This operator doesn't do any transformation
        return false;
    }

    @Override
    public void setPrincipalNodeKind(byte pnk) {
        // The principal node kind is not kept by this test
        return;
    }

    @Override
    public boolean overlaps(NodeTest nodeTest) {
        // Always false, so no overlap with another test is ever reported.
        return false;
    }

}
