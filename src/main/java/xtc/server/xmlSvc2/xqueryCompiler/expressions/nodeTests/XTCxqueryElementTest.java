/*
 * Models an XQuery element() kind test used as the node test of a path step. The constructor
 * stores an optional element name, an optional type name and a question-mark flag. normalize
 * accepts only the name-only form and throws XQueryException when a type name or question mark is
 * present. At run time, evaluate checks a node's kind and name. equals and overlaps compare this
 * test with other node tests by name, and the string methods render it as query text, XML, a DOT
 * box or a cached signature.
 */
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

public class XTCxqueryElementTest extends XTCxqueryKindTest implements NodeTest {

    /**
     * A null name or "*" means any element name. There is no setter, so it never changes after
     * construction and the cached signature stays in step with it.
     */
    private String elementName;

    private String typeName;
    private boolean hasQMark;

    public XTCxqueryElementTest(String elementName, String typeName, boolean hasQMark) {

        this.elementName = elementName;
        this.typeName = typeName;
        this.hasQMark = hasQMark;
    }

    /**
     * Used by clone; the extra flag sets the inherited translatedToQgm field.
     */
    public XTCxqueryElementTest(String elementName, String typeName, boolean hasQMark, boolean translatedToQgm) {
        this(elementName, typeName, hasQMark);
        this.translatedToQgm = translatedToQgm;
    }

    @Override
    public Matchable clone(CloningContext context, boolean shallow) {
        // The copy carries the same name, type name and flag, but it is always marked translated
        // to QGM, whatever this instance's own flag is.
        return new XTCxqueryElementTest(this.elementName, this.typeName, this.hasQMark, true);
    }

    @Override
    public XTCxqueryType getDefinedType() {
        return new XTCxqueryItemType(3);
    }

    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
        // Only the plain element() or element(name) form passes these checks, and returning this
        // means normalization leaves the test unchanged.
        if (typeName != null) {
            throw new XQueryException("Testing an element by its type is not implemented yet.");
        }
        if (this.hasQMark) {
            throw new XQueryException("Question mark on element name test is not implemented yet.");
        }
        return this;
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {

        // The type is computed once and cached in the inherited staticType field, so later calls
        // return the same object.
        if (staticType != null) {
            return staticType;
        }
        staticType = new XTCxqueryItemType (12);
        return staticType;
    }

    @Override
    public boolean evaluate(XTCtransaction transaction, PalNode<?> node) throws DocumentException {

        // Any non-element node fails first, so an attribute or text node with a matching name
        // never passes.
        if (node.getType() != XTCnode.NODETYPE_ELEMENT) {
            return false;
        }

        // A null name or "*" matches every element. Otherwise the node's name, read through the
        // transaction, must equal elementName exactly: element(book) matches a book node but not a
        // title node.
        if (elementName != null) {
            if (elementName.equals("*")) {
                return true;
            }
            return elementName.equals(node.getName(transaction));
        } else { // no element name given
            return true;
        }
    }

    @Override
    public String toString() {
        if (elementName == null) {
            return "element()";
        }
        // A type name is printed only when present, so hasQMark on its own never shows. Producing
        // element(a, t?) needs both typeName and hasQMark.
        if (typeName == null) {
            return new StringBuilder().append("element(").append(elementName).append(")").toString();
        }
        if (hasQMark) {
            return new StringBuilder().append("element(").append(elementName).append(", ").append(typeName).append("?)").toString();
        }
        return new StringBuilder().append("element(").append(elementName).append(", ").append(typeName).append(")").toString();
    }

    @Override
    public String toXmlString(String indentation) {

        if (elementName != null) {
            return new StringBuilder().append(indentation).append("<nodeTest type=\"elementTest\" name=\"").append(elementName).append("\"/>").toString();
        } else {
            return new StringBuilder().append(indentation).append("<nodeTest type=\"elementTest\"/>").toString();
        }
    }

    @Override
    public StringBuilder getSignature() {
        // The signature is built once and cached: "e" followed by the name, for example "ebook",
        // or just "e" for element().
        if (this.signature != null) {
            return signature;
        }
        signature = new StringBuilder();
        signature.append("e");
        if (elementName != null) {
            signature.append(elementName);
        }
        return signature;
    }

    @Override
    public String toDotString(String indent, DotTranslationContext context) {

        // The fresh id is stored as the context's current root before the box line is returned.
        String id = context.getNewNodeId();
        context.setCurrentRootId(id);
        if (elementName == null) {
            return new StringBuilder().append(indent).append(id).append(" [shape=box,label=\"element()\"];\n").toString();
        } else {
            return new StringBuilder().append(indent).append(id).append(" [shape=box,label=\"element(").append(elementName).append(")\"];\n").toString();
        }
    }

    public String getElementName() {
        return elementName;
    }

    @Override
    public boolean equals(NodeTest nodeTest) {
        if (!(nodeTest instanceof XTCxqueryElementTest)) {
            return false;
        }
        XTCxqueryElementTest elTest = (XTCxqueryElementTest) nodeTest;
        // Only element names are compared. Two tests are equal when both names are null or both
        // are equal strings; typeName and hasQMark take no part.
        if (elementName != null) {
            String elName = elTest.getElementName();
            if (elName == null) {
                return false;
            }
            if (elName.equals(elementName) == false) {
                return false;
            }
        } else {
            if (elTest.getElementName() != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean overlaps(NodeTest test) {
        // Any test whose principal kind is not element is rejected before the type checks below.
        if(test.getPrincipalNodeKind() != XTCnode.NODETYPE_ELEMENT){
            return false;
        }

        if(test instanceof XTCxqueryElementTest || test instanceof XTCxqueryNameTest){
            
            // An equal element test overlaps at once. A name test never equals this one, so it
            // goes on to the name comparison.
            if(this.equals(test)){
                return true;
            }
            // Both names come from IndexMatchingUtil. Two null names overlap, and two set names
            // overlap when either is "*" or they are equal: "book" and "*" give true, while "book"
            // and "title" give false. If only one name is null, the code falls through and returns
            // false, because neither type is an any-kind test.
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
        
        // An any-kind test that passed the element-kind check above always overlaps.
        if(test instanceof XTCxqueryAnyKindTest){
            return true;
        }
        
        return false;
    }
}
