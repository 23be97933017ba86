/*
 * Maps a function name from a query to a new Function instance. getFunction strips an optional
 * "fn:" prefix and tries the fn names first. It then strips an optional "xs:" prefix and tries the
 * constructor and extension names. getInternalFunction serves only names that start with
 * "xtc-fn:". Unknown names in either method raise an XQueryException.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.BooleanFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.CollectionFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.ConvertOperandFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DistinctDocOrderFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DocFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.FalseFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.TrueFunction;

/**
 * Lookup of the supported functions by name <br/>
 * <br/>
 *
 */
public class InScopeFunctions
{
    /**
     * Matching is exact and case-sensitive, so "Count" is not found.
     */
    static public Function getFunction(String name) throws XQueryException
    {
        if (name.startsWith("fn:"))
        {
            // Drops the three-character prefix, so "fn:count" becomes "count"; a bare "count" is
            // accepted as well.
            name = name.substring(3, name.length());
        }

        // The first match wins. "boolean" here yields BooleanFunction, so only a name still
        // carrying "xs:" reaches BooleanValueFunction below.
        if (name.equals("doc")) return new DocFunction();
        else if (name.equals("collection")) return new CollectionFunction();
        else if (name.equals("data")) return new DataFunction();
        else if (name.equals("string")) return new StringFunction();
        else if (name.equals("substring")) return new SubStringFunction();
        else if (name.equals("string-length")) return new StringLengthFunction();
        else if (name.equals("concat")) return new ConcatFunction();
        else if (name.equals("convert-operand"))
            return new ConvertOperandFunction();
        else if (name.equals("boolean")) return new BooleanFunction();
        else if (name.equals("empty")) return new EmptyFunction();
        else if (name.equals("exists")) return new ExistsFunction();
        else if (name.equals("count")) return new CountFunction();
        else if (name.equals("last")) return new LastFunction();
        else if (name.equals("position")) return new PositionFunction();
        else if (name.equals("true")) return new TrueFunction();
        else if (name.equals("false")) return new FalseFunction();
        else if (name.equals("contains")) return new ContainsFunction();
        else if (name.equals("jcr:like")) return new LikeFunction();
        else if (name.equals("level")) return new LevelFunction();
        else if (name.equals("lower-case")) return new LowerCaseFunction();
        else if (name.equals("node-name")) return new NodeNameFunction();
        else if (name.equals("not")) return new NotFunction();
        else if (name.equals("max")) return new MaxFunction();
        else if (name.equals("min")) return new MinFunction();
        else if (name.equals("distinct-values")) return new DistinctValuesFunction();
        else if (name.equals("node-by-id")) return new NodeByIdFunction();
        else if (name.equals("zero-or-one")) return new ZeroOrOneFunction();
        else if (name.equals("one-or-more")) return new OneOrMoreFunction();
        else if (name.equals("exactly-one")) return new ExactlyOneFunction();
        else if (name.equals("sum")) return new SumFunction();
        else if (name.equals("upper-case")) return new UpperCaseFunction();
        else if (name.equals("distinct-doc-order")) return new DistinctDocOrderFunction();

        // remaining names may carry the xs: prefix
        if (name.startsWith("xs:")) {
            // Only names that matched nothing above get here. For example, "xs:boolean" is
            // unmatched above because of its prefix; here it loses "xs:" and becomes
            // BooleanValueFunction.
            name = name.substring(3, name.length());
        }
        {
            // These checks run whether or not a prefix was removed. So "integer", "fn:integer" and
            // "xs:integer" all give IntegerFunction, and "xtc-execproc" is found under any of
            // these forms.
            if (name.equals("integer")) {
                return new IntegerFunction();
            } else if (name.equals("double")) {
                return new DoubleFunction();
            } else if (name.equals("decimal")) {
                return new DecimalFunction();
            } else if (name.equals("boolean")) {
                return new BooleanValueFunction();
            } else if (name.equals("text")) {
                return new TextFunction();
            } else if (name.equals("xtc-tempdoc")) {
                return new TempDocFunction();
                } else if (name.equals("xtc-execproc")) {
                return new ExecuteProcedure();
            }
        }

        // The exception is passed the name after prefix removal, e.g. "foo" for "fn:foo".
        throw new XQueryException("Unknown function: %s", name);
    }

    /**
     * Serves the positional helpers. Names without the "xtc-fn:" prefix are rejected outright
     * rather than looked up.
     */
    static public Function getInternalFunction(String name) throws XQueryException {
        if (!name.startsWith("xtc-fn:")) {
            throw new XQueryException("InScopeFunctions [getInternalFunction] "
                + name + " is not internal");
        }

        // Removes the seven-character "xtc-fn:" prefix, so "xtc-fn:reverse" becomes "reverse".
        name = name.substring(7, name.length());

        if (name.equals("position")) return new PositionFunction();
        else if (name.equals("last")) return new LastFunction();
        else if (name.equals("reverse-position")) return new ReversePositionFunction();
        else if (name.equals("reverse")) return new ReverseFunction();

        // Also reached by a correctly prefixed but unlisted name such as "xtc-fn:count".
        throw new XQueryException("Unknown internal function: %s", name);
    }
}
