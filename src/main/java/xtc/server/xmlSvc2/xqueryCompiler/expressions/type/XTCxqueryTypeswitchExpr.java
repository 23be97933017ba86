/*
 * Builds and types an XQuery typeswitch: a switch operand wrapped in a switch expression, a list
 * of case clauses, and a default return clause with its own variable. Parser setters fill in the
 * parts. normalize rewrites each part in place and supplies a generated default variable name, and
 * getStaticType then returns a choice over every branch's type. getStaticType requires normalize
 * to have run, and getChildren exposes the parts in the order switch, cases, default.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryChoiceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryTypeswitchExpr extends XTCxqueryAbstractExpression  implements XTCxqueryExpression{
    

    /**
     * Replaces the list as given; the parents of its elements are not set here.
     */
    public void setCaseClauses(ArrayList<XTCxqueryExpression> caseClauses) {
        this.caseClauses = caseClauses;
    }

    public XTCxqueryExpression getDefaultClause() {
        return this.defaultClause;
    }

    /**
     * Stores the expression unwrapped and without setting its parent, unlike setReturnExpression.
     */
    public void setDefaultClause(XTCxqueryExpression returnExpr) {
        this.defaultClause=returnExpr;
    }

    public ArrayList<XTCxqueryExpression> getCaseClauses() {
        return caseClauses;
    }

    public XTCxqueryExpression getSwitchExpr() {
        return switchExpr;
    }

    private XTCxqueryExpression switchExpr = null;
    /**
     * Every element must be an XTCxqueryCaseClause by the time getStaticType or toString runs,
     * since both cast to it.
     */
    private ArrayList<XTCxqueryExpression> caseClauses = new ArrayList<XTCxqueryExpression>();
    private String defaultVarName=null;
    private XTCxqueryExpression defaultClause=null;

    public void setSwitchExpression(XTCxqueryExpression expr){
        // The operand is wrapped, so getSwitchExpr returns the wrapper, not the expression passed
        // in.
        this.switchExpr = new XTCxquerySwitchExpr(expr);
        this.switchExpr.setParent(this);
    }
    
    public void addCaseClause(XTCxqueryCaseClause caseClause){
        if (caseClause!=null){
            caseClause.setParent(this);
        }
        // A null clause is still added to the list.
        this.caseClauses.add(caseClause);
    }
    
    public void setDefaultVarName(String qname){
        this.defaultVarName = qname;
    }
    
    public String getDefaultVarName() {
        return defaultVarName;
    }
    
    public void setReturnExpression(XTCxqueryExpression exprSingle){
        this.defaultClause = new XTCxqueryReturnClause(exprSingle);
        defaultClause.setParent(this);
    }
    
    /**
     * Expects switchExpr and defaultClause to be set; each part is replaced by its normalized
     * result and re-parented to this node.
     */
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException{
        this.switchExpr = switchExpr.normalize(context);
        switchExpr.setParent(this);
        for (int i=0; i<caseClauses.size(); i++){
            XTCxqueryExpression caseClause = caseClauses.get(i).normalize(context);
            caseClause.setParent(this);
            this.caseClauses.set(i, caseClause);
        }
        // A default branch with no variable gets an internal name, which getStaticType later
        // requires.
        if (defaultVarName==null)
            defaultVarName = context.getInternalVarName();
        this.defaultClause = defaultClause.normalize(context);
        defaultClause.setParent(this);
        return this;
    }
    
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
        if (defaultVarName==null){
            throw new XQueryException("Static error: Cannot analyse the static type of a typeswitch expression. The default variable name was not initialized.");
        }
        XTCxqueryType switchType = switchExpr.getStaticType(context);
        // One slot per case plus a last slot for the default; with two cases, indices 0 and 1 hold
        // the case types and index 2 the default.
        XTCxqueryType[] choices = new XTCxqueryType[caseClauses.size()+1];
        int i=0;
        for (Iterator it=caseClauses.iterator(); it.hasNext();){
            XTCxqueryCaseClause clause = (XTCxqueryCaseClause)it.next();
            // Each case declares its own variable in the context while it is being typed.
            choices[i] = clause.getStaticType(context);
            i++;
        }
        // The default variable takes the switch operand's static type before the default branch is
        // typed.
        context.declareVariable(defaultVarName, switchType);
        XTCxqueryType returnExprType = defaultClause.getStaticType(context);
        choices[caseClauses.size()] = returnExprType;
        return new XTCxqueryChoiceType(choices);
    }
    
    public String toString(){
        String out="typeswitch("+switchExpr.toString()+")\n";
        for (Iterator it=caseClauses.iterator();it.hasNext();){
            out+=((XTCxqueryCaseClause)it.next()).toString();
        }
        out+="default ";
        if (defaultVarName!=null){
            out+="$"+defaultVarName+" ";
        }
        out+="return "+defaultClause.toString();
        return out;
    }
    
    @Override
    public ArrayList<Matchable> getChildren() throws XQueryException{
        ArrayList<Matchable> children = new ArrayList<Matchable>();
        if (this.switchExpr!=null)
            children.add(this.switchExpr);
        if (this.caseClauses!=null)
            children.addAll(this.caseClauses);
        if(this.defaultClause!=null)
            children.add(this.defaultClause);
        return children;
    }
    
    
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException{
    	if (oldChild!=null){
    		newChild.setParent(this);
    		if (oldChild.equals(switchExpr))
    			switchExpr = (XTCxqueryExpression)newChild;
    		else if (oldChild.equals(caseClauses)){
    			caseClauses = (ArrayList<XTCxqueryExpression>)newChild;
    		}
    		else if (oldChild.equals(defaultClause))
    			defaultClause = (XTCxqueryExpression)newChild;
    	}
    }
}
