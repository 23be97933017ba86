/*
 * Matches path-step nodes by name, either against one fixed qname by exact string equality or by
 * handing the node to a wildcard. The expected node kind starts as element and can be changed
 * through setPrincipalNodeKind, which also pushes the kind into the wildcard so the two stay in
 * step. equals and overlaps compare qname, wildcard and node kind against other node tests.
 * toString feeds the XML, DOT and signature renderings.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.driver.XTCexception;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryWildcard;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Name test for a path step, holding either a fixed qname or a wildcard. It only matches nodes
 * whose type equals principalNodeType, which is the element type until setPrincipalNodeKind is
 * called.
 */
public class XTCxqueryNameTest extends XTCxqueryAbstractExpression implements NodeTest {

    private String qname;
    private XTCxqueryWildcard wildcard;
    /**
     * Kept in step with the wildcard by setPrincipalNodeKind. evaluate rejects any node of another
     * kind, and overlaps rejects any test of another kind.
     */
    private byte principalNodeType;

    public XTCxqueryNameTest(String qname) {
        this.qname = qname;
        this.wildcard = null;
        this.principalNodeType = XTCnode.NODETYPE_ELEMENT;
    }

    /**
     * The wildcard must not be null here, since setParent is called on it before the assignment.
     */
    public XTCxqueryNameTest(XTCxqueryWildcard wildcard) {
        this.qname = null;
        wildcard.setParent(this);
        this.wildcard = wildcard;
        this.principalNodeType = XTCnode.NODETYPE_ELEMENT;
    }

    /**
     * Used by clone. Either argument may be null, and the test is always marked translated to QGM.
     */
    public XTCxqueryNameTest(String qname, XTCxqueryWildcard wildCard) {
        this.translatedToQgm = true;
        this.qname = qname;
        this.wildcard = wildCard;
        if(wildcard != null){
            this.wildcard.setParent(this);
        }
        this.principalNodeType = XTCnode.NODETYPE_ELEMENT;

    }

    @Override
    public void setPrincipalNodeKind(byte type){
        this.principalNodeType = type;
        if(wildcard != null){
            wildcard.setPrincipalNodeType(type);
        }
    }

    @Override
    public Matchable clone(CloningContext context, boolean shallow) throws XQueryException{
        // The clone receives the same wildcard object, not a copy, and the constructor passes it
        // to setParent with the clone. The node kind is copied afterwards, so the shared wildcard
        // receives it too.
        XTCxqueryNameTest node = new XTCxqueryNameTest(this.qname, this.wildcard);
        node.setPrincipalNodeKind(this.getPrincipalNodeKind());
        return node;
    }

    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
        return this;
    }

    public XTCxqueryExpression normalizeForW3C(XTCxqueryContext context) throws XTCexception {
        return this;
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {

        if (staticType != null) {
            return staticType;
        }
        staticType = new XTCxqueryItemType (12);
        return staticType;
    }

    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {

        // The kind check comes first. If a wildcard is set, it decides alone and qname is never
        // consulted. A node with a null name fails; otherwise qname "book" matches only a node of
        // the right kind named "book".
        if (node.getType() != this.principalNodeType) {
            return false;
        }
        if (wildcard != null) {
            return wildcard.evaluate(transaction, node);
        }
        String name = node.getName(transaction);
        if (name == null) {
            return false;
        }
        return name.equals(qname);
    }

    public boolean isWildcardTest() {
        // This is true whenever qname is null, even when no wildcard is set.
        if (qname == null) {
            return true;
        }
        return false;
    }

    public String getName() {
        return qname;
    }

    @Override
    public String toString(){
        // With no qname, the wildcard supplies the text, so one of the two must be set or this
        // throws NullPointerException.
        if (qname != null) {
            return qname;
        }else{
            return wildcard.toString();
        }
    }

    @Override
    public String toXmlString(String indentation) {
        // Printing has the side effect of marking this test translated to QGM.
        this.translatedToQgm = true;
        return new StringBuilder().append(indentation).append("<nodeTest type=\"nameTest\" name=\"").append(this.toString()).append("\"/>").toString();
    }

    @Override
    public StringBuilder getSignature(){
        // The signature is built once and cached: "P" followed by toString, for example "Pbook"
        // for qname book.
        if(this.signature != null){
            return signature;
        }
        signature = new StringBuilder();
        signature.append("P");
        signature.append(this.toString());
        return signature;
    }

    @Override
    public String toDotString(String indent, DotTranslationContext context) {
        
        String id = context.getNewNodeId();
        context.setCurrentRootId(id); 
        return new StringBuilder().append(indent).append(id).append(" [shape=box,label=\"").append(this.toString()).append("\"];\n").toString();
    }

    public XTCxqueryWildcard getWildcard() {
        return wildcard;
    }

    @Override
    public boolean equals(NodeTest nodeTest){
        if (!(nodeTest instanceof XTCxqueryNameTest)) {
            return false;
        }
        XTCxqueryNameTest nameTest = (XTCxqueryNameTest) nodeTest;
        // Each part must match both ways: qname both null or equal, wildcard both null or equal by
        // the wildcard's own equals, and the node kind identical.
        if (qname != null) {
            String name = nameTest.getName();
            if (name == null) {
                return false;
            }
            if (name.equals(qname) == false) {
                return false;
            }
        }
        if (qname == null) {
            if (nameTest.getName() != null) {
                return false;
            }
        }

        if (wildcard != null) {
            XTCxqueryWildcard wc = nameTest.getWildcard();
            if (wc == null) {
                return false;
            }
            if (wc.equals(wildcard) == false) {
                return false;
            }
        }
        if (wildcard == null) {
            if (nameTest.getWildcard() != null) {
                return false;
            }
        }

        if (principalNodeType != nameTest.getPrincipalNodeKind()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean overlaps(NodeTest test) {
        // Tests of different node kinds never overlap, for example an attribute-kind name test
        // against an element-kind test.
        if(this.getPrincipalNodeKind() != test.getPrincipalNodeKind()){
            return false;
        }

        // Unlike the element test, this also compares attribute tests by name.
        if(test instanceof XTCxqueryElementTest || test instanceof XTCxqueryNameTest || test instanceof XTCxqueryAttributeTest){
            
            if(this.equals(test)){
                return true;
            }
            // The name rules match those of the element test. Two null names overlap, and two set
            // names overlap when either is "*" or they are equal, so "*" with "price" gives true.
            // One null name and one set name fall through to false.
            String nameA = IndexMatchingUtil.getQnameFromNodeTest(this, false);
            String nameB = IndexMatchingUtil.getQnameFromNodeTest(test, false);
            if(nameA == null && nameB == null){
                return true;
            }
            
            if(nameA != null && nameB != null){
                if (nameA.equals("*")) {
                    return true;
                }
                if (nameB.equals("*")) {
                    return true;
                }
                return nameA.equals(nameB);
            }
        }
        
        // An any-kind test that passed the node-kind check above always overlaps.
        if(test instanceof XTCxqueryAnyKindTest){
            return true;
        }
        
        return false;
    }

    @Override
    public byte getPrincipalNodeKind(){
        return this.principalNodeType;
    }
}
