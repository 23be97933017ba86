/*
 * Carries one XQuery function call through parsing, normalization, typing, QGM translation and
 * evaluation. Parsed arguments are collected through addArgument. normalize rewrites position()
 * and last() into variable references and wraps arguments that need atomization in fn:data.
 * getStaticType resolves the Function and feeds it the argument types. translateToQgm turns doc,
 * collection, true, false and distinct-doc-order into dedicated operators or literals; any other
 * function has its arguments translated into qgmArguments. The translatedToQgm flag decides
 * whether printing, getChildren and replaceChild use the parsed or the translated arguments, and
 * function must be resolved before translateToQgm, which throws while it is null.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.CollectionFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DistinctDocOrderFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.DocFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.FalseFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.notimplementedyet.TrueFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.BooleanLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryFunctionCall extends XTCxqueryAbstractExpression implements XTCxqueryExpression
{

	/**
	 * Parse-time constructor: the Function is resolved later by normalize or getStaticType, and
	 * qgmArguments stays null until translation.
	 */
	public XTCxqueryFunctionCall(String functionName)
	{
		this.functionName = functionName;
		arguments = new ArrayList<XTCxqueryExpression>();
	}

	/**
	 * Builds the already-translated form used by clone; each QGM argument is re-parented here, and
	 * the parse-time arguments list is left null, so the flag must be set for later calls to use
	 * qgmArguments.
	 */
	public XTCxqueryFunctionCall(String functionName, Function function, ArrayList<QgmOperator> qgmArguments)
	{
		translatedToQgm = true;
		this.qgmArguments = qgmArguments;
		for (QgmOperator operator : qgmArguments)
		{
			operator.setParent(this);
		}
		this.function = function;
		this.functionName = functionName;
	}

	@Override
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException
	{
		// Each QGM argument is cloned with the same context and shallow flag, while the Function
		// object itself is passed on as the same reference.
		ArrayList<QgmOperator> argumentsClone = new ArrayList<QgmOperator>(qgmArguments.size());
		for (QgmOperator operator : qgmArguments)
		{
			argumentsClone.add((QgmOperator) operator.clone(context, shallow));
		}
		return new XTCxqueryFunctionCall(functionName, function, argumentsClone);
	}

	public void addArgument(XTCxqueryExpression expr)
	{
		expr.setParent(this);
		arguments.add(expr);
	}

	public ArrayList<XTCxqueryExpression> getArguments()
	{
		return arguments;
	}

	public Function getFunction()
	{
		return function;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	/**
	 * Positions at or beyond the current size are ignored, so removing index 3 from a two-argument
	 * call changes nothing.
	 */
	public void removeArgument(int position)
	{
		if (arguments.size() > position)
		{
			arguments.remove(position);
		}
	}

	/**
	 * Normalize the function call.
	 */
	@Override
	public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException
	{
		/* Check for special functions */
		if (functionName.equals("fn:position") || functionName.equals("position"))
		{
			// position() and last() become references to the variables fs:pos and fs:last, so the
			// caller must use the returned expression in place of this call.
			return new XTCxqueryVarRef("fs:pos");
		}
		else if (functionName.equals("fn:last") || functionName.equals("last"))
		{
			return new XTCxqueryVarRef("fs:last");
		}

		// The arity check follows resolution, so an unknown arity is reported with the resolved
		// function's name.
		function = context.getInScopeFunction(functionName);

		if (!function.checkParameterCount(arguments.size()))
		{
			throw new XQueryException("XTCxqueryFunctionCall [normalize] "
					+ "function " + function.getName() + " called with wrong number of arguments");
		}
		// A null array means no argument needs atomization; otherwise flag i belongs to argument
		// i.
		boolean[] requiresAtomization = function.requiresAtomization(arguments.size());

		for (int i = 0; i < arguments.size(); i++)
		{
			XTCxqueryExpression argument = arguments.get(i).normalize(context);
			if (requiresAtomization != null && requiresAtomization[i])
			{
				// Don't wrap fn:data functions in another fn:data function!
				if (!(argument instanceof XTCxqueryFunctionCall)
						|| !((XTCxqueryFunctionCall) argument).getFunctionName().equals("fn:data"))
				{
					// The new fn:data call is not normalized here; its Function is filled in when
					// its own getStaticType runs through the argument loop.
					XTCxqueryFunctionCall data = new XTCxqueryFunctionCall("fn:data");
					data.addArgument(argument);
					argument = data;
				}
			}
			argument.setParent(this);
			// Writing back at index i keeps argument order, which the per-index atomization flags
			// depend on.
			arguments.set(i, argument);
		}

		return this;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException
	{
		// The type is computed once and cached in staticType; later calls return it without
		// re-resolving.
		if (staticType != null)
		{
			return staticType;
		}
		XTCxqueryType[] argumentTypes = new XTCxqueryType[arguments.size()];

		int i = 0;
		for (XTCxqueryExpression expr : arguments)
		{
			argumentTypes[i] = expr.getStaticType(context);
			i++;
		}

		// Look up the function
		function = context.getInScopeFunction(functionName);

		// Set argument types
		function.setArgumentTypes(argumentTypes);
		staticType = function.getStaticType(context);

		return staticType;
	}

	@Override
	public boolean isSeqToItemConvertible()
	{
		return function.isSeqToItemConvertible();
	}

	/**
	 * Checks whether this expression is boolean or not.
	 */
	@Override
	public boolean isBooleanExpression()
	{
		return function.isBooleanExpression();
	}

	@Override
	public QgmOperator seqToItemConversion()
	{
		// Needs the translated form; each argument is converted first, then the Function may hand
		// back a different Function, and functionName is refreshed so printing and signatures name
		// the replacement.
		for (int i = 0; i < qgmArguments.size(); i++)
		{
			qgmArguments.set(i, qgmArguments.get(i).seqToItemConversion());
		}
		function = function.seqToItemConversion();
		functionName = function.getName();
		return this;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException
	{
		PalItem result = null;

		// Arguments are evaluated in order against the same tuple and given to the Function before
		// its evaluate call, since the Function reads the stored arguments.
		PalItem[] argumentResults = new PalItem[qgmArguments.size()];
		for (int i = 0; i < argumentResults.length; i++)
		{
			argumentResults[i] = ((PalExpression) qgmArguments.get(i)).evaluate(context, tuple);
		}
		function.setArguments(argumentResults);
		result = function.evaluate(context);

		return result;
	}

	public String toString()
	{
		// Before translation the parsed arguments are printed, e.g. name f with arguments a and b
		// gives "f(a, b)", and no arguments gives "f()".
		if (!translatedToQgm)
		{
			String result = functionName + "(";

			for (int i = 0; i < arguments.size() - 1; i++)
			{
				result += arguments.get(i).toString() + ", ";
			}

			if (arguments.size() != 0)
			{
				result += arguments.get(arguments.size() - 1).toString() + ")";
			}
			else
			{
				result += ")";
			}

			return result;
		}
		else
		{
			String result = functionName + "(";

			for (int i = 0; i < qgmArguments.size() - 1; i++)
			{
				result += qgmArguments.get(i).toString() + ", ";
			}

			if (qgmArguments.size() != 0)
			{
				result += qgmArguments.get(qgmArguments.size() - 1).toString() + ")";
			}
			else
			{
				result += ")";
			}

			return result;
		}
	}

	// ***************************************************************************************************************
	// Pattern rule engine stuff

	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException
	{
		ArrayList<Matchable> children = new ArrayList<Matchable>();

		// Pattern rules see the parsed arguments before translation and the QGM arguments
		// afterwards.
		if (!translatedToQgm)
		{
			if (arguments != null)
			{
				children.addAll(arguments);
			}
			return children;
		}
		else
		{
			if (qgmArguments != null)
			{
				children.addAll(qgmArguments);
			}
			return children;
		}
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException
	{
		if (!translatedToQgm)
		{
			// indexOf finds the first equal argument, and the replacement goes into that same slot
			// so argument order is kept.
			if (oldChild != null && arguments != null && arguments.contains(oldChild))
			{
				newChild.setParent(this);
				int index = arguments.indexOf(oldChild);
				arguments.remove(index);
				arguments.add(index, (XTCxqueryExpression) newChild);
			}
		}
		else
		{
			if (oldChild != null && qgmArguments != null && qgmArguments.contains(oldChild))
			{
				newChild.setParent(this);
				int index = qgmArguments.indexOf(oldChild);
				qgmArguments.remove(index);
				qgmArguments.add(index, (QgmOperator) newChild);
			}
		}
	}

	// ***************************************************************************************************************
	// QGM translation stuff

	/**
	 * QGM translation.
	 * 
	 * @throws XQueryException
	 */
	@Override
	public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException
	{
		// The flag is set before any check, so even a failed translation leaves the node reporting
		// QGM arguments.
		translatedToQgm = true;

		if (function == null)
		{
			throw new XQueryException("XTCxqueryFunctionCall [translateToQgm] " + "function is null for "
					+ functionName);
		}

		// doc() requires one string literal naming a known collection; the literal's own
		// translation becomes the access operator's input, and the true flag marks document access
		// where collection() passes false.
		if (function instanceof DocFunction)
		{
			if (arguments.size() != 1)
			{
				throw new XQueryException("FunctionCall [translateToQgm] " + "The doc function needs exactly one "
						+ "parameter");
			}
			XTCxqueryExpression argument = arguments.get(0);
			if (!(argument instanceof StringLiteral))
			{
				throw new XQueryException("FunctionCall [translateToQgm] " + "only string literals are allowed in the "
						+ "doc function; found " + argument.getClass().getSimpleName());
			}
			Collection<?> collection = context.getCollection((StringLiteral) argument);
			if (collection == null)
			{
				throw new XQueryException("FunctionCall [translateToQgm] " + "could not find document");
			}
			QgmAccessOp docAccessOp = new QgmAccessOp(context,
					arguments.get(0).translateToQgm(context, housingOperator), true);
			docAccessOp.setCollection(collection);
			return docAccessOp;
		}

		if (function instanceof CollectionFunction)
		{
			if (arguments.size() != 1)
			{
				throw new XQueryException("FunctionCall [translateToQgm] " + "The collection function needs exactly one "
						+ "parameter");
			}
			XTCxqueryExpression argument = arguments.get(0);
			if (!(argument instanceof StringLiteral))
			{
				throw new XQueryException("FunctionCall [translateToQgm] "
						+ "only string literals are allowed in the collection function");
			}
			Collection<?> collection = context.getCollection((StringLiteral) argument);
			if (collection == null)
			{
				throw new XQueryException("FunctionCall [translateToQgm] " + "could not find collection");
			}
			QgmAccessOp collAccessOp = new QgmAccessOp(context,
					arguments.get(0).translateToQgm(context, housingOperator), false);
			collAccessOp.setCollection(collection);
			return collAccessOp;
		}

		// true() and false() are replaced by the QGM form of a boolean literal.
		if (function instanceof TrueFunction)
		{
			return new BooleanLiteral(true).translateToQgm(context, housingOperator);
		}

		if (function instanceof FalseFunction)
		{
			return new BooleanLiteral(false).translateToQgm(context, housingOperator);
		}

		// We need an eliminate duplicates operator generated when this
		// function is called!
		if (function instanceof DistinctDocOrderFunction)
		{
			// The duplicate-elimination request is recorded in the context before the arity check,
			// and no node for the function remains; the argument's translation is returned
			// directly.
			context.setGenerateDupElim(true);
			if (arguments.size() != 1)
			{
				throw new XQueryException("FunctionCall [translateToQgm] " + "The distinct-doc-order function needs "
						+ "exactly one parameter");
			}
			return arguments.get(0).translateToQgm(context, housingOperator);
		}

		// Create QGM Select Operator Tree!
		/*
		 * We only return the housing operator if it wasn't null originally.
		 */
		boolean housingOperatorWasNull = false;
		// Without a housing operator this call gets its own select operator and becomes that
		// operator's projection output; with one, this node is returned as an expression inside
		// it.
		if (housingOperator == null)
		{
			housingOperator = new QgmSelectOp(context);
			housingOperatorWasNull = true;
		}
		// Arguments are translated under the LET quantifier and the caller's quantifier is
		// restored afterwards, so enclosing clauses keep their own binding mode.
		QgmTupleVariable.Quantifier quantifierMemento = context.getQuantifier();
		context.setQuantifier(QgmTupleVariable.Quantifier.LET);
		if (qgmArguments == null)
		{
			qgmArguments = new ArrayList<QgmOperator>(arguments.size());
		}
		for (XTCxqueryExpression expr : arguments)
		{
			QgmOperator argument = expr.translateToQgm(context, housingOperator);
			argument.setParent(this);
			qgmArguments.add(argument);
		}
		context.setQuantifier(quantifierMemento);
		if (housingOperatorWasNull)
		{
			QgmProjectionSpecification projSpec = ((QgmSelectOp) housingOperator)
					.createAndGetProjectionSpecification();
			projSpec.addOutputExpression(this);
			return housingOperator;
		}
		else
		{
			return this;
		}
	}

	@Override
	public String toXmlString(String indent)
	{
		// Reads qgmArguments, so it is meant for the translated form; a call without arguments
		// prints as a self-closing element.
		if (qgmArguments.size() == 0)
		{
			return indent + "<function name=\"" + functionName + "\"/>\n";
		}

		String result = indent + "<function name=\"" + functionName + "\">\n";
		result += indent + "  <arguments>\n";
		for (QgmOperator argument : qgmArguments)
		{
			result += argument.toXmlString(indent + "    ") + "\n";
		}
		result += indent + "  </arguments>\n";
		result += indent + "</function>";

		return result;
	}

	@Override
	public StringBuilder getSignature() throws XQueryException
	{
		// The signature, the function name followed by each argument's signature, is built once
		// and cached.
		if (signature != null)
		{
			return signature;
		}

		signature = new StringBuilder();
		signature.append(functionName);
		for (QgmOperator argument : qgmArguments)
		{
			signature.append(argument.getSignature());
		}

		return signature;
	}

	@Override
	public String toDotString(String indent, DotTranslationContext context)
	{
		// Before translation nothing is drawn.
		if (!translatedToQgm)
		{
			return "";
		}
		else
		{
			String result = "";
			ArrayList<String> childNodeIds = new ArrayList<String>(qgmArguments.size());
			for (QgmOperator child : qgmArguments)
			{
				result += child.toDotString(indent, context) + "\n";
				// After a child is drawn the context's current root id is that child's node, which
				// is collected so edges can point from this node to each child.
				childNodeIds.add(context.getCurrentRootId());
			}
			String thisNodeId = context.getNewNodeId();
			result += indent + thisNodeId + " [shape=octagon,label=\"" + functionName + "\"];\n";
			// This node becomes the current root so the parent's drawing can link to it.
			context.setCurrentRootId(thisNodeId);
			for (String childNodeId : childNodeIds)
			{
				context.addEdge(thisNodeId + " -> " + childNodeId);
			}
			return result;
		}
	}

	public ArrayList<QgmOperator> getQgmArguments()
	{
		return qgmArguments;
	}

	private String functionName;

	/**
	 * Filled by addArgument and rewritten in place by normalize.
	 */
	private ArrayList<XTCxqueryExpression> arguments; // only to parse

	/**
	 * Set by normalize or getStaticType; translateToQgm rejects a null value.
	 */
	private Function function = null;

	/**
	 * Filled by translateToQgm or handed in by the cloning constructor.
	 */
	private ArrayList<QgmOperator> qgmArguments;
}
