/*
 * Records an XQuery "castable as" test: the operand, the target type name as written and whether a
 * "?" follows. It stores these, links the operand's parent and prints them back.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractNonCoreExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class XTCxqueryCastableExpr extends XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

    private XTCxqueryExpression expression;
    private String typename;
    private boolean hasQMark;
    
    public XTCxqueryCastableExpr(XTCxqueryExpression expression, String typename, boolean hasQMark){
       if (expression!=null){
           expression.setParent(this);
       }
       this.expression=expression;
       this.typename=typename;
       this.hasQMark=hasQMark;
    }
    
    public String toString(){
        // Needs a non-null operand; when hasQMark is set, the output is for example "$x castable
        // as xs:int?".
        String result = expression.toString()+" castable as "+typename;
        if (hasQMark){
            result+="?";
        }
        return result;
    }
    
}
