package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * The interface that all expressions have to implement.
 * 
 * [14] Expr ::= ExprSingle ("," ExprSingle)*
 * 
 * [15] ExprSingle ::= ForExpr | LetExpr | QuantifiedExpr | IfExpr | OrExpr
 */
public interface XTCxqueryExpression extends Matchable {

    /**
     * Normalize this expression and return the normalized expression.
     */
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException;
    
    /**
     * Returns the static type of this expression.
     */
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException;
    
    /**
     * Returns the QGM representation of this expression.
     * @param context The context of the translation.
     * @param housingOperator The operator that houses the new QGM. A select operator.
     */
    public QgmOperator translateToQgm(QgmTranslationContext context,
	    QgmOperator housingOperator) throws XQueryException;
    
    /**
     * Redeclared for documentation only; Object already supplies toString, so implementors are not
     * forced to override it. Callers of normalize should use its return value, since it may differ
     * from the receiver.
     */
    @Override
    public String toString();

}
