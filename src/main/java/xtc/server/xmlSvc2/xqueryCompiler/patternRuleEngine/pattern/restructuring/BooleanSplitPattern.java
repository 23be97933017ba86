package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;

import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TupVarRefObserver;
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.RewritingHelper;

/**
 * This pattern matches a select operator, whose predicate contains the logical
 * AND- or OR-operator. The two operators represent an implicit intersection or
 * union of value sets. Note that the operands of the binary operators may
 * contain common subexpressions. Typically, they are parametrized with a
 * constant value.
 * <p/>
 * Within this pattern we would like to match the predicate of the following
 * query:
 * 
 * <pre>
 * declare variable $dok := doc(&quot;bib.xml&quot;)//book;
 * for $b in doc(&quot;bib.xml&quot;)//books
 * where $b/author = &quot;Calc&quot; or $b/price = 50
 * return $b
 * </pre>
 * 
 * Conceptually, we represent the split by parallel paths. On the bottom, we
 * find an operator that binds the document object to a variable, in the example
 * this is the variable $dok. This object is then input to the split operator.
 * The first element dominated by the split operator in each branch is a Select
 * operator (denoted as local path condition). Above the branches a set
 * operation is positioned with the appropriate semantics, i.e. intersection or
 * union, depending on the original boolean operation.
 * <p/>
 * Thus, the parallel structure is: $dok [Op/$dok]--> split op [Op/]--> select
 * (1. branch) --> [Op/]--> select (2. branch) --> set op (last branch)
 * -->[Op/$b]--> output set --> output col1, col2, ..., coln
 * <p/>
 * The branches consist of select operators with specialized predicates.
 * The branches are created conceptually equivalent to the following
 * expressions:
 * <p/>
 * <code>
 * for $x in $dok[./author = "Calc"],
 *        $y in $dok[./price = 50]
 * </code>
 * <p/>
 * Since the whole predicate is being split the original predicate is
 * essentially deleted.
 */
public class BooleanSplitPattern extends AbstractPattern implements Pattern {
	@Override
	public boolean keepInMesh() {
		return false;
	}

	public BooleanSplitPattern(QgmTranslationContext context) {
		super(context);

		// A filter checks further pre-conditions for intersection candidates
		ProgrammedMatcher selectFilter = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) {
				QgmSelectOp selectOp = (QgmSelectOp) hit.getHitMatchable();

				// Correlated inputs are dependent joins and are skipped.
				if (selectOp.hasCorrelatedInput()) {
					return false; // skip dependent joins
				}
				// At least two variables are needed: the input at index 0 plus a variable
				// referenced by the predicate.
				if (selectOp.getNoOfTupleVariables() < 2) {
					return false;
				}
				if (!selectOp.hasPredicate()) {
					return false;
				}
				// transform does not carry a sorting specification into the rewritten plan, so
				// ordered selects are excluded.
				if (selectOp.hasSortingSpecification()) {
					return false;
				}
				selectOp.getTupleVariables();
				// The first tuple variable must be a for binding because it becomes the split
				// input.
				if (!selectOp.getTupleVariables().get(0).isFor()) {
					return false;
				}
				// An exception while checking dependency counts as no match.
				try {
					if (selectOp.allTupleVariablesAreDependent()) {
						return true;
					} else {
						return false;
					}
				} catch (XQueryException ex) {
					return false;
				}
			}
		};
		patternRoot = new PatternNode("QgmSelectOp", null, 1, 1, selectFilter);

		// Match a predicate that contains an AND/OR operation.
		ProgrammedMatcher predicateFilter = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) {
				try {
					QgmExpression qgmExpr = (QgmExpression) hit.getHitMatchable();
					// Only a binary AND or OR at the top of the predicate qualifies. Nested ones
					// are not inspected.
					if (!(qgmExpr.getExpression() instanceof XTCxqueryBinaryExpr)) {
						return false;
					}
					XTCxqueryBinaryExpr binaryExpr = (XTCxqueryBinaryExpr) qgmExpr.getExpression();
					if (!((binaryExpr instanceof XTCxqueryAndExpr) || (binaryExpr instanceof XTCxqueryOrExpr))) {
						return false;
					}

					// check that more than one branch of the boolean condition
					// references tuple variables
					TreeWalker exprTreeWalker = new TreeWalker();
					TupVarRefObserver observer;
					ArrayList<QgmOperator> branches = binaryExpr.getOperands();
					HashSet<QgmTupleVariableRef> tupVarRefs;
					int branchesWithTupVarRefs = 0;

					// The walk stops at tuple variables, so only references inside the operand
					// expression are collected.
					exprTreeWalker.setBoundaryMatchable("QgmTupleVariable");
					for (QgmOperator operator : branches) {
						// A fresh observer per operand keeps the collected references separate for
						// each operand.
						observer = new TupVarRefObserver();
						exprTreeWalker.register(observer);
						exprTreeWalker.traverseTopDown(operator);
						tupVarRefs = observer.getVariableRefs();
						if (tupVarRefs.size() > 0)
							branchesWithTupVarRefs++;
					}
					if (branchesWithTupVarRefs > 1) {
						return true;
					}
				} catch (xtc.server.xmlSvc2.XQueryException e) {
					return false;
				}
				return false;
			}
		};
		new PatternNode("QgmExpression", patternRoot, 0, 1, predicateFilter);

		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XQueryException {
		HashSet<QgmTupleVariableRef> tupVarRefs;
		TreeWalker exprTreeWalker;
		MatchNode qgmSelectOpMatchNode = match.getMatchNode();
		QgmSelectOp selectOp = (QgmSelectOp) qgmSelectOpMatchNode.getHit()
				.getHitMatchable();

		MatchNode qgmExpressionMatchNode = qgmSelectOpMatchNode.getMatchNode(0, "QgmExpression");
		QgmExpression predicate = (QgmExpression) qgmExpressionMatchNode.getHit().getHitMatchable();
		// Index 0 is the for variable checked by the filter. Its input is detached and rebound
		// below the new split.
		QgmTupleVariable inputTupVar = selectOp.getTupleVariables().get(0);
		QgmOperator inputOp = inputTupVar.getInput();

		// Detach the input operator
		inputOp.detachFrom(inputTupVar, true);

		XTCxqueryBinaryExpr binaryExpr = (XTCxqueryBinaryExpr) predicate.getExpression();
		QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();

		// These flags are taken from the original select before the rewrite. They decide whether
		// an extra select is stacked on the set operator.
		boolean hasComplexProjSpec = projSpec.isComplexProjSpec();
		boolean forGeneratesOutput = projSpec.containsTupleVariable(inputTupVar.getId());
		boolean generatesContextInfo = projSpec.getContextPosition() || projSpec.getContextSize();

		////////////////////////////
		// Match all branches again, this time re-writing the branches...

		exprTreeWalker = new TreeWalker();
		TupVarRefObserver observer = new TupVarRefObserver();
		exprTreeWalker.register(observer);

		ArrayList<QgmOperator> branches = binaryExpr.getOperands();
		TwinArrayList<QgmOperator, HashSet<QgmTupleVariableRef>> matchedBranches = new TwinArrayList<QgmOperator, HashSet<QgmTupleVariableRef>>();

		exprTreeWalker.setBoundaryMatchable("QgmTupleVariable");
		// Operands without any tuple-variable reference get no branch select and do not appear in
		// the rewritten plan.
		for (QgmOperator operator : branches) {
			// The shared observer is reset before each operand.
			observer.init();
			exprTreeWalker.traverseTopDown(operator);
			tupVarRefs = observer.getVariableRefs();
			if (tupVarRefs.size() > 0) {
				matchedBranches.add(operator, tupVarRefs);
			}
		}

		QgmSplitOp.SplitMode mode = null;
		if (binaryExpr instanceof XTCxqueryAndExpr) {
			mode = QgmSplitOp.SplitMode.AND;
		} else { // NOTE: this only works with boolean operators
			mode = QgmSplitOp.SplitMode.OR;
		}
		QgmSplitOp splitOp = new QgmSplitOp(translationContext, mode);
		QgmTupleVariable splitTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:split",
				splitOp, inputOp, QgmTupleVariable.Quantifier.FOR);
		splitOp.addTupleVar(splitTupVar);

		// connect all sub-paths with a setOp
		QgmOperator setOp = null;
		// OR maps to UNION and AND to INTERSECTION. Split and set operator reference each other so
		// the pair can be found later, as AndSplitToSeriesPattern does through
		// getClosingMergeOperator.
		if (mode == QgmSplitOp.SplitMode.OR) {
			setOp = new QgmSetOp(translationContext, QgmSetOp.SetMode.UNION);
		} else {
			setOp = new QgmSetOp(translationContext, QgmSetOp.SetMode.INTERSECTION);
		}
		splitOp.setClosingMergeOperator(setOp);
		setOp.setOpeningSplitOperator(splitOp);

		// create n new Select ops (local selections on the n boolean conditions)
		// and append them to the flow. Each select operator implements the
		// predicate of a branch (a LPC as denoted in the pattern description)
		for (int i = 0; i < matchedBranches.size(); i++) {
			QgmOperator branch = matchedBranches.getL1(i);
			HashSet<QgmTupleVariableRef> tupVarRefs2 = matchedBranches.getL2(i);
			QgmSelectOp selectOpForBranch = new QgmSelectOp(translationContext);
			// Each branch select reads from the split through its own for variable and outputs
			// that variable.
			QgmTupleVariable selectTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot",
					selectOpForBranch, splitOp, QgmTupleVariable.Quantifier.FOR);
			selectOpForBranch.addTupleVar(selectTupVar);
			QgmProjectionSpecification branchProjSpec = selectOpForBranch
					.createAndGetProjectionSpecification();
			// set the output expression to @dot
			branchProjSpec.addOutputExpression(new QgmTupleVariableRef(selectTupVar));

			// Attach the branch operator to the local select
			selectOpForBranch.setPredicate(branch);

			// Fix references in branch operands: other tuple variables are
			// moved into the branch select, references to the original input
			// variable are redirected to selectTupVar.
			exprTreeWalker = new TreeWalker();
			RewritingHelper.CorrelatedEdgesCorrectionObserver correctionObserver = new RewritingHelper.CorrelatedEdgesCorrectionObserver(
					inputTupVar, selectTupVar);
			exprTreeWalker.register(correctionObserver);
			// Variables other than the original input are moved into the branch select. References
			// to the original input are rebound to the branch's own variable.
			for (QgmTupleVariableRef tupVarRef : tupVarRefs2) {
				QgmTupleVariable branchTupVar = tupVarRef.getTupleVariable();
				if (branchTupVar.getId() != inputTupVar.getId()) {
					branchTupVar.detach();
					selectOpForBranch.addTupleVar(branchTupVar);
					exprTreeWalker.traverseTopDown(branchTupVar);
					// A moved variable becomes EXISTS when the branch predicate references only a
					// single tuple variable.
					if (selectOpForBranch.getPredicate().containsSingleTupleVariableReference()) {
						branchTupVar.setQuantifier(QgmTupleVariable.Quantifier.EXISTS);
					}
				} else {
					int mask = 0;
					// TODO may be further masked
					tupVarRef.resetTupleVariable(selectTupVar, mask);
				}
			}

			// The branch operator is ready,
			// so append it to its parent (the intersect or union operator)
			QgmTupleVariable setOpTupVar = new QgmTupleVariable(
					translationContext.getTupVarId(), "fs:dot", setOp, selectOpForBranch,
					QgmTupleVariable.Quantifier.LET);
			setOp.addTupleVar(setOpTupVar);

		}

		QgmProjectionSpecification selectProjSpec = selectOp.getProjectionSpecification();
		// An extra select is stacked on the set operator when the projection is complex, does not
		// contain the for variable, or emits context position or size. Otherwise the set operator
		// replaces the select directly.
		if (hasComplexProjSpec || !forGeneratesOutput || generatesContextInfo) {
			// append operator on top of intersect/union operator with all columns
			// required for the final return

			// TODO We cannot use the setProjection of the OpeningSplitOperator,
			// since the operations do not belong the branch.
			QgmOperator tmpSetOp = setOp;
			setOp = new QgmSelectOp(this.translationContext);
			QgmTupleVariable setOpInput = new QgmTupleVariable(translationContext
					.getTupVarId(), "fs:dot", setOp, tmpSetOp, QgmTupleVariable.Quantifier.FOR);
			setOp.addTupleVar(setOpInput);

			// get all variables which generated output in the surrounding select
			// with complex projection spec
			SortedSet<QgmTupleVariable> outputGenerationTupVars = selectProjSpec
					.getReferencedTupleVariables();
			exprTreeWalker = new TreeWalker();
			RewritingHelper.CorrelatedEdgesCorrectionObserver correctionObserver = new RewritingHelper.CorrelatedEdgesCorrectionObserver(
					inputTupVar, setOpInput);
			exprTreeWalker.register(correctionObserver);
			// Output-generating variables other than the input move under the new select. The walk
			// redirects references to the old input variable to setOpInput.
			for (QgmTupleVariable outputGenerationTupVar : outputGenerationTupVars) {
				if (outputGenerationTupVar != inputTupVar) {
					outputGenerationTupVar.detach();
					setOp.addTupleVar(outputGenerationTupVar);
				}

				// get all output generating variables from the tupvar expressions
				exprTreeWalker.traverseTopDown(outputGenerationTupVar);
			}

			// copy the output expressions to the new operator and replace the
			// references.
			QgmProjectionSpecification outputSelectProjSpec = setOp
					.createAndGetProjectionSpecification();
			ArrayList<QgmExpression> outputExpressions = selectProjSpec
					.getOutputExpressions();

			for (QgmExpression outputExpression : outputExpressions) {
				// References to the old input variable in output expressions now point at the set
				// operator's output.
				if (forGeneratesOutput) {
					ArrayList<QgmTupleVariableRef> tupVarRefs2 = outputExpression
							.getTupleVariableRefs();
					for (QgmTupleVariableRef tupVarRef : tupVarRefs2) {
						if (tupVarRef.getTupleVariable() == inputTupVar) {
							tupVarRef.resetTupleVariable(setOpInput, 0);
						}
					}
				}
				outputSelectProjSpec.addOutputExpression(outputExpression.getExpression());
			}
			// Context size and position flags are copied from the original projection.
			if (generatesContextInfo) {
				outputSelectProjSpec.setContextSizeAttribute(projSpec.getContextSize());
				outputSelectProjSpec.setPosAttribute(projSpec.getContextPosition());
			}
		}

		// Now, the top select operator needs to be connected to the new setOp...
		// The query is atomic, thus, at most one variable has an output
		// generation edge...
		Matchable parent = selectOp.getParent();
		parent.replaceChild(selectOp, setOp);
		notifyModification(qgmSelectOpMatchNode.getHit());
		selectOp.getParent().setRetraverse(true);
	}
}
