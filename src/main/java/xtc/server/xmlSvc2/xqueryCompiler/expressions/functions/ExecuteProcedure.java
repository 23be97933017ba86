/*
 * Calls a stored procedure from a query. evaluate checks for two or three string arguments, splits
 * the second into parameters and runs the procedure through ProcedureUtil. It then returns either
 * the node result or the string result. The argument count is bounded in three places:
 * checkParameterCount rejects fewer than two, getStaticType rejects more than three, and evaluate
 * accepts only two or three.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Arrays;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Executes a stored procedure<br/>
 * <br/>
 * Arguments: procedure name, space separated parameters and an optional
 * return type ("node" returns the node result, otherwise a string).<br/>
 *
 *
 */
public class ExecuteProcedure extends AbstractBuiltInFunction implements Function {
    /**
     * Set to null by the constructor and not assigned anywhere else in this class.
     */
    XTCxqueryType returnType;

    public ExecuteProcedure() {
        this.functionName = "fn:xtc-tempdoc";
        this.numberOfParameters = -1; /* Indicates any number of parameters */
        this.returnType = null;
    }

    @Override
    public boolean[] requiresAtomization(int arguments) {
        // One false entry per argument, so no argument is atomized; evaluate instead demands that
        // the raw items be PalString instances.
        boolean[] atomization = new boolean[arguments];
        Arrays.fill(atomization, false);
        return atomization;
    }

    @Override
    public boolean checkParameterCount(int arguments) {
        // Zero or one argument is refused because both a procedure name and a parameter string are
        // needed.
        if (arguments <= 1) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        // Two and three argument types yield the same item type; only a count above three is a
        // static error here.
        if (argumentTypes.length > 3) {
            throw new XQueryException("Static error: " +
                "Call to function " + functionName + " " +
                "with wrong number of arguments " +
                "(" + argumentTypes.length + ")");
        } else if (argumentTypes.length < 3) {
            return new XTCxqueryItemType(
                    10);
        } else {
            return new XTCxqueryItemType(10);
        }
    }

    @Override
    public PalItem evaluate(XTCxqueryContext context) throws XQueryException {
        // Checked again here because evaluate reads palArguments[1] unconditionally and
        // palArguments[2] whenever a third item is present.
        if (this.palArguments.length >= 2 && this.palArguments.length <= 3) {
            PalItem arg0 = this.palArguments[0];

            if (!(arg0 instanceof PalString)) {
                throw new XQueryException(
                        String.format("%s [evaluate] " +
                        "procedure name has to be passed as a string",
                        this.getClass().getName()));
            }

            PalItem arg1 = this.palArguments[1];

            if (!(arg1 instanceof PalString)) {
                throw new XQueryException(
                        String.format("%s [evaluate] " +
                        "procedure parameters have to be passed as a string",
                        this.getClass().getName()));
            }
            
            PalItem arg2 = null;
            // The third argument is optional. arg2 stays null when only two are passed, which
            // selects the string result below.
            if (this.palArguments.length > 2) {
                arg2 = this.palArguments[2];
    
                if (!(arg2 instanceof PalString)) {
                    throw new XQueryException(
                            String.format("%s [evaluate] " +
                            "return type has to be passed as a string",
                            this.getClass().getName()));
                }
            }
    

            // Splits on single spaces. "a b c" gives three parameters, "a  b" gives "a", "" and
            // "b", and trailing spaces are dropped, so "a b " gives two.
            String[] params = ((PalString)arg1).stringValue().split(" ");

            XQueryResult execResult = null;
            // A ServerException from the procedure is wrapped in an XQueryException, so callers
            // only see query errors.
            try {
                execResult =
                    ProcedureUtil.executeProcedure(context, ((PalString)arg0).stringValue(), params);
            } catch (ServerException x) {
                throw new XQueryException(x);
            }
            if (arg2 != null) {
                String resultType = ((PalString)arg2).stringValue();
                // The match ignores case, so "node" and "NODE" both return the node result. Any
                // other string, or no third argument, gives the string result.
                if (resultType.compareToIgnoreCase("node") == 0) {
                    return execResult.getNodeResult();
                }
            }
            return new PalString(execResult.getStringResult());

        }else {
            throw new XQueryException(
                String.format("%s [evaluate] wrong number of parameters: %d",
                this.getClass().getName(), this.palArguments.length));
        }
    }
}
