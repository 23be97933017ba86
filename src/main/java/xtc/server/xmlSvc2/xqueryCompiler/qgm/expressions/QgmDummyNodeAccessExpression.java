/*
 * Stands for the context node in a query graph: a leaf with no children whose evaluation returns
 * the single item held by the current tuple.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

public class QgmDummyNodeAccessExpression
        extends
            XTCxqueryAbstractExpression
        implements
            Matchable {


    private boolean retraverse = false;


    public QgmDummyNodeAccessExpression() {
        super();
    }


    /**
     * The only state is the retraverse flag, which the copy resets to false.
     */
    public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
        return new QgmDummyNodeAccessExpression();
    }


    public String toXmlString(String indent) {
        return indent + " <node/>";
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
        return new ArrayList<Matchable>(0);
    }


    /**
     * There are no children, so there is nothing to replace.
     */
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
    // do nothing here
    }


    /**
     * The signature is fixed, so every instance has the same one.
     */
    public StringBuilder getSignature() {
        return new StringBuilder("nn");
    }


    /**
     * The new id is stored both as the current root, for the parent's edge, and as the current
     * dummy node access id.
     */
    public String toDotString(String indent, DotTranslationContext context) {
        String id = context.getNewNodeId();
        context.setCurrentRootId(id);
        context.setCurrentDummyNodeAccessId(id);
        return indent + id + " [shape=box,label=\"node\"];";
    }


    public String toString() {
        return "";
    }


    /**
     * The tuple must hold a single item; a PalException from that lookup is rethrown as an
     * XQueryException.
     */
    public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
        try {
            return tuple.getSingletonItemFromTuple();
        } catch (PalException e) {
            throw new XQueryException(e);
        }
    }
}
