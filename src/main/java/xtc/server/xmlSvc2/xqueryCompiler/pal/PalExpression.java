package xtc.server.xmlSvc2.xqueryCompiler.pal;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * An expression represents the actual compiled algebraic expression.
 * Every implementation can be evaluated with a given tuple to return the resulting item for that expression.
 */
public interface PalExpression {

    /**
     * The evaluation method given the tuple and a dynamic context.
     * @param xtcxQueryContext
     * @param currentTuple
     * @throws xtc.server.xmlSvc2.XQueryException
     */
    PalItem evaluate(XTCxqueryContext xtcxQueryContext, PalTuple currentTuple) throws XQueryException;

    /**
     * Redeclared to mark an expression's text form as part of this contract; Object still supplies
     * a default, so implementations are not forced to override it.
     */
    @Override
    String toString();
}
