/*
 * Supplies shared defaults for kind tests: a settable principal node kind, no sequence-to-item
 * conversion, and an abstract getDefinedType for each subclass to fill in.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Base class for kind tests. The defaults are loose: equals is always false, overlaps is always
 * true, and principalNodeKind is the element kind until set.
 */
public abstract class XTCxqueryKindTest extends XTCxqueryAbstractExpression implements NodeTest {

    protected byte principalNodeKind = XTCnode.NODETYPE_ELEMENT;

    @Override
    public void setPrincipalNodeKind(byte type){
        this.principalNodeKind = type;
    }

    public abstract XTCxqueryType getDefinedType();

    @Override
    public StringBuilder getSignature(){
        // Unlike the subclasses that override it, this default caches nothing. Each call logs to
        // standard output and returns a new empty builder.
        System.out.println(new StringBuilder().append("XTCxqueryKindTest [getSignature] warning: kind test ").append(this.getClass().getSimpleName()).append(" not supported yet").toString());
        return new StringBuilder();
    }

    @Override
    public boolean isSeqToItemConvertible() {
        // Paired with seqToItemConversion: because conversion is reported as not possible, that
        // method just returns this unchanged.
        return false;
    }

    @Override
    public QgmOperator seqToItemConversion() {
        return this;
    }


    @Override
    public boolean equals(NodeTest nodeTest){
        return false;
    }

    @Override
    public boolean overlaps(NodeTest test) {
        return true;
    }

    @Override
    public byte getPrincipalNodeKind(){
        return principalNodeKind;
    }
}
