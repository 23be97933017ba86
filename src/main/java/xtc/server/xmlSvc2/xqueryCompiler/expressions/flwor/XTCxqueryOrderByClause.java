/*
 * Represents an order by clause, optionally stable, that wraps a list of order specifications.
 * normalize and getStaticType pass through to that list. translateToQgm records a sorting
 * specification with the stable flag on the housing operator, then translates the list against the
 * same operator. The enclosing let clause supplies that operator, so this clause cannot be
 * translated on its own.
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

public class XTCxqueryOrderByClause extends XTCxqueryAbstractExpression implements XTCxqueryExpression {

	private XTCxqueryOrderSpecList orderSpecList;
	private boolean stableFlag;
	
	/**
	 * orderSpecList must be non-null, since its parent is set before it is stored.
	 */
	public XTCxqueryOrderByClause(XTCxqueryOrderSpecList orderSpecList, boolean stableFlag) {
		orderSpecList.setParent(this);
		this.orderSpecList = orderSpecList;
		this.stableFlag = stableFlag;
	}

	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
		this.orderSpecList = (XTCxqueryOrderSpecList) this.orderSpecList.normalize(context);
		orderSpecList.setParent(this);
		return this;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// The type is computed once and cached, so the spec list is only typed on the first call.
		if (null != this.staticType) {
			return this.staticType;
		}
		
		this.orderSpecList.getStaticType(context);
		
		// The clause's own type is an item type built with -1; the let clause discards it.
		this.staticType = new XTCxqueryItemType(-1);
		return this.staticType;
	}
	
	@Override
	public String toString() {
		String result = "";
		if (this.stableFlag) {
			result += "stable ";
		}
		result += "order by ";
		result += orderSpecList.toString();
		return result;
	}

	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		if (translatedToQgm) {
			throw new XQueryException(
					this.getClass().getSimpleName()
					+ " [getChildren] may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (null != this.orderSpecList) {
			children.add(orderSpecList);
		}
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {

		if (translatedToQgm) {
			throw new XQueryException(
					this.getClass().getSimpleName()
					+ " [replaceChild] may not be called on a for clause after QGM translation.");
		}
		// Only a match with orderSpecList is replaced and reparented; any other oldChild, or a
		// null one, leaves the clause unchanged.
		if (oldChild != null) {
			if ( oldChild.equals(orderSpecList) ) {
				newChild.setParent(this);
				orderSpecList = (XTCxqueryOrderSpecList) newChild;
			}
		}
	}

	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
		translatedToQgm = true;
		
		if (null == housingOperator) {
			throw new XQueryException("XTCxqueryOrderByClause [translateToQgm] "
					+ "a housing operator is required for the translation of the order by clause");
		}
		
		// Store the sorting specification information into the QGM
		QgmSortingSpecification sortSpec = new QgmSortingSpecification();
		sortSpec.setStable(stableFlag);
		// The sorting specification is installed before the spec list is translated. The operator
		// returned by the list becomes the result that the let clause continues with.
		housingOperator.setSortingSpecification(sortSpec);
		
		return orderSpecList.translateToQgm(context, housingOperator);
	}
	
	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException {
		return super.equals(matchable);
	}

}
