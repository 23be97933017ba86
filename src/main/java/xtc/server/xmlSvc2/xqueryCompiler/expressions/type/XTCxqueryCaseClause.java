/*
 * Holds one case branch of a typeswitch: a variable name, the type it tests and the branch's
 * return expression. The type is either a parsed sequence type expression or a type given
 * directly. normalize fills in a generated variable name when none was written and wraps the
 * normalized return expression in a return clause. getStaticType then declares the variable in the
 * context and yields the branch's type, so normalize must run first.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.type;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxquerySequenceTypeExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryCaseClause extends XTCxqueryAbstractExpression implements XTCxqueryExpression{
    private String varName = null;
    private XTCxquerySequenceTypeExpr seqType = null;
    private XTCxqueryExpression returnExpr = null;
    /**
     * Set by the second constructor, or filled from seqType by the first getStaticType call.
     */
    private XTCxqueryType predefinedType;
    
    /**
     * Parser form: either argument may be null, and each non-null child gets this clause as its
     * parent.
     */
    public XTCxqueryCaseClause(String varName, XTCxquerySequenceTypeExpr seqType, 
            XTCxqueryExpression returnExpr){
        this.varName = varName;
        if (seqType!=null){
            seqType.setParent(this);
        }
        this.seqType = seqType;
        if (returnExpr!=null){
            returnExpr.setParent(this);
        }
        this.returnExpr = returnExpr;
    }

    /**
     * Takes a type directly instead of a sequence type expression, so seqType stays null and the
     * return expression is wrapped at once.
     */
    public XTCxqueryCaseClause(String defaultVarName, XTCxqueryType xtcxqueryType, XTCxqueryExpression returnExpr2){
        this.varName = defaultVarName;
        this.predefinedType = xtcxqueryType;
        this.returnExpr = new XTCxqueryReturnClause(returnExpr2);
        this.returnExpr.setParent(this);
    }

    public XTCxqueryType getPredefinedType() {
        return predefinedType;
    }

    public XTCxqueryExpression getReturnExpr() {
        return returnExpr;
    }

    public XTCxquerySequenceTypeExpr getSeqType() {
        return seqType;
    }

    public String getVarName() {
        return varName;
    }
    
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException{
        // A clause written without a variable gets an internal name from the context.
        if (this.varName==null){
            this.varName = context.getInternalVarName();
            //TODO: maybe do something about the sequence type normalization
        }
        // The normalized result is wrapped in a new return clause, whose parent is then pointed
        // back at this clause.
        returnExpr = new XTCxqueryReturnClause(this.returnExpr.normalize(context));
        returnExpr.setParent(this);
        return this;
    }
    
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
        // Throws unless normalize has supplied a variable name.
        if (this.varName==null){
            throw new XQueryException("Static error: The variable name of a case clause was not found. " +
                    "This means the clause was not normalized.");
        }
        // Once the first call has set predefinedType, later calls declare that same type without
        // reading seqType; on the first call seqType must be non-null if predefinedType is not.
        if (predefinedType != null){
            context.declareVariable(varName, predefinedType);
        }
        else{
            context.declareVariable(varName, seqType.getDefinedType());
            predefinedType = seqType.getDefinedType();
        }
        // The variable is declared before the return expression is typed, so references to it
        // inside that expression resolve.
        return returnExpr.getStaticType(context);
    }
    
    @Override
    public String toString(){
        String result = "case ";
        if (this.varName!=null){
            if (this.seqType!=null){
                result +="$"+this.varName+" ";
            }
            else{
                result +="$"+this.varName+" ";
            }
        }
        if (this.seqType!=null){
            result +=seqType.toString()+" "; 
        }
        else{
            // With no seqType, predefinedType must be set for this line to run.
            result += "as "+this.predefinedType.toString()+" ";
        }
        result += "return "+this.returnExpr.toString()+"\n";
        return result;
    }
    
    @Override
    public ArrayList<Matchable> getChildren() throws XQueryException{
        ArrayList<Matchable> children = new ArrayList<Matchable>();
        if (this.seqType!=null)
            children.add(this.seqType);
        if (this.returnExpr!=null)
            children.add(this.returnExpr);
        return children;
    }
    
    @Override
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException{
    	if (oldChild!=null){
    		// The parent is set before matching, so newChild is re-parented even when oldChild
    		// matches neither child.
    		newChild.setParent(this);
    		if (oldChild.equals(seqType)){
    			seqType = (XTCxquerySequenceTypeExpr)newChild;
    		}else if (oldChild.equals(returnExpr)){
    			returnExpr = (XTCxqueryExpression)newChild;
    		}
    	}
    }
}
