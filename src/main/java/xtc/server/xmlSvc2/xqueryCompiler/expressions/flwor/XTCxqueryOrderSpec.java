/*
 * Models one sort key of an order-by clause: a key expression plus an integer modifier chosen from
 * the constants below. normalize rejects the four empty-greatest/least modes and HAS_COLLATION
 * with an XQueryException. Otherwise it normalizes the key and wraps it in an fn:data call, so
 * sorting works on atomized values. getChildren and replaceChild let the pattern rule engine read
 * and rewrite the key, but only until translateToQgm sets translatedToQgm and hands translation to
 * the key. Tree rewrites must therefore finish before translation.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * XQuery 1.0 §3.8 Order by and return clauses, OrderSpec.
 *<code>
 * [40] OrderSpec             ::= ExprSingle OrderModifier </code>
 */
public class XTCxqueryOrderSpec extends XTCxqueryAbstractExpression implements
		XTCxqueryExpression {
	public static final int ASCENDING_ORDER = 0;
	public static final int DESCENDING_ORDER = 1;
	public static final int ASCENDING_ORDER_EMPTY_GREATEST = 2;
	public static final int DESCENDING_ORDER_EMPTY_GREATEST = 3;
	public static final int ASCENDING_ORDER_EMPTY_LEAST = 4;
	public static final int DESCENDING_ORDER_EMPTY_LEAST = 5;
	/**
	 * HAS_COLLATION has no case in getModifierName or toString, so the error raised by normalize
	 * names it "unknown" and toString appends no modifier text for it.
	 */
	public static final int HAS_COLLATION = 6;

	private XTCxqueryExpression exprSingle;

	private int orderModifier;

	/**
	 * setParent is called on the argument before it is stored, so a null key fails here with a
	 * NullPointerException.
	 */
	public XTCxqueryOrderSpec(XTCxqueryExpression exprSingle, int orderModifier) {
		exprSingle.setParent(this);
		this.exprSingle = exprSingle;
		this.orderModifier = orderModifier;
	}

	public static String getModifierName(int mod) {
		switch (mod) {
		case 0:
			return "ascending";
		case 1:
			return "descending";
		case 2:
			return "ascending empty greatest";
		case 3:
			return "descending empty greatest";
		case 4:
			return "ascending empty least";
		case 5:
			return "descending empty least";
		}
		return "unknown";
	}
	
	/**
	 * True only while the key is still a bare variable reference; after normalize the key is an
	 * fn:data call, so this returns false.
	 */
	public boolean isVarRef(){
		return (exprSingle instanceof XTCxqueryVarRef);
	}

	public int getOrderModifier() {
		return orderModifier;
	}

	public XTCxqueryExpression normalize(XTCxqueryContext preCtx)
			throws XQueryException {
		/*
		 * Static error: ordering mode ascending empty greatest is not
		 * implemented yet. Static error: ordering mode descending empty
		 * greatest is not implemented yet. Static error: ordering mode
		 * ascending empty least is not implemented yet. Static error: ordering
		 * mode descending empty least is not implemented yet. Static error:
		 * ordering mode with collation is not implemented yet.
		 */
		switch (orderModifier) {
		case ASCENDING_ORDER_EMPTY_GREATEST:
		case DESCENDING_ORDER_EMPTY_GREATEST:
		case ASCENDING_ORDER_EMPTY_LEAST:
		case DESCENDING_ORDER_EMPTY_LEAST:
		case HAS_COLLATION:
			throw new XQueryException("Static error: ordering mode "
					+ getModifierName(orderModifier)
					+ " not implemented yet.");
		}
		// The key is normalized first and then wrapped, e.g. $x becomes fn:data($x); the wrapper
		// replaces the key and is re-parented to this spec.
		exprSingle = exprSingle.normalize(preCtx);
		XTCxqueryFunctionCall fCall = new XTCxqueryFunctionCall("fn:data");
        fCall.addArgument(exprSingle);
        exprSingle = fCall;
        exprSingle.setParent(this);
        return this;
	}

	public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XQueryException {
		if (staticType != null) {
			return staticType;
		}
		// The key's type is computed but its result is not used; the spec's own type is fixed and
		// cached in staticType, so later calls return it at once.
		exprSingle.getStaticType(ctx);
		staticType = new XTCxqueryItemType(-1);
		return staticType;
	}

	/**
	 * Produces the key text followed by the modifier and a newline, e.g. "$x descending \n"; a
	 * modifier outside 0 to 5 adds nothing.
	 */
	public String toString() {
		String result = exprSingle.toString();
		if (orderModifier == ASCENDING_ORDER) {
			result += " ascending \n";
		}
		if (orderModifier == DESCENDING_ORDER) {
			result += " descending \n";
		}
		if (orderModifier == ASCENDING_ORDER_EMPTY_GREATEST) {
			result += " ascending empty greatest \n";
		}
		if (orderModifier == DESCENDING_ORDER_EMPTY_GREATEST) {
			result += " descending empty greatest \n";
		}
		if (orderModifier == ASCENDING_ORDER_EMPTY_LEAST) {
			result += " ascending empty least \n";
		}
		if (orderModifier == DESCENDING_ORDER_EMPTY_LEAST) {
			result += " descending empty least \n";
		}
		return result;
	}

	/**
	 * Throws once translateToQgm has run; before that it returns the single key, or an empty list
	 * if the key is null.
	 */
	public ArrayList<Matchable> getChildren() throws XQueryException{
        if(translatedToQgm){
            throw new XQueryException(getClass().getSimpleName()
                    + " [getChildren] may not be called on a for clause after QGM translation.");
        }
        ArrayList<Matchable> children = new ArrayList<Matchable>();
        if(exprSingle != null){
            children.add(exprSingle);
        }
        return children;
    }
    
    public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException{
        if(translatedToQgm){
            throw new XQueryException(getClass().getSimpleName()
                    + " [replaceChild] may not be called on a for clause after QGM translation.");
        }
        // Replaces the key only when oldChild equals it; any other oldChild leaves this spec
        // unchanged. newChild must be an XTCxqueryExpression, or the cast fails.
        if(oldChild != null && oldChild.equals(exprSingle)){
            newChild.setParent(this);
            exprSingle = (XTCxqueryExpression)newChild;
        }
    }
	
    /**
	 * XQuery 1.0 - Formal Semantics § D.5.12.2 rule [OrderSpec].
	 */
    public QgmOperator translateToQgm(QgmTranslationContext qgmCtx, QgmOperator current)
    throws XQueryException{
        // The flag is set before delegating, so even if the key's translation throws, later calls
        // to getChildren and replaceChild are refused.
        translatedToQgm = true;
        return exprSingle.translateToQgm(qgmCtx, current);
    }
	
	public boolean isEqual(Matchable matchable) throws XQueryException {
		return super.equals(matchable);
	}

}
