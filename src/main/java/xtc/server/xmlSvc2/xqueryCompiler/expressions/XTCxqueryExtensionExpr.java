package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

public class XTCxqueryExtensionExpr extends
        XTCxqueryAbstractNonCoreExpression implements XTCxqueryExpression {

    private ArrayList<String> pragmas;

    private XTCxqueryExpression expression;

    public XTCxqueryExtensionExpr() {
        this.expression = null;
        this.pragmas = new ArrayList<String>();
    }

    /**
     * @param pragma
     *                 The pragma gotten from the XQuery parser.
     */
    public void addPragma(String pragma) {
        this.pragmas.add(pragma);
    }

    /**
     * The "escape" expression.
     */
    public void setExpression(XTCxqueryExpression expression) {
        if (expression != null) {
            expression.setParent(this);
        }
        this.expression = expression;
    }

    @Override
    public String toString() {
        String result = "";
        for (String pragma : this.pragmas) {
            result += pragma + " ";
        }
        // An expression must have been set with a non-null value before this is called, since its
        // toString is invoked directly.
        result += "{" + expression.toString() + "}";
        return result;
    }

}
