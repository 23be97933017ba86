package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

/**
 * Interface for all node test expression. A node test expression can be evaluated on a specific
 * node. Additionally, they have a defined type. It depends on its surrounding axis which defined
 * type is evaluated.
 */
public interface NodeTest extends XTCxqueryExpression {
    /**
     * Sets the used principal node kind for this node test.
     * 
     * @param principalNodeKind The principal node kind.
     */
    public void setPrincipalNodeKind(byte principalNodeKind);

    /**
     * Returns the used principal node kind for this node test.
     * 
     * @return principalNodeKind The principal node kind.
     */
    public byte getPrincipalNodeKind();

    /**
     * Evaluates if the specified PAL node fulfills the node test condition.
     * 
     * @param transaction Transaction context used for node lookups.
     * @param node The node that is evaluated against this node test.
     * 
     * @return True iff the node matches the node test statement. False iff the node does not fit
     *         into the node test.
     * @throws DocumentException An issue occurred during node evaluation.
     */
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException;

    /**
     * Returns the XML representation for debug purposes.
     * 
     * @param indentation The current indentation.
     * 
     * @return A XML representation as a string.
     */
    public String toXmlString(String indentation);

    /**
     * Returns the DOT representation for debug purposes.
     * 
     * @param indentation The current indentation.
     * @param context The current translation context.
     * 
     * @return A DOT representation as a string.
     */
    public String toDotString(String indentation, DotTranslationContext context);

    /**
     * Returns the signature for this node test.
     * 
     * @return The signature.
     */
    public StringBuilder getSignature();

    /**
     * Checks whether this node test and the given node test are equal, i.e. evaluate() will always
     * return the same result for both node tests and the given node.
     * 
     * @param nodeTest The node test that is checked if it equals this node test.
     * 
     * @return True iff both node tests are equal. False iff they differ.
     */
   public boolean equals(NodeTest nodeTest);

    /**
     * Checks whether this node test and the specified node test have a common sub set, i.e.
     * {@code evaluate()} will match any node for this node test and the specified node test.
     * 
     * @param nodeTest The node test that is now compared to this node test.
     * 
     * @return True iff this node test overlaps with the specified node test.
     */
    public boolean overlaps(NodeTest nodeTest);
}
