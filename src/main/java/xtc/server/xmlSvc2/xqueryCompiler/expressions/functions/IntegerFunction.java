package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Converts a numeric value to an integer value. It is the implementation of
 * 'xs:integer'.
 *
 * <pre>
 * declare ordering unordered
 *
 * let $i := 2
 * return
 *   &lt;result&gt;
 *     &lt;r1&gt;{fn:exists( xs:integer( &quot;6&quot; ) )}&lt;/r1&gt;
 *     &lt;r2&gt;{fn:exists( xs:integer( 1 ) )}&lt;/r2&gt;
 *     &lt;r3&gt;{fn:exists( xs:integer( true() ) )}&lt;/r3&gt;
 *
 *   &lt;/result&gt;
 * </pre>
 *
 *
 */
public class IntegerFunction extends AbstractBuiltInFunction {
    /**
     * See {@link AbstractBuiltInFunction}
     */
    public IntegerFunction() {
        this.functionName = "xs:integer";
        this.numberOfParameters = 1;
    }

    /**
     * The static type is fixed and does not depend on the argument types or count.
     */
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        return new XTCxqueryItemType(11);
    }

    @Override
    public boolean[] requiresAtomization(int arguments) {
        // The single argument is atomized before evaluate sees it.
        return new boolean[] { true };
    }

    @Override
    public PalItem evaluate(XTCxqueryContext evalContext) throws XQueryException {
        PalItem item1 = this.palArguments[0];
        // Only numeric values convert, via PalNumeric.intValue(); any other value raises a dynamic
        // error.
        if (item1 instanceof PalNumeric) {
            return new PalInteger(((PalNumeric) item1).intValue());
        } else {
            throw new XQueryException("IntegerFunction [evaluate] Dynamic Error: This function must be called with numeric values");
        }
    }
}
