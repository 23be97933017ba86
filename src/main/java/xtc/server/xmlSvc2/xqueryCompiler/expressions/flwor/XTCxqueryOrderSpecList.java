/*
 * Holds the comma-separated sort keys of an order-by clause in the order they were added. That
 * order survives normalize, replaceChild and translateToQgm. translateToQgm switches order-by
 * semantics on around each spec's translation. It then records the resulting operator, together
 * with the spec's modifier, in the housing operator's sorting specification, so the first-added
 * key is registered first.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * XQuery 1.0 §3.8 Order by and return clauses, OrderSpecList.
 *<code>
 * [39] OrderSpecList         ::= OrderSpec ("," OrderSpec)*</code>
 */
public class XTCxqueryOrderSpecList extends XTCxqueryAbstractExpression
		implements XTCxqueryExpression {

	/**
	 * Package-private. Elements are typed as plain expressions, but translateToQgm casts each one
	 * to XTCxqueryOrderSpec, so anything else placed here by replaceChild makes translation fail
	 * with a ClassCastException.
	 */
	ArrayList<XTCxqueryExpression> specs = new ArrayList<XTCxqueryExpression>();
	
	public XTCxqueryOrderSpecList(){
	}
	
	public void addSpec(XTCxqueryOrderSpec spec){
		spec.setParent(this);
		specs.add(spec);
	}
	
	/**
	 * Removes the first equal element and clears its parent only if it was found; removing an
	 * absent spec leaves its parent untouched.
	 */
	public void removeSpec(XTCxqueryOrderSpec spec){
		if(specs.remove(spec)){
			spec.setParent(null);
		}
	}
	
	public boolean isEmpty(){
		return specs.isEmpty();
	}
	
	public XTCxqueryExpression normalize(XTCxqueryContext preCtx)
			throws XQueryException {
		// An index loop is used so that set can store the normalized result at the same position,
		// keeping key order intact.
		for (int index = 0; index < specs.size(); index++) {
			XTCxqueryExpression orderSpec = specs.get(index);
			orderSpec = orderSpec.normalize(preCtx);
			orderSpec.setParent(this);
			specs.set(index, orderSpec);
		}
		return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XQueryException {
		if (staticType != null) {
			return staticType;
		}
		// Each spec is typed only for its side effects; the list itself gets a fixed type, cached
		// in staticType.
		for (XTCxqueryExpression expr : specs) {
			expr.getStaticType(ctx);
		}
		staticType = new XTCxqueryItemType(-1);
		return staticType;
	}

	/**
	 * Each spec is followed by a space, so an empty list yields "".
	 */
	public String toString() {
		String result = "";
		for (XTCxqueryExpression expr : specs) {
			result += expr.toString() + " ";
		}
		return result;
	}
	
	public ArrayList<Matchable> getChildren() throws XQueryException{
        if(translatedToQgm){
            throw new XQueryException(getClass().getSimpleName()
                    + " [getChildren] may not be called on a for clause after QGM translation.");
        }
        ArrayList<Matchable> children = new ArrayList<Matchable>();
        if(specs != null){
            children.addAll(specs);
        }
        return children;
    }
    
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException{
        if(translatedToQgm){
            throw new XQueryException(getClass().getSimpleName()
                    + " [replaceChild] may not be called on a for clause after QGM translation.");
        }
        // indexOf finds the first equal element; removing it and inserting at the same index keeps
        // the other keys in place.
        if(oldChild != null && specs != null && specs.contains(oldChild)){
            newChild.setParent(this);
            int index = specs.indexOf(oldChild);
            specs.remove(index);
            specs.add(index, (XTCxqueryExpression)newChild);
        }
    }
	
    /**
	 * XQuery 1.0 - Formal Semantics § D.5.12.2 rule [OrderSpecList'].
	 * Each order spec is added as a sorting specification of the housing operator.
	 */
    public QgmOperator translateToQgm(QgmTranslationContext qgmCtx, QgmOperator housingOperator)
        throws XQueryException{
        
        translatedToQgm = true;
        
        // translatedToQgm is already set at this point, so the list stays locked even when this
        // exception is thrown.
        if(housingOperator == null){
            throw new XQueryException("XTCxqueryOrderSpec [translateToQgm]"
                    + " a housing operator is required for the translation of an order spec.");
        }
        
        QgmSortingSpecification sortSpec = housingOperator.getSortingSpecification();

        for(XTCxqueryExpression expr: specs){
            XTCxqueryOrderSpec orderSpec = (XTCxqueryOrderSpec)expr;
            // Set and unset bracket each key so that order-by semantics apply only while that key
            // is translated; if translation throws, the unset is skipped.
            qgmCtx.setOrderBySemantics();
            QgmOperator orderSpecOperator = orderSpec.translateToQgm(qgmCtx, housingOperator);
            qgmCtx.unsetOrderBySemantics();
            // With normalized specs [$a ascending, $b descending], this adds (operator for
            // fn:data($a), 0) and then (operator for fn:data($b), 1).
            sortSpec.addSortSpecification(orderSpecOperator, orderSpec.getOrderModifier());
        }
        // The housing operator itself is returned, not a new one, so the caller keeps building on
        // the same operator.
        return housingOperator;
    }
    
    public boolean isEqual(Matchable matchable) throws XQueryException {
        return super.equals(matchable);
    }

}
