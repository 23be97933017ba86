/*
 * Relates two tuple variable references by an axis number taken from the XTCxqueryAxisStep
 * constants, with the references kept as a two-element operand list whose order matters.
 * exchangeAxis swaps the operands and replaces the axis with its inverse, for example child with
 * parent, so the pair describes the same relation read from the other operand. The signature, XML
 * and Graphviz dot output all walk operand 0 and then operand 1. The signature is cached, and
 * exchangeAxis clears that cache because both the axis and the operand order feed into it.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class QgmAxisPredicate
        extends XTCxqueryBinaryExpr
        implements
            Matchable {


    /**
     * Axis code from the XTCxqueryAxisStep constants; operatorName and the signature are derived
     * from it, and only exchangeAxis changes it after construction.
     */
    private int axis;


    public QgmAxisPredicate(int axis, QgmTupleVariableRef refA, QgmTupleVariableRef refB) {
        this.translatedToQgm = true;
        this.axis = axis;
        this.operatorName = XTCxqueryAxisStep.getAxisAsString(axis);
        this.qgmOperands = new ArrayList<QgmOperator>(2);
        this.qgmOperands.add(refA);
        this.qgmOperands.add(refB);
        refA.setParent(this);
        refB.setParent(this);
    }


    /**
     * Copies both references through their own clone with the same shallow flag; the casts require
     * that the operands are still QgmTupleVariableRef instances.
     */
    public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
        return new QgmAxisPredicate(this.axis, (QgmTupleVariableRef) this.qgmOperands.get(0)
                .clone(context, shallow), (QgmTupleVariableRef) this.qgmOperands.get(1).clone(
                context, shallow));
    }


    public int getAxis() {
        return this.axis;
    }


    public java.util.ArrayList<QgmOperator> getOperators() {
        return this.qgmOperands;
    }


    /**
     * Checks the operands in order and returns the first reference whose tuple variable has the
     * given id, or null when neither matches. Example: with references to tuple variables 4 and 7,
     * id 7 yields refB and id 5 yields null.
     */
    public QgmTupleVariableRef getTupVarRefForId(int id) {
        for (QgmOperator op : this.qgmOperands) {
            if (op instanceof QgmTupleVariableRef) {
                QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) op;
                if (tupVarRef.getTupleVariable().getId() == id) return tupVarRef;
            }
        }
        return null;
    }


    public String toXmlString(String indent) {
        String result = indent + "<axisPredicate axis=\""
                + XTCxqueryAxisStep.getAxisAsString(this.axis) + "\">\n";
        result += this.qgmOperands.get(0).toXmlString(indent + "  ") + "\n";
        result += this.qgmOperands.get(1).toXmlString(indent + "  ") + "\n";
        result += indent + "</axisPredicate>";
        return result;
    }


    /**
     * Builds "S" followed by the axis number and the signatures of operand 0 and operand 1, then
     * caches it. Only exchangeAxis clears the cache.
     */
    public StringBuilder getSignature() throws XQueryException {
        if (this.signature != null) return this.signature;
        this.signature = new StringBuilder();
        this.signature.append("S");
        this.signature.append(this.axis);
        this.signature.append(this.qgmOperands.get(0).getSignature());
        this.signature.append(this.qgmOperands.get(1).getSignature());
        return this.signature;
    }


    public String getAcronym() {
        System.out.println("QgmAxisPredicate [getAcronym] Warning: this method should not be called");
        return "";
    }


    public String toDotString(String indent, DotTranslationContext context) {
        if (!this.translatedToQgm) return "";
        String result = "";
        ArrayList<String> generatedNodes = new ArrayList<String>(this.operands.size());
        for (QgmOperator operator : this.qgmOperands) {
            result += operator.toDotString(indent, context) + "\n";
            generatedNodes.add(context.getCurrentRootId());
        }
        result += indent + "{\n" + indent + "  rank=same;\n";
        for (String childNodeId : generatedNodes) {
            result += indent + "  " + childNodeId + ";\n";
        }
        result += indent + "}\n";
        String thisNodeId = context.getNewNodeId();
        result += indent + thisNodeId + " [label=\"" + this.operatorName + "\"];\n";
        int i = 0;
        for (String childNodeId : generatedNodes) {
            context.addEdge(thisNodeId + " -> " + childNodeId + " [label=\"" + (i++) + "\"]");
        }
        context.setCurrentRootId(thisNodeId);
        return result;
    }


    /**
     * A predicate carries no id of its own, so -1 is returned.
     */
    public int getId() {
        return -1;
    }


    /**
     * Example: child over operands (A, B) becomes parent over (B, A). A fresh list is built rather
     * than reordering in place, and the cached signature is cleared so the next getSignature call
     * rebuilds it.
     */
    public void exchangeAxis() {
        this.axis = this.getReverseAxis(this.axis);
        this.operatorName = XTCxqueryAxisStep.getAxisAsString(this.axis);
        ArrayList<QgmOperator> operands = new ArrayList<QgmOperator>(2);
        QgmOperator newA = this.qgmOperands.get(1);
        QgmOperator newB = this.qgmOperands.get(0);
        operands.add(newA);
        operands.add(newB);
        this.qgmOperands = operands;
        this.signature = null;
    }


    /**
     * The pairs are symmetric: child and parent, descendant-or-self and ancestor-or-self,
     * descendant and ancestor, following-sibling and preceding-sibling, following and preceding.
     * The attribute and self axes map to themselves, so applying this twice restores the axis. Any
     * other value yields -1.
     */
    private int getReverseAxis(int axis) {
        switch (axis) {
            case XTCxqueryAxisStep.CHILD_STEP:
                return XTCxqueryAxisStep.PARENT_STEP;
            case XTCxqueryAxisStep.ATTRIBUTE_STEP:
                return XTCxqueryAxisStep.ATTRIBUTE_STEP;
            case XTCxqueryAxisStep.SELF_STEP:
                return XTCxqueryAxisStep.SELF_STEP;
            case XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP:
                return XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP;
            case XTCxqueryAxisStep.DESCENDANT_STEP:
                return XTCxqueryAxisStep.ANCESTOR_STEP;
            case XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP:
                return XTCxqueryAxisStep.PRECEDING_SIBLING_STEP;
            case XTCxqueryAxisStep.FOLLOWING_STEP:
                return XTCxqueryAxisStep.PRECEDING_STEP;
            case XTCxqueryAxisStep.PARENT_STEP:
                return XTCxqueryAxisStep.CHILD_STEP;
            case XTCxqueryAxisStep.PRECEDING_SIBLING_STEP:
                return XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP;
            case XTCxqueryAxisStep.PRECEDING_STEP:
                return XTCxqueryAxisStep.FOLLOWING_STEP;
            case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
                return XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP;
            case XTCxqueryAxisStep.ANCESTOR_STEP:
                return XTCxqueryAxisStep.DESCENDANT_STEP;
        }
        return -1;
    }
}
