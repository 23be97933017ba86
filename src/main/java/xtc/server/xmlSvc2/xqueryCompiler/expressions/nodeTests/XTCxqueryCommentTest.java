package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * A node test to test for nodes of type kind comment in node sequences.
 */
public class XTCxqueryCommentTest extends XTCxqueryKindTest implements NodeTest {

    /**
     * Returns the defined type for this node test.
     * 
     * @return The defined type.
     */
    @Override
    public XTCxqueryType getDefinedType() {
        // The type of this node test is comment, but there is no defined type for this class.
        return null;
    }

    /**
     * Returns this comment node test as a string.
     * 
     * @return This comment node test.
     */
    @Override
    public String toString() {
        // getDefinedType returns null and evaluate always returns false, so this test never
        // matches any node.
        return "comment()";
    }

    /**
     * Evaluates if the specified PAL node is of type comment.
     * 
     * @param transaction Transaction context (not used in this implementation).
     * @param node The node that is evaluated against this node test (not used in this implementation).
     * 
     * @return Always FALSE.
     */
    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {
        // No comments at all in the XTC DBMS
        return false;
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
        // The output is constant, since this test carries no names or nested tests.
        return indentation + "<nodeTest type=\"commentTest\"/>";
    }
}
