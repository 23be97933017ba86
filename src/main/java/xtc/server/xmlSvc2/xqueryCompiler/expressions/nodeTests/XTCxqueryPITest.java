/*
 * Represents the processing-instruction() kind test with an optional name literal, and renders it
 * as query text and as XML.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryPITest extends XTCxqueryKindTest implements NodeTest {

    /**
     * Null for the unnamed form; when it is set, the constructor makes this test the literal's
     * parent.
     */
    private StringLiteral name;

    @Override
    public XTCxqueryType getDefinedType() {
        return null;
    }

    public XTCxqueryPITest(StringLiteral name) {
        if (name != null) {
            name.setParent(this);
        }
        this.name = name;
    }


    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {
        return false;
    }


    @Override
    public String toString() {
        // Both toString and toXmlString take the name text from the literal's own toString.
        if (name == null) {
            return "processing-instruction()";
        }else{
            return new StringBuilder().append("processing-instruction(").append(name.toString()).append(")").toString();
        }
    }

    @Override
    public String toXmlString(String indentation) {
        if (name != null) {
            return new StringBuilder().append(indentation).append("<nodeTest type=\"piTest\" name=\"").append(name).append("\" />").toString();
        } else {
            return new StringBuilder().append(indentation).append("<nodeTest type=\"piTest\"/>").toString();
        }
    }
}
