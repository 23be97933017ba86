package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Common interface definition for all functions <br/>
 * <br/>
 *
 */
public interface Function {

    public String getName();

    /**
     * Returning false rejects the call for that argument count.
     */
    public boolean checkParameterCount(int arguments);

    public void setArgumentTypes(XTCxqueryType[] types);

    /**
     * Flags telling the caller which argument positions to atomize before evaluation.
     */
    public boolean[] requiresAtomization(int arguments);

    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException;

    public void setArguments(PalItem[] args);

    public PalItem evaluate(XTCxqueryContext evalContext) throws XQueryException;

    /**
     * When this returns true, seqToItemConversion must supply a usable function.
     */
    public boolean isSeqToItemConvertible();

    public boolean isBooleanExpression();

    /**
     * Must have the following function signature <br/>
     * <br/>
     *
     * <pre>
     *
     * public Function()
     * {
     * }
     * </pre>
     *
     * @return a function that provide the conversion.
     */
    public Function seqToItemConversion();
}
