/*
 * Represents an XQuery if-then-else with its condition, then-branch and else-branch, each parented
 * to this node. normalize replaces each part with its normalized form. getStaticType caches a
 * choice type built from the two branch types. Rewriting through getChildren and replaceChild is
 * allowed only before QGM translation; once translatedToQgm is set, both throw.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryChoiceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryIfExpr extends XTCxqueryAbstractExpression implements XTCxqueryExpression
{
	/**
	 * Any part may be null here and only non-null parts get this node as parent, but normalize,
	 * getStaticType and toString need all three.
	 */
	public XTCxqueryIfExpr(XTCxqueryExpression ifExpr, XTCxqueryExpression thenExpr, XTCxqueryExpression elseExpr)
	{
		this.ifExpression = ifExpr;
		if (ifExpr != null)
		{
			this.ifExpression.setParent(this);
		}
		this.thenExpression = thenExpr;
		if (thenExpr != null)
		{
			this.thenExpression.setParent(this);
		}
		this.elseExpression = elseExpr;
		if (elseExpr != null)
		{
			this.elseExpression.setParent(this);
		}
	}

	public XTCxqueryExpression getThenExpression()
	{
		return thenExpression;
	}

	public XTCxqueryExpression getElseExpression()
	{
		return elseExpression;
	}

	public XTCxqueryExpression getIfExpression()
	{
		return ifExpression;
	}

	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException
	{
		// Each part is reassigned because normalize may return a different node, and the parent is
		// set again on that result.
		ifExpression = ifExpression.normalize(context);
		ifExpression.setParent(this);

		thenExpression = thenExpression.normalize(context);
		thenExpression.setParent(this);

		elseExpression = elseExpression.normalize(context);
		elseExpression.setParent(this);

		return this;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException
	{
		if (staticType != null)
		{
			return staticType;
		}
		// The condition's type is computed but not kept; the result is the choice of the two
		// branch types, e.g. integer then-branch and string else-branch give a choice of integer
		// and string.
		ifExpression.getStaticType(context);
		XTCxqueryType[] types =
				new XTCxqueryType[] { thenExpression.getStaticType(context),
						elseExpression.getStaticType(context) };
		staticType = new XTCxqueryChoiceType(types);
		return staticType;
	}

	@Override
	public String toString()
	{
		return "if (" + ifExpression.toString() + ")\n" + "  then\n    " + thenExpression.toString() + "\n"
				+ "  else\n   " + elseExpression.toString();
	}

	// Pattern rule engine stuff

	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException
	{
		if (translatedToQgm)
		{
			throw new XQueryException(getClass().getSimpleName() + " [getChildren]"
					+ " may not be called on a for clause after QGM translation.");
		}
		ArrayList<Matchable> children = new ArrayList<Matchable>();
		if (ifExpression != null)
		{
			children.add(ifExpression);
		}
		if (thenExpression != null)
		{
			children.add(thenExpression);
		}
		if (elseExpression != null)
		{
			children.add(elseExpression);
		}
		return children;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException
	{
		if (translatedToQgm)
		{
			throw new XQueryException(getClass().getSimpleName() + " [replaceChild]"
					+ " may not be called on a for clause after QGM translation.");
		}
		// equals picks the first matching slot, condition before then before else; newChild is
		// re-parented even when no slot matches.
		if (oldChild != null)
		{
			newChild.setParent(this);
			if (oldChild.equals(ifExpression))
			{
				ifExpression = (XTCxqueryExpression) newChild;
			}
			else if (oldChild.equals(thenExpression))
			{
				thenExpression = (XTCxqueryExpression) newChild;
			}
			else if (oldChild.equals(elseExpression))
			{
				elseExpression = (XTCxqueryExpression) newChild;
			}
		}
	}

	XTCxqueryExpression ifExpression;

	XTCxqueryExpression thenExpression;

	XTCxqueryExpression elseExpression;
}
