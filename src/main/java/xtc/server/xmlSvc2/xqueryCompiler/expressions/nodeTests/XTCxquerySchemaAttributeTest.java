/*
 * Represents the schema-attribute(name) kind test, holding only the name given at construction.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxquerySchemaAttributeTest extends XTCxqueryKindTest implements NodeTest {

    private String name;

    @Override
    public XTCxqueryType getDefinedType() {
        return null;
    }

    public XTCxquerySchemaAttributeTest(String name) {
        this.name = name;
    }

   
    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {
        return false;
    }

    @Override
    public String toString() {
        // A null name is appended as the text "null", while the XML form below leaves the name out
        // entirely.
        return new StringBuilder().append("schema-attribute(").append(name).append(")").toString();
    }

    @Override
    public String toXmlString(String indentation) {
        return new StringBuilder().append(indentation).append("<nodeTest type=\"schemaAttributeTest\"/>").toString();
    }
}
