package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class QgmDummyExpression
        extends
            AbstractQgmOperator
        implements
            Matchable {


    /**
     * Sole child; its input is the wrapped expression.
     */
    private QgmTupleVariable tupVar;

    /**
     * Config keys for the font settings written into the node and edge defaults of the digraph.
     */
    private static final String FONT_SIZE = "xtc.server.xmlSvc.queryOptimizer.fontSize";

    private static final String FONT_NAME = "xtc.server.xmlSvc.queryOptimizer.fontName";

    private Matchable parent;

    private boolean retraverse = false;

    private String fontSize;

    private String fontName = Config.getString(QgmDummyExpression.FONT_NAME);


    /**
     * Chaining to this() loads fontSize first. The tuple variable gets a fresh id from the context
     * and the LET quantifier, and the expression is told which tuple variable contains it.
     */
    public QgmDummyExpression(QgmOperator expression, QgmTranslationContext context)
            throws XQueryException {
        this();
        this.tupVar = new QgmTupleVariable(context.getTupVarId(), "dummyTupVar", null, expression,
                QgmTupleVariable.Quantifier.LET);
        this.tupVar.setParent(this);
        try {
            expression.setContainingTupleVariable(this.tupVar);
        } catch (XQueryException e) {
            // The caught exception is wrapped in a new XQueryException.
            throw new XQueryException(e);
        }
    }


    /**
     * Takes over an existing tuple variable and re-parents it to this wrapper; clone uses this
     * path.
     */
    public QgmDummyExpression(QgmTupleVariable tupVar) {
        this();
        this.tupVar = tupVar;
        tupVar.setParent(this);
    }


    public QgmDummyExpression() {
        super();
        this.fontSize = Config.getString(QgmDummyExpression.FONT_SIZE);
    }


    /**
     * Only the tuple variable is copied, so the copy starts with a null parent and retraverse set
     * to false.
     */
    public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
        return new QgmDummyExpression((QgmTupleVariable) this.tupVar.clone(context, shallow));
    }


    public QgmTupleVariable getTupleVariable() {
        return this.tupVar;
    }


    public String toXmlString(String indent) {
        return this.tupVar.getInput().toXmlString(indent);
    }


    public boolean getRetraverse() {
        return this.retraverse;
    }


    public void setRetraverse(boolean retraverse) {
        this.retraverse = retraverse;
    }


    public Matchable getParent() {
        return this.parent;
    }


    public void setParent(Matchable matchable) {
        this.parent = matchable;
    }


    public ArrayList<Matchable> getChildren() throws XQueryException {
        ArrayList<Matchable> children = new ArrayList<Matchable>();
        if (this.tupVar != null) children.add(this.tupVar);
        return children;
    }


    /**
     * Acts only when oldChild equals the current tuple variable and does nothing otherwise;
     * newChild must be a QgmTupleVariable or the cast fails.
     */
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
        if (oldChild != null && oldChild.equals(this.tupVar)) {
            newChild.setParent(this);
            this.tupVar = (QgmTupleVariable) newChild;
        }
    }


    public StringBuilder getSignature() throws XQueryException {
        return this.tupVar.getInput().getSignature();
    }


    /**
     * Child rendering records its edges in the context instead of writing them inline, so the edge
     * list is appended after all nodes. That list includes the output edge, which points at
     * whatever root id the input left as current.
     */
    public String toDotString(String indent, DotTranslationContext context) {
        String result = indent + "digraph G {\n";
        result += "  compound=true;\n";
        result += "  size=\"8,10\";\n";
        result += "  bgcolor=" + DotColorManager.getColor("QgmCanvas") + ";\n";
        result += "  center=true;\n";
        result += "  remincross=true;\n";
        result += "  ordering=out;\n";
        result += "  nodesep=\"0.05 equally\";\n";
        result += "  ranksep=\"0.05\";\n";
        result += "  outputorder=edgesfirst;\n";
        result += "  node [style=filled,fillcolor=white,fontsize=" + this.fontSize
                + ",fontname=\"" + this.fontName + "\",height=0.3,width=0.5,fixedsize=false];\n";
        result += "  edge [dir=back, fontsize=" + this.fontSize + ", fontname=\"" + this.fontName
                + "\"];\n";
        result += "  output [shape=doublecircle,fillcolor=grey55,fontcolor=white,label=out];\n";
        result += this.tupVar.getInput().toDotString(indent + "  ", context) + "\n";
        context.addEdge("output -> " + context.getCurrentRootId());
        result += context.getEdgeListAsString("  ");
        result += indent + "}";
        return result;
    }


    /**
     * The parent is compared only when this object has one, and the tuple variable must be
     * non-null and equal; any other Matchable class gives false.
     */
    public boolean isEqual(Matchable matchable) throws XQueryException {
        if (!(matchable instanceof QgmDummyExpression)) return false;
        boolean comp = true;
        if (this.parent != null) comp = comp
                && this.parent.equals(((QgmDummyExpression) matchable).getParent());
        comp = comp
                && (this.tupVar != null && this.tupVar
                        .equals(((QgmDummyExpression) matchable).getTupleVariable()));
        return comp;
    }
}
