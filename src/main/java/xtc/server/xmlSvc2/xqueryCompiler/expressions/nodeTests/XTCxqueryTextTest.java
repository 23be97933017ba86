/*
 * Represents the text() kind test, which matches only text nodes. It has no name, so its query
 * text, XML and DOT renderings are fixed strings, and its signature is a single letter. It equals
 * any other text test, and overlaps admits text tests and a restricted case of any-kind tests.
 */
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

public class XTCxqueryTextTest extends XTCxqueryKindTest implements NodeTest {

    public XTCxqueryTextTest() {
        this.translatedToQgm = false;
    }

    public XTCxqueryTextTest(boolean translatedToQgm) {
        this.translatedToQgm = translatedToQgm;
    }

    @Override
    public Matchable clone(CloningContext context, boolean shallow) {
        // The copy is always marked translated to QGM, whatever this instance's own flag is.
        return new XTCxqueryTextTest(true);
    }

    @Override
    public XTCxqueryType getDefinedType() {
        return new XTCxqueryItemType(6);
    }

    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
       return this;
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {

        // The type is computed once and cached in the inherited staticType field.
        if (staticType != null) {
            return staticType;
        }
        staticType = new XTCxqueryItemType (12);
        return staticType;
    }

    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {

        // Only the node's kind is checked and no name is read, so the transaction is not used.
        if (node.getType() == XTCnode.NODETYPE_TEXT) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "text()";
    }

    @Override
    public String toXmlString(String indentation) {
        return new StringBuilder().append(indentation).append("<nodeTest type=\"textTest\"/>").toString();
        
    }

    @Override
    public StringBuilder getSignature(){
        // The signature is built once and cached, and every text test has the same signature, "T".
        if(this.signature != null){
            return signature;
        }
        signature = new StringBuilder();
        signature.append("T");
        return signature;
    }

    @Override
    public String toDotString(String indent, DotTranslationContext context) {
        
        String id = context.getNewNodeId();
        context.setCurrentRootId(id);
        return new StringBuilder().append(indent).append(id).append(" [shape=box,label=\"text()\"];\n").toString();
    }

    @Override
    public boolean equals(NodeTest nodeTest){
        // Any text test equals any other, since there is no name or type to compare.
        return (nodeTest instanceof XTCxqueryTextTest);
    }

    @Override
    public boolean overlaps(NodeTest test) {
        // Two text tests always overlap.
        if(test instanceof XTCxqueryTextTest) {
            return true;
        }
        // An any-kind test overlaps only when its principal node kind is element. Element and name
        // tests never overlap a text test.
        if(test instanceof XTCxqueryAnyKindTest && test.getPrincipalNodeKind() == XTCnode.NODETYPE_ELEMENT){
            return true;
        }
        return false;
    }
}
