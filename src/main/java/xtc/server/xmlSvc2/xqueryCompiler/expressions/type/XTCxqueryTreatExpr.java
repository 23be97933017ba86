/*
 * Records an XQuery "treat as" expression: an operand expression and the sequence type it is
 * treated as. Each non-null part gets this node as its parent, and toString prints them back.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;

public class XTCxqueryTreatExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

    private XTCxqueryExpression expr;
    private XTCxquerySequenceTypeExpr typeDecl;
    
    public XTCxqueryTreatExpr(XTCxqueryExpression expr, XTCxquerySequenceTypeExpr typeDecl){
        if (expr!=null){
            expr.setParent(this);
        }
        this.expr=expr;
        if (typeDecl!=null){
            typeDecl.setParent(this);
        }
        this.typeDecl=typeDecl;
    }
    
    public String toString(){
        // Both the operand and the type declaration must be non-null for printing.
        return this.expr.toString()+" treat as "+this.typeDecl.toString();
    }
    
}
