package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * XQuery 1.0 §3.8 Order by and return clauses, WhereClause.
 * <code>
 * [38] WhereClause           ::= "where" ExprSingle
 * </code>
 */
public class XTCxqueryWhereClause extends XTCxqueryAbstractExpression implements XTCxqueryExpression{

    private XTCxqueryExpression whereExpr;

    /**
     * A null condition throws a NullPointerException here.
     */
    public XTCxqueryWhereClause(XTCxqueryExpression whereExpr) {
    	whereExpr.setParent(this);
        this.whereExpr = whereExpr;
    }

    public XTCxqueryExpression getWhereExpression(){
        return whereExpr;
    }
    
    @Override
	public XTCxqueryExpression normalize(XTCxqueryContext preCtx) throws XQueryException {
    	// normalize may return a different node, so the result is stored and reparented.
    	this.whereExpr = whereExpr.normalize(preCtx);
    	whereExpr.setParent(this);
		return this;
	}
    
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext ctx) throws XQueryException {
        if(staticType != null){
            return staticType;
        }
        whereExpr.getStaticType(ctx);
        // A fixed item type is cached whatever the condition's own type is. The condition is typed
        // only so its subtree is checked.
        staticType = new XTCxqueryItemType(12);
        return staticType;
    }

    @Override
    public String toString() {
        return "where " + whereExpr.toString() + "\n";
    }

    @Override
    public ArrayList<Matchable> getChildren() throws XQueryException{
        if(translatedToQgm){
            throw new XQueryException(getClass().getSimpleName()
                    + " [getChildren] may not be called on a for clause after QGM translation.");
        }
        ArrayList<Matchable> children = new ArrayList<Matchable>();
        if(whereExpr != null){
            children.add(whereExpr);
        }
        return children;
    }
    
    @Override
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException{
        if(translatedToQgm){
            throw new XQueryException(getClass().getSimpleName()
                    + " [replaceChild] may not be called on a for clause after QGM translation.");
        }
        // newChild is adopted whenever oldChild is non-null, but it replaces the where expression
        // only when oldChild equals it.
        if(oldChild != null){
            newChild.setParent(this);
            if(oldChild.equals(whereExpr)){
                whereExpr = (XTCxqueryExpression)newChild;
            }
        }
    }
    
    /**
	 * XQuery 1.0 - Formal Semantics § D.5.12.2 rule [WhereClause].
	 * Attaches the translated where expression as predicate of the housing operator.
     * @throws XQueryException
     */
    public QgmOperator translateToQgm(QgmTranslationContext qgmCtx, QgmOperator housingOperator)
            throws XQueryException {
    	
    	// The flag is set before the null check, so even after this throws, getChildren and
    	// replaceChild are refused.
    	translatedToQgm = true;
    	
    	/*
    	 * where clauses may only appear after a for or let clause, hence a housing operator 
    	 * should be provided.
    	 */
    	if(housingOperator == null){
    		throw new XQueryException("XTCxqueryWhereClause [translatetoQgm]"
    				+ " needs a housing operator");
    	}
    	
    	/* where clauses of the form: 
    	 * 	where true()
    	 * are dropped since they do not have any semantical effect.
    	 */
    	if(whereExpr instanceof BooleanLiteral 
    			&& ((BooleanLiteral)whereExpr).getValue()){
    		return housingOperator;
    	}
    	
    	QgmOperator predicate = whereExpr.translateToQgm(qgmCtx, housingOperator);

    	// if the previous operator is already the same predicate, do not add it. 
    	if(predicate != housingOperator){
    		
    		// associate as predicate
    		housingOperator.setPredicate(predicate);
    		/* [QGM] check if this predicate is a tuple variable ref, then it should be exists
    		 * quantified. Hence, we must set this tuple variable qun to existential with the where
    		 * predicate.
    		 */
    		if(predicate instanceof QgmTupleVariableRef){
    			QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef)predicate;
    			tupVarRef.getTupleVariable().setQuantifier(QgmTupleVariable.Quantifier.EXISTS);
    		}
    	}

    	// The housing operator is always returned, never the predicate, so the caller continues
    	// from the same operator.
    	return housingOperator;
    }
    
    public boolean isEqual(Matchable matchable) throws XQueryException {
        return super.equals(matchable);
    }
}
