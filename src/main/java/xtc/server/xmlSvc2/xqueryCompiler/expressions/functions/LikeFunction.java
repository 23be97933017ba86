/*
 * Tests a string value against a jcr:like pattern, in which an unescaped % stands for any run of
 * characters and an unescaped _ stands for exactly one character. Empty inputs are decided before
 * any pattern work. Only two atomic arguments reach the rewrite step. That step turns the pattern
 * into a Java regular expression whose literal stretches sit between \Q and \E, and the whole
 * string value must match it.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class LikeFunction extends AbstractBuiltInFunction implements Function
{

	public LikeFunction()
	{
		super();
		functionName = "jcr:like";
		numberOfParameters = 2;
	}

	@Override
	public boolean[] requiresAtomization(int numberOfArgument)
	{
		// Both arguments are atomized, so evaluate sees atomic values or sequences rather than
		// nodes.
		return new boolean[]
		{ true, true };
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext iCtx)
			throws XQueryException
	{
		// Exactly two arguments pass; more or fewer raise a static error.
		if (argumentTypes.length > 2)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}
		else if (argumentTypes.length < 2)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}

		// boolean item type
		return new XTCxqueryItemType(12);
	}

	@Override
	public boolean isSeqToItemConvertible()
	{
		return true;
	}

	@Override
	public boolean isBooleanExpression()
	{
		return true;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext iCtx) throws XQueryException
	{
		PalItem stringValue = palArguments[0];
		PalItem likePattern = palArguments[1];
		// An empty pattern, given as an empty sequence or an empty string, is checked first and
		// gives true whatever the string value is.
		if ((likePattern instanceof PalTupleSequence && ((PalTupleSequence) likePattern)
				.isEmptySequence())
				|| (likePattern instanceof PalAtomic && ((PalAtomic) likePattern)
						.stringValue().equals("")))
		{
			return new PalBoolean(true);
		}
		else if ((stringValue instanceof PalTupleSequence && ((PalTupleSequence) stringValue)
				.isEmptySequence())
				|| (stringValue instanceof PalAtomic && ((PalAtomic) stringValue)
						.stringValue().equals("")))
		{
			// Only reached with a non-empty pattern, so an empty string value gives false for
			// every pattern, "%" included.
			return new PalBoolean(false);
		}
		else if (stringValue instanceof PalAtomic
				&& likePattern instanceof PalAtomic)
		{
			// palArguments[0] string value
			String sValue = ((PalAtomic) palArguments[0]).stringValue();
			// palArguments[1] like pattern
			String pValue = ((PalAtomic) palArguments[1]).stringValue();
			// Does regexp match on invalid escape
			if(pValue.matches("^(.*[^(\\\\)])?\\\\([^_%(\\\\)].*)?$")){
				// The check fires when a backslash is followed by a character other than _, %, a
				// backslash or a parenthesis, or when it ends the pattern: a\b and a\ are
				// rejected, while a\%, a\_ and a\\ pass.
				throw new XQueryException("LikeFunction [evaluate] Dynamic Error: Invalid escape sequence encountered");
			}
			//Turn unescaped % and _ into regex wildcards
				//Replace % at the start or not preceded by a single \
				pValue = pValue.replaceAll("^%|([^\\\\])%|(\\\\\\\\)%", "$1$2\\\\E(.)*\\\\Q");
				//Second pass for % directly following a replaced %
				pValue = pValue.replaceAll("^%|([^\\\\])%|(\\\\\\\\)%", "$1$2\\\\E(.)*\\\\Q");
				//Unescape % and remove one \
				pValue = pValue.replaceAll("\\\\%", "%");
				//Replace _ -- same as %
				pValue = pValue.replaceAll("^_|([^\\\\])_|(\\\\\\\\)_", "$1$2\\\\E.\\\\Q");
				//Second pass for _ directly following a replaced _
				pValue = pValue.replaceAll("^_|([^\\\\])_|(\\\\\\\\)_", "$1$2\\\\E.\\\\Q");
				//Unescape _ and remove \
				pValue = pValue.replaceAll("\\\\_", "_");
				//unescape rest {\\} -> \    
				pValue = pValue.replaceAll("\\\\\\\\", "\\\\");
				// Quote ending and starting
				pValue = "\\Q"+pValue+"\\E";
			// String.matches must cover the whole value. Example: a%b_ becomes
			// \Qa\E(.)*\Qb\E.\Q\E, so "axyzbc" matches, but "ab" does not because one character
			// must follow b.
			return new PalBoolean(sValue.matches(pValue));
		}
		else
		{
			// Reached for any argument pair that is not empty and not both atomic.
			throw new XQueryException(
					"LikeFunction [evaluate] Dynamic Error: This function must be called with atomic values");
		}
	}

}
