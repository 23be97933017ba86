/*
 * Implements fn:exists as a boolean expression over one argument, returning a boolean item built
 * from the argument's own truth value.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Calculates the 'exists' boolean, based on the truth value.
 *
 *
 */
public class ExistsFunction extends AbstractBuiltInFunction implements Function {

    public ExistsFunction() {
        this.functionName = "fn:exists";
        this.numberOfParameters = 1;
    }

    @Override
    public boolean[] requiresAtomization(int arguments) {
        // Returns a one-element array whose entry is false, whatever count is passed, so the
        // argument is not atomized.
        return new boolean[1];
    }

    @Override
    public boolean isBooleanExpression() {
        return true;
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        // Exactly one argument type is allowed; zero, or two or more, is a static error.
        if (argumentTypes.length > 1 || argumentTypes.length < 1) {
            throw new XQueryException("Static error: " + "Call to function " + functionName + " "
                + "with wrong number of arguments " + "(" + argumentTypes.length + ")");
        } else {
            return new XTCxqueryItemType(12);
        }
    }

    @Override
    public PalItem evaluate(XTCxqueryContext evalContext) throws XQueryException {
        // The result is whatever booleanValue reports for the argument item. At least one argument
        // must have been set.
        return new PalBoolean(this.palArguments[0].booleanValue());
    }
}
