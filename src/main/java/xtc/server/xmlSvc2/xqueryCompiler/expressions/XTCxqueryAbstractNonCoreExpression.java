/*
 * Base class for expressions that must be rewritten by normalization before later compiler stages
 * can handle them. Static typing, translation to QGM and cloning all throw an XQueryException that
 * names the concrete subclass and asks for normalization first. Tree navigation through
 * getChildren, replaceChild and getParent also throws. setParent, by contrast, silently accepts
 * its argument. Sequence-to-item conversion is reported as unavailable and returns the node
 * unchanged, and DOT rendering yields null. Subclasses only have to supply toString.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public abstract class XTCxqueryAbstractNonCoreExpression extends
		XTCxqueryAbstractExpression implements XTCxqueryExpression {
	
	public XTCxqueryAbstractNonCoreExpression() {
		// intentionally left blank
	}

	/**
	 * Redeclared abstract so that every concrete subclass must provide its own text form instead
	 * of inheriting one.
	 */
	public abstract String toString();
	
	public boolean isSeqToItemConvertible(){
		return false;
	}
	
	/**
	 * by default a non-core expression does not offer sequence-to-item conversion
	 */
	public QgmOperator seqToItemConversion(){
		return this;
	}
	
	/**
	 * Callers must normalize first; the message uses the runtime subclass name, so the failing
	 * expression kind is visible in the error.
	 */
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
		throw new XQueryException("Static error: Type analysis for "+this.getClass().getSimpleName()+" not possible. Apply normalization first.");
	}
	
	public ArrayList<Matchable> getChildren() throws XQueryException{
		throw new XQueryException("XTCxqueryAbstractNonCoreExpression [getChildren] is not implemented for type "+this.getClass().getSimpleName());
	}
	
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException{
		throw new XQueryException("XTCxqueryAbstractNonCoreExpression [replaceChild] is not implemented for type "+this.getClass().getSimpleName());		
	}
	
	public Matchable getParent() throws XQueryException{
		throw new XQueryException("XTCxqueryAbstractNonCoreExpression [getParent] is not implemented for type "+this.getClass().getSimpleName());
	}
	
	/**
	 * Accepts and discards the parent instead of throwing, unlike getParent. This lets an
	 * enclosing expression call setParent on any operand without failing.
	 */
	public void setParent(Matchable parent) {
		return;
	}
	
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException{
		throw new XQueryException("Translation error: Translation to QGM not possible for "+this.getClass().getSimpleName()+" . Apply normalization first.");
	}
	
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException{
		throw new XQueryException("Translation error: shallow clone not possible for "+this.getClass().getSimpleName()+" . Apply normalization first.");
	}
	
	/**
	 * Produces no DOT output; the result is null, not an empty string.
	 */
	public String toDotString(String indent, DotTranslationContext context){
		return null;
	}

}
