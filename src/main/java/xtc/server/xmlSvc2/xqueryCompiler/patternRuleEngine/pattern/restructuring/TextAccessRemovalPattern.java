package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Removes a child::text() access whose nodes are only atomized: E/text() used inside fn:data
 * becomes E itself, whose value is the text of the element. This lets comparisons such as
 * item/name/text() = "x" work on the element, as value indexes do. The value of an element is
 * that of its text when the element holds text only, the case of data-centric documents that this
 * rewrite is meant for.
 * <br> The tuple variable over the text access is omitted, and its reference inside fn:data is
 * replaced with a reference to the tuple variable that provides the elements.
 */
public class TextAccessRemovalPattern extends AbstractPattern implements Pattern {

	/**
	 * Builds a one-node pattern in which tupVarFilter decides whether a QgmTupleVariable
	 * qualifies.
	 */
	public boolean keepInMesh() {
		return false;
	}

	public TextAccessRemovalPattern() {
		ProgrammedMatcher tupVarFilter = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XQueryException
			{
				QgmTupleVariable tupVar =
					(QgmTupleVariable) hit.getHitMatchable();

				// only variables that are not quantified
				if(!(tupVar.isFor() || tupVar.isLet()) || tupVar.isOuter())
					return false;

				// the housing operator must keep a tuple variable of its own
				if(tupVar.getHousingOperator() == null ||
						tupVar.getHousingOperator().getTupleVariables().size() < 2)
					return false;

				// no operator outside the housing operator may depend on it, and it must be
				// referenced exactly once, as argument of fn:data
				if(tupVar.getCorrelatedOperators().size() != 0)
					return false;
				// Exactly one reference is required because transform redirects only
				// references.get(0). A second reference would be left pointing at the removed
				// tuple variable.
				ArrayList<QgmTupleVariableRef> references = tupVar.getLocalReferences();
				if(references.size() != 1)
					return false;
				QgmTupleVariableRef reference = references.get(0);
				// Only a plain value reference qualifies. A context-mode reference cannot be
				// pointed at the element unchanged.
				if(reference.getContextMode() != null)
					return false;
				Matchable parent = reference.getParent();
				if(!(parent instanceof XTCxqueryFunctionCall) ||
						!((XTCxqueryFunctionCall) parent).getFunctionName().equals("fn:data"))
					return false;

				// the input must be a plain child::text() access
				if(!(tupVar.getInput() instanceof QgmAccessOp))
					return false;
				QgmAccessOp textAccess = (QgmAccessOp) tupVar.getInput();
				// The text access must be a node access on the child axis, so that its correlated
				// input is the element whose text children it reads.
				if(!textAccess.isNodeAccess() || textAccess.getAxis() != XTCxqueryAxisStep.CHILD_STEP)
					return false;
				if(!(textAccess.getNodeTest() instanceof XTCxqueryTextTest))
					return false;
				// A predicate or sorting would filter or reorder the text nodes, and that effect
				// would be lost when the element is read directly.
				if(textAccess.getPredicate() != null ||
						textAccess.getSortingSpecification() != null)
					return false;
				// A projection specification blocks the rewrite unless hasNoCpCsDdo() holds,
				// because the access is dropped together with its projection.
				QgmProjectionSpecification projSpec = textAccess.getProjectionSpecification();
				if(projSpec != null && !projSpec.hasNoCpCsDdo())
					return false;

				// the context must be an element delivered by a node access
				QgmTupleVariable context = textAccess.getCorrelatedInput();
				// A for text variable needs a for context: it binds one text node per tuple, so
				// its replacement must also bind one element per tuple. A let text variable
				// accepts a for or a let context.
				if(context == null || !(context.isFor() || context.isLet()) ||
						(tupVar.isFor() && !context.isFor()))
					return false;
				if(!(context.getInput() instanceof QgmAccessOp))
					return false;
				QgmAccessOp contextAccess = (QgmAccessOp) context.getInput();
				if(!contextAccess.isNodeAccess())
					return false;
				// Element tests qualify as they are. A name test qualifies only when its principal
				// node kind is 0.
				NodeTest contextTest = contextAccess.getNodeTest();
				if(contextTest instanceof XTCxqueryElementTest)
					return true;
				return contextTest instanceof XTCxqueryNameTest
						&& contextTest.getPrincipalNodeKind() == 0;
			}
		};

		patternRoot = new PatternNode(
				"QgmTupleVariable",
				null,
				1,
				1,
				tupVarFilter);
		patternNodes = exposePatternNodes();
	}

	/**
	 * This relies on the matcher: the input is a QgmAccessOp with a correlated context, and there
	 * is exactly one local reference.
	 */
	public void transform(Match match) throws XQueryException
	{
		MatchNode qgmTupleVariableMatchNode =
			match.getMatchNode();
		QgmTupleVariable tupVar =
			(QgmTupleVariable)
			qgmTupleVariableMatchNode.getHit().getHitMatchable();
		QgmAccessOp textAccess =
			(QgmAccessOp) tupVar.getInput();
		QgmTupleVariable context =
			textAccess.getCorrelatedInput();
		// The redirected reference reads the context at the same mask that the text access used.
		int mask = textAccess.getCorrelatedInputMask();

		// the text access no longer depends on its context
		context.removeCorrelatedOperator(textAccess);

		// the single reference now reads the element
		QgmTupleVariableRef reference =
			tupVar.getLocalReferences().get(0);
		// The reference is detached from tupVar before resetTupleVariable moves it to the context
		// variable.
		tupVar.removeCorrelatedOperator(reference);
		reference.resetTupleVariable(context, mask);

		// remove tuple variable and its text access operator
		QgmOperator housingOperator = tupVar.getHousingOperator();
		// The matcher guarantees that the housing operator keeps at least one other tuple
		// variable.
		housingOperator.removeTupleVar(tupVar);

		// mark the housing operator for retraversal
		housingOperator.setRetraverse(true);

		// notify the engine on successful transform
		this.notifyModification(
				qgmTupleVariableMatchNode.getHit());
	}
}
